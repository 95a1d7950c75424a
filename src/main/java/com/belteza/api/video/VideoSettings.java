/*
 * Holds shared, mutable recording configuration: output size, a format code from SupportedFormats,
 * frame rate, stereo mode (0 means off), the panorama flag and eye separation. VideoMaker reads
 * these values, init sets enabled to true and finishVideo sets it back to false.
 */
package com.belteza.api.video;

public class VideoSettings
{
    public static int width = 1920;
    public static int height = 1080;
    public static int format = SupportedFormats.MP4;
    public static int fps = 0;
    public static int duration = 0;
    public static double speed = 0.0;
    public static double heading = 0.0;
    public static double pitch = 0.0;
    public static double fov = 0.0;
    public static int stereo = 0;
    public static boolean panorama = false;
    public static double eyeSeparation = 0.08;

    public static double pointSizeMultiplier = 1.0;
    public static double pointRatioMultiplier = 1.0;
    public static double pointQuality = 100;
    public static double fontSizeMultiplier = 1.0;
    public static double lineWidthMultiplier = 1.0;

    public static boolean enabled = false;
}

/*
 * Integer codes for output formats, compared against VideoSettings.format during recording.
 */
package com.belteza.api.video;

public class SupportedFormats
{
    public static final int MP4 = 0;
    public static final int BMP = 1;
    public static final int VIM = 2;
}

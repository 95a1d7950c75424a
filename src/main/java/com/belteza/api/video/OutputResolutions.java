/*
 * Lists the preset output frame sizes, from smallest to largest, in the shared resolutions list.
 * LOW and VGA are 4:3 and the others are 16:9 (for example, 1920/1080 = 16/9).
 */
package com.belteza.api.video;

import java.util.ArrayList;

public class OutputResolutions
{
    public static final ArrayList<Resolution> resolutions = new ArrayList<Resolution>();

    public static final Resolution LOW = new Resolution("LOW", 320, 240);
    public static final Resolution VGA = new Resolution("VGA", 640, 480);
    public static final Resolution PAL = new Resolution("PAL", 1024, 576);
    public static final Resolution HD = new Resolution("HD", 1920, 1080);
    public static final Resolution SUHD = new Resolution("4K", 4096, 2304);
    public static final Resolution EIGHTK = new Resolution("8K", 7680, 4320);

    /**
     * Runs after the constants above are initialized in textual order, so none of the added
     * entries is null.
     */
    static
    {
        resolutions.add(LOW);
        resolutions.add(VGA);
        resolutions.add(PAL);
        resolutions.add(HD);
        resolutions.add(SUHD);
        resolutions.add(EIGHTK);
    }
}

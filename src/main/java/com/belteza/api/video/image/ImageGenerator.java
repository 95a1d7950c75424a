/*
 * Writes each frame straight to a BMP file in the output folder, named by frame number, so finish
 * has nothing to do.
 */
package com.belteza.api.video.image;

import com.belteza.api.video.VideoInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageGenerator implements VideoInterface {
    private final File imageOutputFolder;
    
    public ImageGenerator(File outputFolder) {
        imageOutputFolder = outputFolder;
    }
    @Override
    public void addImage(BufferedImage pic, int frameNo) throws Exception {
        // Zero-pads to six digits, so frame 42 becomes FRAME_000042 and the names sort in frame
        // order.
        String frameID = "FRAME_" + String.format("%06d", frameNo);
        ImageIO.write(pic, "bmp", new File(imageOutputFolder.getAbsolutePath() + "/" + frameID + ".bmp"));
    }

    @Override
    public void finish() throws Exception {
    }
}

/*
 * Receives captured frames, each with its frame number, followed by a final finish step.
 */
package com.belteza.api.video;

import java.awt.image.BufferedImage;

public interface VideoInterface
{
    void addImage(BufferedImage image, int frame) throws Exception;

    void finish() throws Exception;
}

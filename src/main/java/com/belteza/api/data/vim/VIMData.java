package com.belteza.api.data.vim;

import gov.nasa.worldwind.geom.Matrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What a .vim file holds: the encoded video file and named frames, each with an optional colour
 * image, a depth image (depth packed into 24-bit RGB) and the matrix that projects world points
 * into that frame. Images are encoded as they are added, so large runs do not keep raw rasters.
 */
public class VIMData
{
    /**
     * One stored frame; image or depth is an empty array when none was given.
     */
    record Frame(String name, byte[] image, byte[] depth, Matrix matrix) {}

    final String imageFormat;
    String videoFile;
    final List<Frame> frames = new ArrayList<>();

    /**
     * compressed keeps the frames as PNG (lossless, deflated); otherwise they are plain BMP.
     */
    public VIMData(boolean compressed)
    {
        // The format name is given to ImageIO for every frame and is also written into the file
        // header.
        imageFormat = compressed ? "png" : "bmp";
    }

    public void SetVideoFile(String path)
    {
        videoFile = path;
    }

    public void AddFrame(String name, BufferedImage image, BufferedImage depth, Matrix matrix) throws IOException
    {
        // A null image or depth is stored as an empty array, which VIMWriter writes as length 0.
        frames.add(new Frame(name, encode(image), encode(depth), matrix));
    }

    private byte[] encode(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer for the format accepts the image's type,
        // which is turned into an IOException.
        if (image != null && !ImageIO.write(image, imageFormat, bytes))
        {
            throw new IOException("No " + imageFormat + " writer for image type " + image.getType());
        }
        return bytes.toByteArray();
    }
}

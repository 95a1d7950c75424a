/*
 * Renders six 90-degree views around the current camera eye and reprojects them into one
 * equirectangular panorama. createPano narrows the field of view and frame size, getCubicImages
 * turns the camera toward each cube direction and grabs a frame, and stitchCubicImages fills the
 * output in row bands on worker threads running stitchThread. A static abort flag stops the
 * workers early, and a static counter of running workers tells stitchCubicImages when every band
 * is done.
 */
package com.belteza.api.panorama;

import com.belteza.api.Api;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Stitcher
{
    /**
     * Volatile so that an abort() from another thread is seen by the workers, which check it
     * before each output pixel.
     */
    private static volatile boolean abort = false;
    /**
     * Number of stitch threads still running; stitchCubicImages waits for it to fall to zero.
     */
    private static final AtomicInteger threadCount = new AtomicInteger(0);

    public static void abort()
    {
        abort = true;
    }

    /**
     * Builds an equirectangular panorama from six 90-degree cube faces rendered at the current
     * camera position. Each face is size/4 square, so the result is 4*(size/4) by 2*(size/4): size
     * 4096 gives 1024-pixel faces and a 4096x2048 image. Returns null if abort() is called during
     * capture or stitching, or if a face could not be captured.
     */
    public static BufferedImage createPano(int size)
    {
        // Reset first, so an earlier abort does not cancel this build.
        abort = false;
        threadCount.set(0);
        double fov = ViewTracker.getFOV();
        // Four 90-degree faces around the horizon, plus up and down, tile the whole sphere.
        ViewTracker.setFOV(90);
        ((LocalViewer)RenderSettings.getRenderingComponent()).setupFrame(size/4, size/4);
        List<BufferedImage> images = getCubicImages();
        ((LocalViewer)RenderSettings.getRenderingComponent()).setupFrame(-1, -1);
        ViewTracker.setFOV(fov);

        BufferedImage image = null;
        // Fewer than six images means a capture threw an exception, so null is returned.
        if(!abort && images.size() == 6)
        {
            image = stitchCubicImages(
                    images.get(0),
                    images.get(1),
                    images.get(2),
                    images.get(3),
                    images.get(4),
                    images.get(5));
        }

        // Checked again because abort can be raised while the workers run, which leaves the image
        // only partly filled.
        return abort ? null : image;
    }

    private static BufferedImage deepCopy(BufferedImage bi) {
        ColorModel cm = bi.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        WritableRaster raster = bi.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }

    private static List<BufferedImage> getCubicImages()
    {
        LayoutHelper.forceRedrawNow();
        List<BufferedImage> images = new ArrayList<>();
        Vec4 eye = RenderSettings.camera.eye.add3(Vec4.ZERO);
        Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
        Vec4 up = RenderSettings.camera.up.add3(Vec4.ZERO).normalize3();
        Vec4 right = forward.cross3(up).normalize3();
        // Recomputing forward as up × right makes it unit length and exactly perpendicular to up,
        // so the six views form a true cube even if the camera was tilted.
        forward = up.cross3(right);

        try
        {
            //front
            RenderSettings.alignView(eye, eye.add3(forward), up);
            images.add(((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true));

            // The -right view is stored second and so becomes the right parameter of
            // stitchCubicImages; the +right view, captured fourth, becomes left.
            RenderSettings.alignView(eye, eye.subtract3(right), up);
            images.add(((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true));

            //back
            RenderSettings.alignView(eye, eye.subtract3(forward), up);
            images.add(((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true));

            RenderSettings.alignView(eye, eye.add3(right), up);
            images.add(((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true));

            //up
            RenderSettings.alignView(eye, eye.add3(up), forward.getNegative3());
            // Looking straight up, the usual up vector would be parallel to the view, so -forward
            // serves as up; the down view uses +forward for the same reason.
            images.add(((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true));

            //down
            RenderSettings.alignView(eye, eye.subtract3(up), forward);
            images.add(((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true));
        }
        catch (Exception ef)
        {
            // Leaves the list with fewer than six images, which createPano treats as no result.
            LogHelper.logError(Stitcher.class, ef.getStackTrace());
        }
        finally
        {
            RenderSettings.alignView(eye, eye.add3(forward), up);
        }

        return images;
    }

    private static BufferedImage stitchCubicImages(BufferedImage front, BufferedImage right,
                                                   BufferedImage back, BufferedImage left,
                                                   BufferedImage up, BufferedImage down)
    {
        // The output is four faces wide and two high, with the right face's pixel type: 1024-pixel
        // faces give a 4096x2048 image.
        BufferedImage equiTexture = new BufferedImage(right.getWidth()*4, right.getHeight()*2, right.getType());
        // Rows are split into bands, twice as many as there are processors: 2048 rows on 8
        // processors give a step of 128 and 16 threads.
        int from = 0, to = 0, step = Math.max(1, equiTexture.getHeight() / Runtime.getRuntime().availableProcessors() / 2);
        int[] equiArray = new int[equiTexture.getWidth() * equiTexture.getHeight()];
        int[] frontArray = new int[front.getWidth() * front.getHeight()];
        int[] backArray = new int[back.getWidth() * back.getHeight()];
        int[] leftArray = new int[left.getWidth() * left.getHeight()];
        int[] rightArray = new int[right.getWidth() * right.getHeight()];
        int[] upArray = new int[up.getWidth() * up.getHeight()];
        int[] downArray = new int[down.getWidth() * down.getHeight()];

        equiTexture.getRGB(0, 0, equiTexture.getWidth(), equiTexture.getHeight(), equiArray, 0, equiTexture.getWidth());
        front.getRGB(0, 0, front.getWidth(), front.getHeight(), frontArray, 0, front.getWidth());
        back.getRGB(0, 0, back.getWidth(), back.getHeight(), backArray, 0, back.getWidth());
        left.getRGB(0, 0, left.getWidth(), left.getHeight(), leftArray, 0, left.getWidth());
        right.getRGB(0, 0, right.getWidth(), right.getHeight(), rightArray, 0, right.getWidth());
        up.getRGB(0, 0, up.getWidth(), up.getHeight(), upArray, 0, up.getWidth());
        down.getRGB(0, 0, down.getWidth(), down.getHeight(), downArray, 0, down.getWidth());


        // The last band is cut at the image height: 2000 rows with a step of 128 end with rows
        // 1920 to 2000.
        while(to < equiTexture.getHeight())
        {
            to = from + step;
            if(to > equiTexture.getHeight())
                to = equiTexture.getHeight();
            // The bands don't overlap, so no two threads write the same entries of equiArray.
            final int f = from, t = to;

            // Counted before start, so the wait loop cannot see zero before a thread begins.
            threadCount.addAndGet(1);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    stitchThread(f, t,
                            equiArray, frontArray, rightArray, backArray, leftArray,
                            upArray, downArray, front.getWidth(), front.getHeight(),
                            equiTexture.getWidth(), equiTexture.getHeight());
                    threadCount.addAndGet(-1);
                }
            }).start();

            from+=step;
        }

        // Only when all workers, finished or aborted, have decremented the counter is the array
        // copied back into the image.
        while(threadCount.get() != 0)
            Api.sleep(50);

        equiTexture.setRGB(0, 0, equiTexture.getWidth(), equiTexture.getHeight(), equiArray, 0, equiTexture.getWidth());

        return equiTexture;
    }

    /**
     * Fills rows from through to-1 by nearest-pixel sampling of the cube face that each direction
     * hits; every face must share front's width and height, because one width indexes them all.
     */
    private static void stitchThread(int from, int to, int[] equiTexture, int[] front, int[] right,
                                         int[] back, int[] left, int[] up, int[] down, int cubeFaceWidth,
                                         int cubeFaceHeight, int equiWidth, int equiHeight)
    {
        int[] sourceImage;
        int xPixel, yPixel;

        for (int j = from; j < to; j++)
        {
            // Row 0 gives theta = pi and y = -1, so the top row samples the up face; the bottom
            // rows approach the down face.
            double v = 1.0 - ((double)j / (double)equiHeight);
            double theta = v * Math.PI;

            for (int i = 0; i < equiWidth; i++)
            {
                if (abort)
                    return;

                double u = ((double)i / (double)equiWidth);
                // On the equator, column 0 faces -z (back) and column equiWidth/2 faces +z
                // (front): z = -cos(pi) * 1 = 1.
                double phi = u * 2 * Math.PI;

                double x = Math.sin(phi) * Math.sin(theta) * -1;
                double y = Math.cos(theta);
                double z = Math.cos(phi) * Math.sin(theta) * -1;

                // Dividing by the largest magnitude projects the direction onto the cube; that
                // component becomes exactly 1.0 or -1.0, which the equality tests below need.
                double a = Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z));

                double xa = x / a;
                double ya = y / a;
                double za = z / a;

                // Preset because the xa == 1 branch samples this face without assigning one.
                sourceImage = left;
                if (xa == 1)
                {
                    // Subtracting 1 here, then taking abs below, mirrors the coordinate: za = 0.5
                    // gives -256, then 256 rather than 768 for a 1024-pixel face.
                    xPixel = (int)(((za + 1.0) / 2.0 - 1.0) * cubeFaceWidth);
                    yPixel = (int)((ya + 1.0) / 2.0 * cubeFaceHeight);
                }
                else if (xa == -1.0)
                {
                    xPixel = (int)((za + 1.0) / 2.0 * cubeFaceWidth);
                    yPixel = (int)((ya + 1.0) / 2.0 * cubeFaceHeight);
                    sourceImage = right;
                }
                else if (ya == 1.0)
                {
                    xPixel = (int)((xa + 1.0) / 2.0 * cubeFaceWidth);
                    yPixel = (int)(((za + 1.0) / 2.0 - 1.0) * cubeFaceHeight);
                    sourceImage = down;
                }
                else if (ya == -1.0)
                {
                    xPixel = (int)((xa + 1.0) / 2.0 * cubeFaceWidth);
                    yPixel = (int)((za + 1.0) / 2.0 * cubeFaceHeight);
                    sourceImage = up;
                }
                else if (za == 1.0)
                {
                    // At the panorama centre xa and ya are near 0, so the sample comes from near
                    // (512, 512) of a 1024-pixel front face.
                    xPixel = (int)((xa + 1.0) / 2.0 * cubeFaceWidth);
                    yPixel = (int)((ya + 1.0) / 2.0 * cubeFaceHeight);
                    sourceImage = front;
                }
                else if (za == -1.0)
                {
                    xPixel = (int)(((xa + 1.0) / 2.0 - 1.0) * cubeFaceWidth);
                    yPixel = (int)((ya + 1.0) / 2.0 * cubeFaceHeight);
                    sourceImage = back;
                }
                else
                {
                    System.out.println("Unknown face, something went wrong");
                    xPixel = 0;
                    yPixel = 0;
                }

                xPixel = Math.abs(xPixel);
                yPixel = Math.abs(yPixel);

                // clamp to the bounds of the cube face
                int minX = 0, minY = 0, maxX = cubeFaceWidth - 1, maxY = cubeFaceHeight - 1;
                // A coordinate of exactly 1 gives (1 + 1) / 2 * 1024 = 1024, which is pulled back
                // to 1023.
                if(xPixel > maxX)
                    xPixel = maxX;
                if(xPixel < minX)
                    xPixel = minX;
                if(yPixel > maxY)
                    yPixel = maxY;
                if(yPixel < minY)
                    yPixel = minY;
                equiTexture[j * equiWidth + i] = sourceImage[yPixel * cubeFaceWidth + xPixel];
            }
        }
    }
}

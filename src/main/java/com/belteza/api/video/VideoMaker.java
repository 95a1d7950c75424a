/*
 * Captures rendered frames from the local viewer and turns them into a BMP image sequence, an MP4
 * encoded by an external ffmpeg process, or a VIM file that pairs the encoded video with depth
 * frames. init must run first: it sizes the offscreen frame, enables stereo if requested, and
 * points an ImageGenerator at the output or at a temp_frames folder beside it. Until then
 * grabImage does nothing, because no generator exists. grabImage runs once per rendered frame, and
 * finishVideo encodes, writes the VIM data, restores the viewer and deletes the temp folder.
 * Settings come from the static VideoSettings, which init and finishVideo also change.
 */
package com.belteza.api.video;

import com.belteza.api.Api;
import com.belteza.api.ImageUtils;
import com.belteza.api.Language;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.vim.VIMData;
import com.belteza.api.data.vim.VIMWriter;
import com.belteza.api.panorama.Stitcher;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.helpers.StereoHelper;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.api.video.image.ImageGenerator;

import gov.nasa.worldwind.geom.Matrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class VideoMaker
{
    private VideoInterface video;

    /**
     * Counts the images written since init or resetFrameCount. It does not advance for a frame
     * that produced no image or whose write threw.
     */
    private int totalFrameCount = 0;

    private final BundleContext context;
    private final ServiceTracker dataToolTracker;
    /**
     * Holds the data handlers currently registered as OSGi services; the tracker below adds and
     * removes entries while it is open.
     */
    private final ArrayList<DataObjectHandlerInterface> tools = new ArrayList<DataObjectHandlerInterface>();

    private File output;

    private VIMData vimData;

    public VideoMaker(BundleContext context)
    {
        this.context = context;

        dataToolTracker = new ServiceTracker(context, DataObjectHandlerInterface.class.getName(), new ServiceTrackerCustomizer()
        {
            @Override
            public Object addingService(ServiceReference sr)
            {
                // Returning the tool makes ServiceTracker track it. Returning null means the
                // service is not tracked, and its reference is released with ungetService.
                if(context.getService(sr) instanceof DataObjectHandlerInterface)
                {
                    DataObjectHandlerInterface tool = (DataObjectHandlerInterface) context.getService(sr);

                    tools.add(tool);

                    return tool;
                }
                else
                {
                    context.ungetService(sr);
                }

                return null;
            }

            @Override
            public void modifiedService(ServiceReference sr, Object service)
            {

            }

            @Override
            public void removedService(ServiceReference sr, Object service)
            {
                if(context.getService(sr) instanceof DataObjectHandlerInterface)
                {
                    DataObjectHandlerInterface tool = (DataObjectHandlerInterface) context.getService(sr);
                    tools.remove(tool);
                }
                context.ungetService(sr);
            }
        });
    }

    public void open()
    {
        dataToolTracker.open();
    }

    public void close()
    {
        dataToolTracker.close();
    }

    public void resetFrameCount()
    {
        totalFrameCount = 0;
    }

    public int getFrameCount()
    {
        return totalFrameCount;
    }

    public void init(File outputFile)
    {
        try
        {
            LayoutHelper.setProcessing(true, Language.getTranslatedText("Api", "video"));

            output = outputFile;

            // Panorama frames are 2:1, so the height follows the width by integer division; for
            // example, a width of 1920 gives 960, and so does 1921.
            if(VideoSettings.panorama)
            {
                VideoSettings.height = VideoSettings.width / 2;
            }

            totalFrameCount = 0;

            // For encoded formats, the numbered frames go to temp_frames next to the output file,
            // where finishVideo feeds them to ffmpeg. For BMP, the output File itself is handed to
            // the generator as the frame destination.
            if(VideoSettings.format != SupportedFormats.BMP)
            {
                File tmpFolder = new File(outputFile.getParentFile(), "temp_frames");
                tmpFolder.mkdirs();

                video = new ImageGenerator(tmpFolder);

            }
            else
            {
                video = new ImageGenerator(outputFile);
            }

            // A stereo mode of 0 leaves stereo untouched; any other value sets the StereoHelper
            // mode and eye offset before enabling it.
            if(VideoSettings.stereo != 0)
            {
                StereoHelper.setMode(VideoSettings.stereo);
                StereoHelper.setEyeOffset((float) VideoSettings.eyeSeparation);
                StereoHelper.setEnabled(true);
            }
            VideoSettings.enabled = true;

            ((LocalViewer) RenderSettings.getRenderingComponent()).setupFrame(VideoSettings.width, VideoSettings.height);

            vimData = new VIMData(true);
        }
        catch (Exception e)
        {
            // Failures are only logged and not rethrown, so fields assigned before the failing
            // step keep their new values.
            LogHelper.logError(this.getClass(), e.getStackTrace());
        }
    }

    /**
     * Needs a prior init, since output is set there; the temp_frames path is rebuilt from output
     * and matches the one init created. Cleanup of the viewer, FOV, stereo and processing state
     * still runs when encoding fails, because the inner catch absorbs encoding errors.
     */
    public void finishVideo()
    {
        try
        {
            final File tmpFolder = new File(output.getParent(), "temp_frames");

            try
            {

                if(VideoSettings.format != SupportedFormats.BMP)
                {
                    // The array holds exactly 16 arguments. ffmpeg reads the images at
                    // VideoSettings.fps and the configured size, and writes H.264 at CRF 15 in
                    // yuv420p.
                    String[] command = new String[16];
                    if(Api.isWindowsOS())
                    {
                        command[0] = "./lib/ffmpeg/ffmpeg.exe";
                    }
                    else
                    {
                        command[0] = "./lib/ffmpeg/ffmpeg";
                    }
                    command[1] = "-r";
                    command[2] = VideoSettings.fps + "";
                    // set the format in FFMPEG as an image sequence
                    command[3] = "-f";
                    command[4] = "image2";
                    // set size resolution
                    command[5] = "-s";
                    command[6] = VideoSettings.width + "x" + VideoSettings.height;
                    // input frames
                    command[7] = "-i";
                    // The pattern expects six-digit zero-padded names; for example, frame index 7
                    // must be stored as FRAME_000007.bmp.
                    command[8] = tmpFolder.getAbsolutePath() + "/FRAME_%06d.bmp";

                    command[9] = "-vcodec";
                    command[10] = "libx264";

                    command[11] = "-crf";
                    command[12] = "15";

                    command[13] = "-pix_fmt";
                    command[14] = "yuv420p";

                    // add the output file
                    command[15] = output.getAbsolutePath();

                    if(output.exists())
                    {
                        output.delete();
                    }

                    // ffmpeg's standard output and error go to out.txt and error.txt beside the
                    // output file, and both files are deleted only after a zero exit code.
                    File out = new File(output.getParentFile(), "out.txt");
                    File err = new File(output.getParentFile(), "error.txt");

                    ProcessBuilder builder = new ProcessBuilder(command);
                    //send both streams to file
                    builder.redirectOutput(out);
                    if(out == err)
                    {
                        builder.redirectErrorStream(true);
                    }
                    else
                    {
                        builder.redirectError(err);
                    }

                    Process process = builder.start();

                    // Waiting for ffmpeg to finish keeps the frame folder and log files in place
                    // until encoding is done. A failed encode keeps its logs and writes no VIM.
                    if(process.waitFor() != 0)
                    {
                        throw new IOException("ffmpeg failed, see " + err.getAbsolutePath());
                    }

                    out.delete();
                    err.delete();

                    if(VideoSettings.format == SupportedFormats.VIM)
                    {
                        vimData.SetVideoFile(output.getAbsolutePath());

                        // Replaces the last three characters of the path, so clip.mp4 becomes
                        // clip.vim. The encoded file is then deleted, which leaves only the VIM
                        // file.
                        File vimFile = new File(output.getAbsolutePath().substring(0, output.getAbsolutePath().length() - 3) + "vim");
                        VIMWriter.WriteVIMFile(vimFile, vimData);
                        output.delete();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LogHelper.logError(VideoMaker.class, e.getStackTrace());
            }

            ((LocalViewer) RenderSettings.getRenderingComponent()).setupFrame(-1, -1);
            ViewTracker.resetFOV();

            StereoHelper.setEnabled(false);
            VideoSettings.enabled = false;

            LayoutHelper.setProcessing(false, Language.getTranslatedText("Api", "video"));

            boolean deleteOK = false;
            int deleteCounter = 0;
            // Deletion is tried up to 10 times, with a 200 ms pause after each failure, so at most
            // about 2 seconds are spent waiting. For BMP output no temp folder was created, and
            // deleteDirectory returns without error when the folder is absent.
            while (!deleteOK && deleteCounter < 10)
            {
                try
                {
                    deleteCounter++;
                    FileUtils.deleteDirectory(tmpFolder);

                    deleteOK = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Api.sleep(200);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogHelper.logError(this.getClass(), e.getStackTrace());
        }
    }

    /**
     * Captures the current frame and does nothing before init. In panorama mode a stitched pano at
     * the configured width replaces the viewer frame. Any image whose size differs from the
     * configured one is resized to match.
     */
    public void grabImage(int frameNo)
    {
        if (video != null)
        {
            try
            {
                BufferedImage image = null;
                BufferedImage depth = null;
                if (!VideoSettings.panorama)
                {
                    image = ((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true);

                    if(VideoSettings.format == SupportedFormats.VIM)
                    {
                        // depth data is kept for every fourth frame
                        if(frameNo % 4 == 0)
                        {
                            depth = ((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(false);

                            // Stores projection times model-view, the single transform from model
                            // coordinates to clip space for this depth frame, keyed by the frame
                            // number as text.
                            Matrix modelView = Matrix.fromArray(RenderSettings.getModelViewMatrix(false), 0, false);
                            Matrix projection = Matrix.fromArray(RenderSettings.getProjectionMatrix(), 0, false);
                            projection = projection.multiply(modelView);

                            vimData.AddFrame(frameNo + "", null, depth, projection);
                        }

                    }
                }
                else
                {
                    image = Stitcher.createPano(VideoSettings.width);
                }

                // Without an image the counter stays, so the encoded frames keep gap-free numbers.
                if (image != null)
                {
                    if (image.getWidth() != VideoSettings.width || image.getHeight() != VideoSettings.height)
                    {
                        image = ImageUtils.resize(image, VideoSettings.width, VideoSettings.height, false);
                    }

                    // BMP files take the caller's frame number, so their names follow the
                    // animation's numbering. Other formats use the running count, which ffmpeg
                    // reads in order.
                    if (VideoSettings.format != SupportedFormats.BMP)
                    {
                        video.addImage(image, totalFrameCount);
                    }
                    else
                    {
                        video.addImage(image, frameNo);
                    }
                    totalFrameCount++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LogHelper.logError(this.getClass(), e.getStackTrace());
            }
        }
    }
}

/*
 * Drives VideoMaker end to end against a live viewer. start builds one OSGi framework, a 300 by
 * 300 frame holding a LocalViewer on the globe, a ControlLayer and one opened VideoMaker, all kept
 * in static fields shared by every test. Each recording writes the static VideoSettings, then
 * calls init, grabImage once per frame and finishVideo, in that order. It then checks what lands
 * on disk: ffprobe fields for MP4, file lists and pixels for BMP, and the byte layout of the VIM
 * container. JUnit fixes no test order, so each test sets the settings it depends on instead of
 * inheriting them from another.
 */
package com.belteza.api.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.input.ControlLayer;
import com.belteza.api.panorama.Stitcher;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.arcball.Arcball;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.example.marker.Marker;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * VideoMaker records what the viewer shows while a plug-in moves the camera along a
 * CatmullSpline, in each output format, and panorama frames through the Stitcher.
 */
public class VideoMakerTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static BundleContext context;
    private static VideoMaker maker;
    /** The point the camera looks at: lon 15, lat 45 on the globe. */
    private static Vec4 c;

    @BeforeClass
    public static void start() throws Exception
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder().getPath());
        // Takes the first FrameworkFactory registered on the class path through ServiceLoader;
        // with none, next() throws NoSuchElementException and no test runs.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        // invokeAndWait builds the Swing parts on the event thread and blocks until they exist, so
        // everything after it runs with the frame shown and the viewer registered.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            context.registerService(JFrame.class.getName(), frame, null);
            LayoutHelper.initUserInterface(context);
            LocalViewer viewer = new LocalViewer(context);
            RenderSettings.registerComponent(viewer);
            frame.add(viewer);
            frame.setSize(300, 300);
            frame.setVisible(true);
            viewer.setGlobe(true);
        });
        // The start's control layer is drawn in every frame, as in the program
        new ControlLayer(context);
        // The target lies on the surface at elevation 0. Its normalized vector is the direction
        // from the globe's centre, which record passes as the camera's up vector.
        c = Api.getWorldWindow().getGlobe().computePointFromPosition(Position.fromDegrees(45, 15, 0));
        maker = new VideoMaker(context);
        maker.open();
    }

    /** Grabs n frames while the camera flies along a spline 8000 km above the globe, then finishes. */
    private static void record(File output, int n)
    {
        // For k = 0..3 the four control points are at latitude 20 and longitudes -20, 0, 20 and
        // 40, each 8e6 m up.
        Vec4[] p = new Vec4[4];
        for (int k = 0; k < 4; k++)
        {
            p[k] = Api.getWorldWindow().getGlobe().computePointFromPosition(Position.fromDegrees(20, 20 * k - 20, 8e6));
        }
        maker.init(output);
        for (int i = 0; i < n; i++)
        {
            // The curve parameter is i/n, so it never reaches 1. For n = 50 it runs 0, 0.02, ...
            // 0.98, and the camera keeps aiming at c.
            RenderSettings.alignView(CatmullSpline.getPosition(p[0], p[1], p[2], p[3], i / (double) n, 0.25), c, c.normalize3());
            maker.grabImage(i);
        }
        maker.finishVideo();
    }

    private static void settings(int format, int width, int height, boolean panorama)
    {
        // These are static fields, so a value left here stays in force for whichever test runs
        // next. fps is always 25 in these recordings.
        VideoSettings.format = format;
        VideoSettings.width = width;
        VideoSettings.height = height;
        VideoSettings.fps = 25;
        VideoSettings.panorama = panorama;
    }

    @Test(timeout = 120000)
    public void mp4FromTheDialogsHdAt25FpsHoldsEveryFrame() throws Exception
    {
        // The dialog opens on MP4, HD and 25 fps; Process reads them.
        SwingUtilities.invokeAndWait(() -> new VideoPanel().getVideoSettings());
        // A folder of its own, so the temp_frames check below sees only what this recording left
        // beside the output.
        File mp4 = new File(tmp.newFolder(), "out.mp4");
        record(mp4, 50);
        // With csv=p=0, ffprobe prints the requested fields comma-separated in the order asked. 50
        // frames at 25 fps give a duration of 2.000000 s.
        assertEquals("h264,1920,1080,2.000000,50", probe(mp4, "codec_name,width,height,duration,nb_read_frames"));
        assertFalse(new File(mp4.getParentFile(), "temp_frames").exists());
    }

    private static String probe(File video, String entries) throws Exception
    {
        // -count_frames makes ffprobe decode the stream so nb_read_frames is filled, and -v error
        // silences everything below errors.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=" + entries, "-of", "csv=p=0", video.getPath()).start();
        return new String(probe.getInputStream().readAllBytes()).trim();
    }

    /** An odd width that x264 refuses: the encoder's log is kept and no container is written. */
    @Test(timeout = 60000)
    public void failedEncodeKeepsItsLogAndWritesNoVim() throws Exception
    {
        settings(SupportedFormats.VIM, 161, 90, false);
        File folder = tmp.newFolder();
        // The output is named out.mp4, but in VIM format the container beside it is out.vim, as
        // the VIM test shows, so its absence is checked under that name.
        record(new File(folder, "out.mp4"), 2);
        assertFalse(new File(folder, "out.vim").exists());
        assertTrue(new String(Files.readAllBytes(new File(folder, "error.txt").toPath())).contains("divisible by 2"));
    }

    /** A panorama frame the user aborts is left out, and the video holds the frames around it. */
    @Test(timeout = 60000)
    public void abortedPanoramaFrameLeavesNoGapInTheVideo() throws Exception
    {
        settings(SupportedFormats.MP4, 256, 128, true);
        AtomicBoolean abort = new AtomicBoolean();
        // The listener sees every render. Only renders at a 90 degree field of view, which this
        // test takes as the panorama capture's, can abort, and getAndSet clears the flag so
        // Stitcher.abort runs at most once per flagged frame.
        PropertyChangeListener cancel = e -> {
            if (ViewTracker.getFOV() == 90 && abort.getAndSet(false))
            {
                Stitcher.abort();
            }
        };
        RenderSettings.addRenderListener(cancel);
        File mp4 = new File(tmp.newFolder(), "out.mp4");
        maker.init(mp4);
        for (int i = 0; i < 3; i++)
        {
            // Only frame 1 is flagged, so of three grabs frames 0 and 2 remain and ffprobe should
            // count 2.
            abort.set(i == 1);
            maker.grabImage(i);
        }
        maker.finishVideo();
        RenderSettings.removeRenderListener(cancel);
        assertEquals("2", probe(mp4, "nb_read_frames"));
    }

    /** The video dialog: setting speed or duration zeroes the other and keeps the value just set. */
    @Test(timeout = 60000)
    public void speedAndDurationKeepTheValueJustSet() throws Exception
    {
        String[] seen = new String[2];
        SwingUtilities.invokeAndWait(() -> {
            VideoPanel panel = new VideoPanel();
            JSpinner speed = spinner(panel, "speedSpinner"), duration = spinner(panel, "durationSpinner");
            // Duration 10 is set, then speed 5.0, giving "5.0 0". Setting duration 20 afterwards
            // gives "0.0 20", which Arrays.toString joins as [a, b].
            duration.setValue(10);
            speed.setValue(5.0);
            panel.getVideoSettings();
            seen[0] = VideoSettings.speed + " " + VideoSettings.duration;
            duration.setValue(20);
            panel.getVideoSettings();
            seen[1] = VideoSettings.speed + " " + VideoSettings.duration;
        });
        assertEquals("[5.0 0, 0.0 20]", Arrays.toString(seen));
    }

    private static JSpinner spinner(VideoPanel panel, String name)
    {
        try
        {
            // getDeclaredField finds only fields declared by VideoPanel itself, and setAccessible
            // opens the private spinner for reading.
            Field field = VideoPanel.class.getDeclaredField(name);
            field.setAccessible(true);
            return (JSpinner) field.get(panel);
        }
        catch (ReflectiveOperationException e)
        {
            // Rethrown unchecked because the helper runs inside an invokeAndWait Runnable, which
            // cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The arcball set on a marker is drawn in the viewer but left out of recorded frames. */
    @Test(timeout = 60000)
    public void recordedFramesLeaveOutTheArcballThatTheViewerShows() throws Exception
    {
        Arcball arcball = new Arcball(false);
        RenderSettings.addRenderLayer(arcball);
        Marker marker = new Marker(context, null);
        marker.setLocationAsVec4(c);
        Arcball.setDataObject(marker);
        // The eye is 60 m out from c along its radial direction, looking straight down at the
        // marker, with UNIT_Y as up.
        RenderSettings.alignView(c.add3(c.normalize3().multiply3(60)), c, Vec4.UNIT_Y);
        settings(SupportedFormats.BMP, 160, 90, false);
        int[][] recorded = new int[2][], shown = new int[2][];
        for (int i = 0; i < 2; i++)
        {
            // Pass 0 shows the arcball and pass 1 hides it. Each pass records one 160x90 BMP frame
            // into a fresh folder and also grabs what the viewer shows.
            arcball.setArcballEnabled(i == 0);
            File folder = tmp.newFolder();
            maker.init(folder);
            maker.grabImage(0);
            maker.finishVideo();
            recorded[i] = ImageIO.read(new File(folder, "FRAME_000000.bmp")).getRGB(0, 0, 160, 90, null, 0, 160);
            BufferedImage view = ((LocalViewer) RenderSettings.getRenderingComponent()).grabFrame(true);
            shown[i] = view.getRGB(0, 0, view.getWidth(), view.getHeight(), null, 0, view.getWidth());
        }
        RenderSettings.removeRenderLayer(arcball);
        // Equal recordings mean the arcball never reaches a recorded frame, while differing viewer
        // images prove it was drawn there when enabled.
        assertArrayEquals(recorded[0], recorded[1]);
        assertFalse(Arrays.equals(shown[0], shown[1]));
    }

    @Test(timeout = 60000)
    public void bmpWritesOneImagePerFrame() throws Exception
    {
        settings(SupportedFormats.BMP, 160, 90, false);
        File folder = tmp.newFolder();
        record(folder, 3);
        // Three grabs must leave exactly three files: nothing but the frames is written into the
        // folder.
        assertEquals(3, folder.list().length);
        BufferedImage first = ImageIO.read(new File(folder, "FRAME_000000.bmp"));
        BufferedImage last = ImageIO.read(new File(folder, "FRAME_000002.bmp"));
        assertEquals(160, last.getWidth());
        assertEquals(90, last.getHeight());
        // The camera moved between the frames
        assertFalse(Arrays.equals(first.getRGB(0, 0, 160, 90, null, 0, 160), last.getRGB(0, 0, 160, 90, null, 0, 160)));
    }

    @Test(timeout = 60000)
    public void vimHoldsTheVideoAndEveryFourthDepthFrameWithItsMatrix() throws Exception
    {
        settings(SupportedFormats.VIM, 160, 90, false);
        File folder = tmp.newFolder();
        // Six frames numbered 0 to 5. Every fourth is 0 and 4, hence the count 2 and the names
        // read below.
        record(new File(folder, "out.mp4"), 6);
        assertEquals("[out.vim]", Arrays.toString(folder.list()));
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(folder, "out.vim"))))
        {
            assertEquals("VIM1", new String(in.readNBytes(4)));
            assertEquals("png", in.readUTF());
            assertEquals("out.mp4", in.readUTF());
            byte[] video = in.readNBytes((int) in.readLong());
            // Bytes 4 to 7 of an MP4 file hold the type of its first box, which follows the
            // four-byte box size.
            assertEquals("ftyp", new String(video, 4, 4));
            // The number of depth entries. Each holds a name, a 4x4 matrix as 16 big-endian
            // doubles, an int that is 0 here, and a length-prefixed PNG.
            assertEquals(2, in.readInt());
            for (String name : new String[] { "0", "4" })
            {
                assertEquals(name, in.readUTF());
                double[] matrix = new double[16];
                for (int i = 0; i < 16; i++)
                {
                    matrix[i] = in.readDouble();
                }
                // The frame's matrix projects the point looked at into the middle of the frame
                Vec4 clip = c.transformBy4(Matrix.fromArray(matrix, 0, true));
                assertEquals(0, clip.x / clip.w, 1e-3);
                assertEquals(0, clip.y / clip.w, 1e-3);
                assertEquals(0, in.readInt());
                BufferedImage depth = ImageIO.read(new ByteArrayInputStream(in.readNBytes(in.readInt())));
                assertEquals(160, depth.getWidth());
                assertEquals(90, depth.getHeight());
            }
            // read returns -1 only at the end of the stream, so nothing may follow the last depth
            // entry.
            assertEquals(-1, in.read());
        }
    }

    @Test(timeout = 60000)
    public void panoramaFrameIsTwiceAsWideAsHigh() throws Exception
    {
        // The height of 90 asked for is not used: a panorama 256 wide comes out 256x128, half its
        // width.
        settings(SupportedFormats.BMP, 256, 90, true);
        File folder = tmp.newFolder();
        record(folder, 1);
        BufferedImage pano = ImageIO.read(new File(folder, "FRAME_000000.bmp"));
        assertEquals(256, pano.getWidth());
        assertEquals(128, pano.getHeight());
    }
}

/*
 * Drives stereo rendering to an OpenVR headset from a JOGL GL2 context through one shared
 * instance. init, once the renderer is enabled, starts the runtime, sizes two off-screen eye
 * targets to the headset's recommended size and loads controller models. render then waits for
 * poses, reads controller input, folds the head movement into the shared RenderSettings camera,
 * and draws each eye by calling every registered ClientCallback before submitting both textures to
 * the compositor. renderHandControllers reads currentEye, which render sets per eye, so its eye
 * offset matches only when it runs during that loop.
 */
package com.belteza.api.rendering.openVR;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.util.GLBuffers;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderToTexture;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Point;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.openvr.HmdMatrix34;
import org.lwjgl.openvr.HmdMatrix44;
import org.lwjgl.openvr.OpenVR;
import org.lwjgl.openvr.Texture;
import org.lwjgl.openvr.TrackedDevicePose;
import org.lwjgl.openvr.VR;
import org.lwjgl.openvr.VRCompositor;
import org.lwjgl.openvr.VRControllerState;
import org.lwjgl.openvr.VRSystem;
import org.lwjgl.system.MemoryStack;

/**
 * Singleton whose fields carry per-frame state between updateHMDMatrixPose, handleInput, render
 * and renderHandControllers.
 */
public class OpenVRRenderer {

    /**
     * Receives the framebuffer bound by bindRenderTexture; renderTexture is given it as its
     * target.
     */
    private final int[] eyeFbo = new int[]{0};

    private final List<ClientCallback> callbacks = new ArrayList<>();

    /**
     * Set by setEnabled; init works only while this is true, and clears it again if the runtime
     * fails to start.
     */
    private boolean enabled = false;

    /**
     * True once the runtime and eye targets are ready; cleared when init runs while disabled, and
     * by shutdown.
     */
    private boolean initialised = false;
    /**
     * Recomputed each render from the left eye's eye-to-head transform and used as a plus or minus
     * horizontal shift per eye.
     */
    private double eyeSeparation = 0.1;
    /**
     * 0 for the left eye, 1 for the right; isRight reads it.
     */
    private int currentEye = 0;

    /**
     * Both buffers are filled by WaitGetPoses, render poses first and game poses second; slot 0 is
     * read as the headset and 16 slots are scanned.
     */
    private final TrackedDevicePose.Buffer trackedDevicePoses = TrackedDevicePose.calloc(TrackedDevicePose.SIZEOF * 16);
    private final TrackedDevicePose.Buffer trackedGameDevices = TrackedDevicePose.calloc(TrackedDevicePose.SIZEOF * 16);
    /**
     * Current eye's projection as 16 floats in column order, rewound after filling so readers
     * start at index 0.
     */
    public FloatBuffer matBuffer = GLBuffers.newDirectFloatBuffer(16);

    /**
     * Null until the first successful init; a later init rebuilds these instead of creating new
     * ones.
     */
    private final BeltezaRenderToTexture[] eyeTextures = new BeltezaRenderToTexture[2];
    /**
     * Descriptors refilled with each eye's texture before every submit.
     */
    private final Texture[] eyeTexture = new Texture[]{Texture.calloc(), Texture.calloc()};

    /**
     * Error slot for runtime calls, allocated from the MemoryStack frame opened in init.
     */
    private IntBuffer peError;

    private static final OpenVRRenderer INSTANCE = new OpenVRRenderer();
    /**
     * Scratch array overwritten by getHmdMatrixProjection, getHmdMatrixPoseEye and toMatrix on
     * every call.
     */
    private final double[] tempArray = new double[16];
    /**
     * Head pose from the last valid frame; reset to identity when VR is toggled, so the next
     * frame's delta is measured from scratch.
     */
    private Matrix previousHMDMatrix = Matrix.IDENTITY;
    /**
     * Holds a y-flip scale, written by the constructor.
     */
    private final double[] nullTransformArray = new double[16];
    private ModelsRender modelsRender;

    /**
     * Controller indices found this frame, filled then flipped by updateHMDMatrixPose and rewound
     * by renderHandControllers; holds up to 10 entries.
     */
    private final IntBuffer devicesToRender = IntBuffer.allocate(10);

    /**
     * Bit masks tested against ulButtonPressed; Touchpad shares bit 32 with Axis0 and Trigger
     * shares bit 33 with Axis1.
     */
    public final static long System_Button = 1;
    public final static long ApplicationMenu_Button = 1l << 1;
    public final static long Grip_Button = 1l << 2;
    public final static long Axis0_Button = 1l << 32;
    public final static long Axis1_Button = 1l << 33;
    public final static long Axis2_Button = 1l << 34;
    public final static long Axis3_Button = 1l << 35;
    public final static long Axis4_Button = 1l << 36;
    public final static long Touchpad_Button = 1l << 32;
    public final static long Trigger_Button = 1l << 33;
    public final static long A_Button = 1l << 7;

    private static final GLU glu = new GLU();
    /**
     * Created once by the first successful init and shared through the static field.
     */
    private static GLUquadric quadric; // For drawing Objects / primitives
    /**
     * Set each frame from the Axis1 bit of the matching hand; while true, that hand's pointer ray
     * is drawn.
     */
    private boolean leftTarget = false;
    private boolean rightTarget = false;
    /**
     * Distance from ray start to the picked point, refreshed on the right eye pass; sets the
     * sphere size.
     */
    private float measureDistance = 10;
    private final static double MAX_DISTANCE = 50;
    /**
     * Zero means no left-hand hold is running, otherwise the time in milliseconds at which the
     * hold began.
     */
    private long startTravelTime = System.currentTimeMillis();
    /**
     * Last picked world point; goTo moves the camera there.
     */
    private Vec4 travelTarget = Vec4.ZERO;
    /**
     * Fades from 1 towards 0 over a 2 second hold and drives the ray colour.
     */
    private float travelColour = 1;

    /**
     * Recommended per-eye size from the runtime, set on the first init and reused when the targets
     * are rebuilt.
     */
    int textureW = 0;
    int textureH = 0;
    /**
     * Static, so listeners are shared across the whole process and called for each tracked
     * controller every frame.
     */
    private static final List<VRControllerCallback> listeners = new ArrayList<>();

    private OpenVRRenderer() {
        // Private constructor, so INSTANCE is the only renderer.
        Matrix.fromScale(1, -1, 1).toArray(nullTransformArray, 0, false);

    }

    /**
     * Listeners get the full pressed mask and role of each controller every frame, not only when a
     * button changes.
     */
    public static void addVRControllerCallback(VRControllerCallback callback) {
        listeners.add(callback);
    }

    public static OpenVRRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Only a real toggle after init resets the head baseline and re-aims the camera; enabled
     * itself is stored either way.
     */
    public void setEnabled(boolean enable) {
        if (initialised && enabled != enable) {
            this.previousHMDMatrix = Matrix.IDENTITY;
            Vec4 eye = RenderSettings.camera.eye;
            Vec4 up = RenderSettings.camera.getRotateUpVector();
            Vec4 center = RenderSettings.camera.center;
            // forward is rebuilt as (forward x up) x up, which is minus the part of forward
            // perpendicular to unit up, then subtracted from eye; so eye (0,0,0), center (0,1,-1),
            // up (0,1,0) gives right (1,0,0), forward (0,0,1) and center (0,0,-1), dropping the
            // pitch.
            Vec4 forward = center.subtract3(eye);
            Vec4 right = forward.cross3(up);
            forward = right.cross3(up);
            center = eye.subtract3(forward);
            RenderSettings.alignView(eye, center, up);
            LayoutHelper.forceRedraw();
        }
        this.enabled = enable;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getInitialised() {
        return this.initialised;
    }

    public void registerWindow(ClientCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Needs a current GL context, since it allocates the eye render targets.
     */
    public void init(GL2 gl) {
        if (enabled) {
            if (!initialised) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // Comes from the MemoryStack frame, which is released when the try block
                    // closes.
                    peError = stack.mallocInt(1);

                    // Null targets mean the runtime was never started; otherwise only the targets
                    // are rebuilt, without calling VR_InitInternal again.
                    if (eyeTextures[0] == null) {
                        int token = VR.VR_InitInternal(peError, VR.EVRApplicationType_VRApplication_Scene);
                        // If the runtime reports an error, initialised stays false and VR is
                        // switched off again.
                        if (peError.get(0) == 0) {
                            OpenVR.create(token);
                            System.err.println("Model Number : " + VRSystem.VRSystem_GetStringTrackedDeviceProperty(VR.k_unTrackedDeviceIndex_Hmd, VR.ETrackedDeviceProperty_Prop_ModelNumber_String, peError));
                            System.err.println("Serial Number: " + VRSystem.VRSystem_GetStringTrackedDeviceProperty(VR.k_unTrackedDeviceIndex_Hmd, VR.ETrackedDeviceProperty_Prop_SerialNumber_String, peError));
                            IntBuffer w = stack.mallocInt(1);
                            IntBuffer h = stack.mallocInt(1);
                            // The size returned here sets both eye targets and is kept for later
                            // rebuilds.
                            VRSystem.VRSystem_GetRecommendedRenderTargetSize(w, h);
                            textureW = w.get(0);
                            textureH = h.get(0);
                            eyeTextures[0] = new BeltezaRenderToTexture();
                            eyeTextures[1] = new BeltezaRenderToTexture();

                            eyeTextures[0].initialiseRender(gl, textureW, textureH);
                            eyeTextures[1].initialiseRender(gl, textureW, textureH);

                            // Checked because a quadric from an earlier init is kept.
                            if (quadric == null) {
                                quadric = glu.gluNewQuadric();
                            }

                            modelsRender = new ModelsRender();
                            modelsRender.setupRenderModels(gl);
                            initialised = true;
                        } else {
                            // No runtime or headset: reported, and VR is switched off so the viewer goes on.
                            System.err.println("OpenVR: " + VR.VR_GetVRInitErrorAsEnglishDescription(peError.get(0)));
                            enabled = false;
                            LayoutHelper.forceRedraw();
                        }
                    } else {
                        // Rebuild path reuses the size from the first init.
                        eyeTextures[0].rebuild();
                        eyeTextures[1].rebuild();

                        eyeTextures[0].initialiseRender(gl, textureW, textureH);
                        eyeTextures[1].initialiseRender(gl, textureW, textureH);

                        initialised = true;
                    }
                }
            }
        } else {
            // Clearing this makes the next enabled init rebuild the targets; the runtime itself is
            // not destroyed here.
            this.initialised = false;
        }
    }

    /**
     * The HmdMatrix44 values are copied into tempArray and read as row-major; near and far come
     * from RenderSettings, and the native struct is freed after copying.
     */
    private Matrix getHmdMatrixProjection(int eye) {
        HmdMatrix44 matrix = HmdMatrix44.calloc();
        VRSystem.VRSystem_GetProjectionMatrix(eye, (float) RenderSettings.near, (float) RenderSettings.far, matrix);
        for (int i = 0; i < 16; i++) {
            tempArray[i] = matrix.m(i);
        }
        matrix.free();
        return Matrix.fromArray(tempArray, 0, true);
    }

    /**
     * Copying the 3x4 rows into the first 12 slots and reading them row-major puts the x, y and z
     * translation into m14, m24 and m34.
     */
    private Matrix getHmdMatrixPoseEye(int eye) {
        HmdMatrix34 matrix = HmdMatrix34.calloc();
        VRSystem.VRSystem_GetEyeToHeadTransform(eye, matrix);
        Arrays.fill(tempArray, 0, 15, 0d);
        for (int i = 0; i < 12; i++) {
            tempArray[i] = matrix.m(i);
        }
        matrix.free();
        return Matrix.fromArray(tempArray, 0, true);
    }

    public double getEyeSeparation() {
        return eyeSeparation;
    }

    public FloatBuffer getProjectionMatrix() {
        return matBuffer;
    }

    public void render(GL2 gl) {
        updateHMDMatrixPose();
        // Negated x offset of the left eye from the head: an m14 of -0.03 gives a separation of
        // 0.03.
        eyeSeparation = -getHmdMatrixPoseEye(0).m14;
        for (int eye = 0; eye < 2; eye++) {
            currentEye = eye;
            // Lets other code see which eye is being drawn; set back to 0 after the loop.
            RenderSettings.eyeIndex = eye;
            eyeTextures[eye].bindRenderTexture(gl);
            gl.glGetIntegerv(GL2.GL_FRAMEBUFFER_BINDING, eyeFbo, 0);
            // The viewport comes from RenderSettings, not from textureW and textureH.
            gl.glViewport(0, 0, RenderSettings.viewport[2], RenderSettings.viewport[3]);
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();
            // Filled before the callbacks draw, so getProjectionMatrix returns this eye's
            // projection while they run.
            calcProjectionMatrix(eye);
            for (ClientCallback c : callbacks) {
                c.drawScene(currentEye);
            }
            // Resolve, copy to the queried framebuffer, then unbind, in that order for each eye.
            eyeTextures[eye].resolveTexture(gl);
            eyeTextures[eye].renderTexture(gl, textureW, textureH, eyeFbo[0]);
            eyeTextures[eye].unBindRenderTexture(gl);
        }

        // Both eyes are submitted only after both have been drawn.
        for (int eye = 0; eye < 2; eye++) {
            eyeTexture[eye].set(eyeTextures[eye].rtt_texture_win, 1, 1);
            VRCompositor.VRCompositor_Submit(eye, eyeTexture[eye], null, 0);
        }

        // Leaves eye 0 selected for drawing outside the VR loop.
        RenderSettings.eyeIndex = 0;
    }

    /**
     * Gives the controller pose relative to the head: the inverse headset pose from slot 0 times
     * the controller's game pose; the unit scales leave both unchanged.
     */
    private Matrix getHandControllerMatrix(int device) {
        HmdMatrix34 matrix = trackedDevicePoses.get(0).mDeviceToAbsoluteTracking();
        Matrix hmdMatrix = toMatrix(matrix).multiply(Matrix.fromScale(1, 1, 1)).getInverse();
        matrix = trackedGameDevices.get(device).mDeviceToAbsoluteTracking();
        Matrix deviceMatrix = toMatrix(matrix).multiply(Matrix.fromScale(1, 1, 1));
        return hmdMatrix.multiply(deviceMatrix);
    }

    private double calculateTargetDistance(GL2 gl, Vec4 root, Vec4 target) {
        // The ray end is projected to screen space and its y is flipped against textureH before
        // picking.
        Vec4 end = LocationHelper.project(target);
        end = new Vec4(end.x, this.textureH - end.y, end.z);
        LocationHelper.setSearchMode(0, 0);
        // Picks in the right eye's framebuffer with search mode 0,0, then restores mode 1,50 for
        // other users.
        LocationHelper.process(gl, new Point((int) end.x, (int) end.y), eyeTextures[1].rtt_fbo_win, false);
        LocationHelper.setSearchMode(1, 50);
        travelTarget = LocationHelper.getCursorPositionAsVector();

        return travelTarget.distanceTo3(root);
    }

    /**
     * Turns the view direction 180 degrees about the camera's rotate-up vector, then puts the eye
     * 0.25 units from travelTarget along that turned direction, looking towards travelTarget plus
     * it.
     */
    public void goTo() {
        Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
        Matrix m = Matrix.fromAxisAngle(Angle.POS180, RenderSettings.camera.getRotateUpVector());
        forward = forward.transformBy4(m);
        Vec4 center = travelTarget.add3(forward);
        Vec4 up = RenderSettings.camera.up.transformBy4(m);

        travelTarget = travelTarget.add3(forward.normalize3().multiply3(0.25));
        RenderSettings.alignView(travelTarget, center, up);
        LayoutHelper.forceRedraw();
    }

    public void renderTarget(GL2 gl) {

        // The marker is drawn only while the right-hand target button is held.
        if (rightTarget) {
            PosRenderer.render(gl, travelTarget, false);
        }

    }

    public void renderHandControllers(GL2 gl) {
        // Reads from the start; the limit was set by the flip in updateHMDMatrixPose.
        devicesToRender.rewind();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadMatrixd(RenderSettings.getProjectionMatrix(), 0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Right eye shifts by minus eyeSeparation, left by plus, matching the model pass below.
        if (isRight()) {
            gl.glTranslated(-eyeSeparation, 0.0, 0.0);
        } else {
            gl.glTranslated(eyeSeparation, 0.0, 0.0);
        }
        Matrix viewMatrix = Matrix.fromViewLookAt(RenderSettings.camera.eye, RenderSettings.camera.center, RenderSettings.camera.up);

        // Only the view's rotation is applied, as an axis-angle, with no translation.
        Quaternion q = Quaternion.fromMatrix(viewMatrix);
        gl.glRotated(q.getAngle().degrees, q.getAxis().x, q.getAxis().y, q.getAxis().z);
        // The pointer ray is tilted 35 degrees downward about x in controller space.
        Matrix offsetMatrix = Matrix.fromAxisAngle(Angle.fromDegrees(-35), Vec4.UNIT_X);
        // Receives the controller matrix in column order for glMultMatrixd.
        double[] glMatrix = new double[16];

        gl.glPushMatrix();
        for (int i = 0; i < devicesToRender.limit(); i++) {
            int device = devicesToRender.get();
            // The ray starts 0.05 below the controller origin and runs 50 units along z, the same
            // length as MAX_DISTANCE.
            Vec4 root = new Vec4(0, -0.05, 0);
            Vec4 target = new Vec4(0, -0.05, 50);
            int role = VRSystem.VRSystem_GetControllerRoleForTrackedDeviceIndex(device);

            Matrix deviceMatrix = getHandControllerMatrix(device);

            deviceMatrix.toArray(glMatrix, 0, false);
            // Tilt first, then controller to head space, then the inverse view takes both points
            // to world space.
            target = target.transformBy4(offsetMatrix);
            root = root.transformBy4(deviceMatrix);
            target = target.transformBy4(deviceMatrix);
            root = root.transformBy4(viewMatrix.getInverse());
            target = target.transformBy4(viewMatrix.getInverse());
            // Depth writes are off while the ray and sphere are drawn and turned back on before
            // the controller model.
            gl.glDepthMask(false);

            VRControllerState state = VRControllerState.malloc();
            VRSystem.VRSystem_GetControllerState(device, state);

            // A ray is drawn only for a hand whose target button is held.
            if ((role == VR.ETrackedControllerRole_TrackedControllerRole_LeftHand && leftTarget) || (role == VR.ETrackedControllerRole_TrackedControllerRole_RightHand && rightTarget)) {
                // The target distance is measured while drawing the right eye
                if (isRight()) {
                    measureDistance = (float) calculateTargetDistance(gl, root, target);
                }
                // Both ends become offsets from the camera eye, and the line ends at the picked
                // point rather than at the ray end.
                root = root.subtract3(RenderSettings.camera.eye);
                target = travelTarget.subtract3(RenderSettings.camera.eye);

                // The sphere radius grows with distance, for example a distance of 25 gives a
                // radius of 0.5 when MAX_DISTANCE is 50.
                float radius = measureDistance / (float) MAX_DISTANCE;
                // While the left hold runs, colour fades from green to blue: after 1 second
                // travelColour is 0.5, so green and blue are both 0.5.
                if (leftTarget) {
                    float green = travelColour;
                    float blue = 1f - travelColour;

                    gl.glColor4f(0, green, blue, 1);
                    gl.glLineWidth(RenderSettings.getSuperSample());
                    gl.glBegin(GL2.GL_LINES);
                    {
                        gl.glVertex3d(root.x, root.y, root.z);
                        gl.glVertex3d(target.x, target.y, target.z);
                    }
                    gl.glEnd();

                    gl.glPushMatrix();
                    gl.glTranslated(target.x, target.y, target.z);
                    gl.glEnable(GL2.GL_COLOR_MATERIAL);
                    gl.glEnable(GL2.GL_LIGHTING);
                    gl.glEnable(GL2.GL_LIGHT0);
                    gl.glEnable(GL2.GL_BLEND);
                    gl.glColor4f(0, green, blue, 0.5f);
                    // Translucent sphere of radius measureDistance / 50 at the picked point.
                    glu.gluSphere(quadric, radius, 20, 20);
                    gl.glDisable(GL2.GL_COLOR_MATERIAL);
                    gl.glDisable(GL2.GL_LIGHTING);
                    gl.glDisable(GL2.GL_LIGHT0);
                    gl.glDisable(GL2.GL_BLEND);
                    gl.glPopMatrix();
                    gl.glColor3f(1, 1, 1);

                } else {
                    // Right-hand pointer: solid green line and a sphere a quarter the size, 0.125
                    // for a distance of 25.
                    gl.glColor4f(0, 1, 0, 1);
                    gl.glLineWidth(RenderSettings.getSuperSample());
                    gl.glBegin(GL2.GL_LINES);
                    {
                        gl.glVertex3d(root.x, root.y, root.z);
                        gl.glVertex3d(target.x, target.y, target.z);
                    }
                    gl.glEnd();

                    gl.glColor4f(1, 1, 1, 1);
                    gl.glPushMatrix();
                    gl.glTranslated(target.x, target.y, target.z);
                    gl.glEnable(GL2.GL_COLOR_MATERIAL);
                    gl.glEnable(GL2.GL_LIGHTING);
                    gl.glEnable(GL2.GL_LIGHT0);
                    gl.glEnable(GL2.GL_BLEND);
                    gl.glColor4f(0, 1, 0, 0.5f);
                    glu.gluSphere(quadric, radius / 4.0, 20, 20);
                    gl.glDisable(GL2.GL_COLOR_MATERIAL);
                    gl.glDisable(GL2.GL_LIGHTING);
                    gl.glDisable(GL2.GL_LIGHT0);
                    gl.glDisable(GL2.GL_BLEND);
                    gl.glPopMatrix();
                    gl.glColor3f(1, 1, 1);
                }
            }
            // Each state struct is malloc'd per controller and freed here.
            state.free();
            gl.glDepthMask(true);
            // The model gets a fresh identity with only the eye shift and controller matrix, so it
            // stays in head space without the view rotation.
            gl.glPushMatrix();
            gl.glLoadIdentity();
            if (isRight()) {
                gl.glTranslated(-eyeSeparation, 0.0, 0.0);
            } else {
                gl.glTranslated(eyeSeparation, 0.0, 0.0);
            }
            gl.glMultMatrixd(glMatrix, 0);

            modelsRender.render(gl, device);
            gl.glPopMatrix();
        }
        // Matches the push made before the loop.
        gl.glPopMatrix();
    }

    /**
     * Writes the matrix column by column so OpenGL can load it, then derives the vertical field of
     * view from m22.
     */
    private void calcProjectionMatrix(int eye) {

        Matrix projectionM = getHmdMatrixProjection(eye);
        matBuffer.clear();
        matBuffer.put((float) projectionM.m11);
        matBuffer.put((float) projectionM.m21);
        matBuffer.put((float) projectionM.m31);
        matBuffer.put((float) projectionM.m41);

        matBuffer.put((float) projectionM.m12);
        matBuffer.put((float) projectionM.m22);
        matBuffer.put((float) projectionM.m32);
        matBuffer.put((float) projectionM.m42);

        matBuffer.put((float) projectionM.m13);
        matBuffer.put((float) projectionM.m23);
        matBuffer.put((float) projectionM.m33);
        matBuffer.put((float) projectionM.m43);

        matBuffer.put((float) projectionM.m14);
        matBuffer.put((float) projectionM.m24);
        matBuffer.put((float) projectionM.m34);
        matBuffer.put((float) projectionM.m44);
        matBuffer.rewind();
        // Index 5 is m22 and fov is 2 atan(1/m22) in degrees: an m22 of 1 gives 90.
        double fov = (Math.atan(1.0 / matBuffer.get(5)) * 360d) / Math.PI;
        ViewTracker.setFOV(fov);

    }

    /**
     * Converts an OpenVR 3x4 pose matrix into a 4x4 matrix.
     *
     * @param m
     * @return
     */
    private Matrix toMatrix(HmdMatrix34 m) {
        // The 3x4 rows become columns of a column-major array, translation m(3), m(7), m(11) in
        // slots 12 to 14 and a bottom row of 0, 0, 0, 1.
        tempArray[0] = m.m(0);
        tempArray[1] = m.m(4);
        tempArray[2] = m.m(8);
        tempArray[3] = 0d;
        tempArray[4] = m.m(1);
        tempArray[5] = m.m(5);
        tempArray[6] = m.m(9);
        tempArray[7] = 0d;
        tempArray[8] = m.m(2);
        tempArray[9] = m.m(6);
        tempArray[10] = m.m(10);
        tempArray[11] = 0d;
        tempArray[12] = m.m(3);
        tempArray[13] = m.m(7);
        tempArray[14] = m.m(11);
        tempArray[15] = 1d;

        return Matrix.fromArray(tempArray, 0, false);
    }

    /**
     * Reads one controller per call; stick axis 0 is scaled by navSpeed and applied through
     * updateViewPosition, with the Axis0 bit passed as a flag.
     */
    private void handleInput(int device) {
        VRControllerState state = VRControllerState.malloc();
        VRSystem.VRSystem_GetControllerState(device, state);
        double x = state.rAxis(0).x() * RenderSettings.navSpeed;
        double y = state.rAxis(0).y() * RenderSettings.navSpeed;
        int role = VRSystem.VRSystem_GetControllerRoleForTrackedDeviceIndex(device);
        long button = state.ulButtonPressed();
        for (VRControllerCallback callback : listeners) {
            callback.buttonPressed(button, role);
        }
        // Left hand passes x and -y in the first and third slots; any other role passes -y and x
        // in the second and fourth.
        if (role == VR.ETrackedControllerRole_TrackedControllerRole_LeftHand) {
            RenderSettings.updateViewPosition(x, 0, -y, 0, 0, 0, (button & Axis0_Button) != 0, (1 / 40f), 1);
            leftTarget = (state.ulButtonPressed() & Axis1_Button) != 0;
        } else {
            RenderSettings.updateViewPosition(0, -y, 0, x, 0, 0, (button & Axis0_Button) != 0, (1 / 40f), 1);
            rightTarget = (state.ulButtonPressed() & Axis1_Button) != 0;
        }

        // The hold timer starts on the first frame Axis1 is held on the left and is cleared on
        // release.
        if (leftTarget && startTravelTime == 0) {
            startTravelTime = System.currentTimeMillis();
        } else if (!leftTarget) {
            this.startTravelTime = 0;
        }

        if (startTravelTime != 0) {
            // 1000 ms of hold gives a diff of 0.5 and a colour of 0.5; past 2000 ms goTo runs and
            // the timer resets, so a longer hold starts a new 2 second cycle.
            float diff = (System.currentTimeMillis() - startTravelTime) / 2000f;
            travelColour = 1f - diff;
            travelColour = Math.min(travelColour, 1);
            if (System.currentTimeMillis() - startTravelTime > 2000) {
                goTo();
                startTravelTime = 0;
            }
        }

        if ((button & Axis0_Button) != 0) {
            // Pulses every frame while Axis0 is held.
            VRSystem.VRSystem_TriggerHapticPulse(device, 0, (short) 3999);
        }
        state.free();
    }

    /**
     * Blocks in WaitGetPoses, then records controllers with valid game poses and handles their
     * input before updating the camera from the head pose.
     */
    private void updateHMDMatrixPose() {
        try {
            VRCompositor.VRCompositor_WaitGetPoses(trackedDevicePoses, trackedGameDevices);
            // Cleared before the scan and flipped after it, so readers see only this frame's
            // controllers.
            devicesToRender.clear();

            for (int device = 0; device < 16; device++) {
                if (trackedGameDevices.get(device).bPoseIsValid() && VRSystem.VRSystem_GetTrackedDeviceClass(device) == VR.ETrackedDeviceClass_TrackedDeviceClass_Controller) {
                    devicesToRender.put(device);
                    handleInput(device);
                }
            }

            devicesToRender.flip();

            // An invalid head pose leaves the camera and baseline untouched for this frame.
            if (trackedDevicePoses.get(0).bPoseIsValid()) {
                HmdMatrix34 matrix = trackedDevicePoses.get(0).mDeviceToAbsoluteTracking();
                Matrix currentViewMatrix = Matrix.fromModelLookAt(RenderSettings.camera.eye, RenderSettings.camera.center, RenderSettings.camera.up);
                // The scale flips x and z of the headset pose.
                Matrix hmdMatrix = toMatrix(matrix).multiply(Matrix.fromScale(-1, 1, -1));
                Vec4 eye = Vec4.ZERO;
                Vec4 forward = Vec4.UNIT_Z;
                Vec4 up = Vec4.UNIT_Y;
                // Applies only the head movement since the previous frame to the current view
                Matrix superMatrix = currentViewMatrix.multiply(invert(previousHMDMatrix).multiply(hmdMatrix));

                // The origin, +z and +y pushed through the combined matrix give the new eye, look
                // direction and up.
                eye = eye.transformBy4(superMatrix);
                forward = forward.transformBy4(superMatrix).normalize3();
                up = up.transformBy4(superMatrix).normalize3();

                RenderSettings.alignView(eye, eye.add3(forward), up);

                LayoutHelper.forceRedraw();
                // Stored so the next frame applies only the further movement.
                previousHMDMatrix = hmdMatrix;
            }

        } catch (Exception e) {
            // Any exception is printed and the frame keeps its previous camera.
            e.printStackTrace();
        }
    }

    /**
     * Inverts a rotation plus translation: the 3x3 part is transposed and the translation becomes
     * minus the transposed rotation times it, so a pure shift of (2,0,0) gives (-2,0,0).
     */
    private static Matrix invert(Matrix matrix) {
        return new Matrix(
                matrix.m11, matrix.m21, matrix.m31, 0 - matrix.m11 * matrix.m14 - matrix.m21 * matrix.m24 - matrix.m31 * matrix.m34,
                matrix.m12, matrix.m22, matrix.m32, 0 - matrix.m12 * matrix.m14 - matrix.m22 * matrix.m24 - matrix.m32 * matrix.m34,
                matrix.m13, matrix.m23, matrix.m33, 0 - matrix.m13 * matrix.m14 - matrix.m23 * matrix.m24 - matrix.m33 * matrix.m34,
                0, 0, 0, 1);
    }

    public boolean isRight() {
        return currentEye != 0;
    }

    /**
     * Destroys the runtime only if init completed.
     */
    public void shutdown() {
        if (initialised) {
            initialised = false;
            OpenVR.destroy();
        }
    }

    /**
     * Returns a new array each call; both values are 0 before the first init.
     */
    public int[] getTextureSize() {
        return new int[]{textureW, textureH};
    }

    public void renderMirrorTexture(GL2 gl, int targetWidth, int targetHeight) {
        if (initialised) {
            // Mirrors only the left eye into the default framebuffer at the caller's size.
            eyeTextures[0].renderTexture(gl, targetWidth, targetHeight, 0);
        }
    }

}

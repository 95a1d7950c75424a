/*
 * Draws a 3D manipulator of three arrows, three rings and a centre sphere around the DataObject
 * held in the shared static field, and turns mouse drags on those parts into moves and rotations
 * of that object. Each pass builds the gizmo in a frame made of the object's eye-relative
 * location, its rotation, the arc-ball offset and the arc-ball quaternion. The picking pass gives
 * each part its own pick colour and also samples the mouse into world space. A drag calls
 * doMovements, which uses the picked part to choose a free move, a move along one axis, or a
 * rotation about one axis. With Shift held, the same gestures edit only the arc-ball offset and
 * quaternion; with Alt held, they are scaled to a tenth.
 */
package com.belteza.api.rendering.arcball;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.util.gl2.GLUT;
import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.video.VideoSettings;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Line;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

public class Arcball extends BeltezaRenderLayer
{
    /**
     * Shared by all instances and by the static setter; while it is null, render draws nothing.
     */
    private static DataObject dataObject;
    
    private final Axis xAxis = new Axis();
    private final Axis yAxis = new Axis();
    private final Axis zAxis = new Axis();
    
    private final Circle xCircle = new Circle();
    private final Circle yCircle = new Circle();
    private final Circle zCircle = new Circle();
    
    private final Center center = new Center();
    
    /**
     * Set from Shift by the key dispatcher; it chooses between editing the arc-ball offset and
     * quaternion and editing the object's location and rotation, and it also sets the centre
     * colour.
     */
    private boolean modeLocal = false;
    
    private GLUquadric quadric;
    private final GLU glu = new GLU();
    private final GLUT glut = new GLUT();
    
    /**
     * World-space mouse points from the last two picking passes; their difference drives every
     * move and rotation.
     */
    private Vec4 previousMousePoint = Vec4.ZERO;
    private Vec4 currentMousePoint = Vec4.ZERO;
    /**
     * Window x, y and depth as read from the depth buffer; only the depth is used, and it is left
     * unchanged during a drag.
     */
    private float[] xyd = {0, 0, 0};
    /**
     * Sum of the signed half-angles applied during the current rotation drag; it is shown as text
     * and cleared on mouse release.
     */
    private double totalAngle = 0;
    private final DecimalFormat af = new DecimalFormat("#.##");
    private boolean rotating = false;
    private String text = "";
    
    private static boolean enabled = true;
    /**
     * Scale for drag steps and rotation angles: 1.0 normally, 0.1 while Alt is held.
     */
    private static double multiplier = 1.0;
    
    public Arcball(boolean overlay)
    {
        super(OBJECT, true, true);
        
        // Input listeners are registered once the Api reports startup; the listener removes itself
        // first, so the registration runs at most once.
        Api.addStartupListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                Api.removeStartupListener(this);
                
                RenderSettings.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseReleased(MouseEvent e)
                    {
                        // Ends a drag: the angle readout is cleared, and history tracking, which
                        // doMovements switched off, is turned back on before the property sheet is
                        // refreshed.
                        if(dataObject != null)
                        {
                            totalAngle = 0;
                            rotating = false;
                            dataObject.enableHistoryTracking(true);
                            dataObject.updatePropertySheet();
                        }
                    }
                });
                
                RenderSettings.addMouseMotionListener(new MouseMotionListener()
                {
                    @Override
                    public void mouseDragged(MouseEvent e)
                    {
                        doMovements();
                    }
                
                    @Override
                    public void mouseMoved(MouseEvent e)
                    {
                    }
                });
                
                KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                
                kfm.addKeyEventDispatcher(new KeyEventDispatcher()
                {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e)
                    {
                        // Runs for every key event, so the mode and multiplier follow Shift and
                        // Alt as they are pressed and released; returning false lets the event
                        // continue to its normal target.
                        modeLocal = e.isShiftDown();
                        multiplier = 1.0;
                        
                        if(e.isAltDown())
                        {
                            multiplier = 0.1;
                        }
                        
                        // Redraws at once so the centre colour reflects the new mode.
                        LayoutHelper.forceRedraw();
                        
                        return false;
                    }
                });
            }
        });
    }
    
    /**
     * Will reset the arc-ball rotation and offset, or the object's position and rotation
     */
    public void reset()
    {
        // Local mode clears only the arc-ball frame; otherwise the object returns to its origin
        // with identity rotation, and the arc-ball offset is left as it is.
        if(dataObject != null)
        {
            if(modeLocal)
            {
                dataObject.setArcballQuaternion(Quaternion.IDENTITY);
                dataObject.setArcballOffset(Vec4.ZERO);
            }
            else
            {
                setDataObjectPosition(dataObject.getOriginAsVec4(), Quaternion.IDENTITY);
            }
            
            LayoutHelper.forceRedraw();
        }
    }
    
    /**
     * Either argument may be null to leave that part unchanged; the move paths pass a null
     * rotation so that only the location changes.
     */
    private static void setDataObjectPosition(Vec4 position, Quaternion rotation)
    {
        if(dataObject != null)
        {
            if(rotation != null)
            {
                dataObject.setRotationQuaternion(rotation);
            }
            
            if(position != null)
            {
                dataObject.setLocationAsVec4(position);
            }
            
            LayoutHelper.forceRedraw();
        }
    }
    
    /**
     * @return true if arc-ball is enabled, otherwise false
     */
    public boolean isArcballEnabled()
    {
        // Stand-alone mode never shows the manipulator, whatever the stored flag says.
        if(Api.isStandAlone())
        {
            return false;
        }
        
        return enabled;
    }
    
    /**
     * @param on True will enable arc-ball manipulator for active DataObject.
     */
    public void setArcballEnabled(boolean on)
    {
        enabled = on;
        
        if(dataObject != null)
        {
            dataObject.setPositionToolActive(on);
        }
    }
    
    /**
     * @param object The DataObject that the arc-ball manipulator is to attach to.
     */
    public static void setDataObject(DataObject object)
    {
        // The old object is marked inactive, then an immediate redraw runs with no object attached
        // so the gizmo disappears before the new object is attached and marked according to the
        // enabled flag.
        if(dataObject != null)
        {
            dataObject.setPositionToolActive(false);
        }
        
        dataObject = null;
        LayoutHelper.forceRedrawNow();
        dataObject = object;
        
        if(dataObject != null)
        {
            dataObject.setPositionToolActive(enabled);
        }
    }
    
    /**
     * Called only from the picking pass. It finds the depth under the cursor and falls back to the
     * projected depth of the gizmo centre when the depth read is above 0.99, then unprojects the
     * cursor. The old current point becomes the previous one, so each call yields one step of drag
     * movement. If the mouse position or any of the object's frame values is null, both points
     * stay as they were.
     */
    private void calculateMousePoint(GL2 gl)
    {
        Point p = LocationHelper.getMousePosition();
        
        if(p != null && dataObject != null && dataObject.getLocationAsVec4() != null &&
           dataObject.getArcballOffset() != null && dataObject.getRotationQuaternion() != null)
        {
            // Depth is sampled only while no drag is in progress; during a drag the stored depth
            // is reused, so unprojected points stay at one depth.
            if(!BeltezaPickUtil.isDragging())
            {
                xyd = LocationHelper.readDepthBuffer(gl, p, false, 0, 0);
                
                // Nothing under the cursor: use the projected depth of the arc-ball centre
                if(xyd[2] > 0.99 && dataObject != null)
                {
                    Vec4 v = LocationHelper.project(dataObject.getLocationAsVec4().add3(dataObject.getArcballOffset().transformBy3(dataObject.getRotationQuaternion())));
                    
                    if(v == null)
                    {
                        return;
                    }
                    
                    xyd[2] = Math.abs((float) v.z);
                    
                    // After Math.abs, only values above 1 reach this fallback, which then uses a
                    // depth of 0.75.
                    if(xyd[2] < 0 || xyd[2] > 1)
                    {
                        xyd[2] = 0.75f;
                    }
                }
            }

	        // AWT measures y down from the top and GL measures it up from the bottom, so y is
	        // flipped by the viewport height; for example, y 100 in a 768-high viewport becomes
	        // 668.
	        Vec4 pickPoint = new Vec4(p.x, RenderSettings.viewport[3] - p.y, xyd[2]);
            // Copied before currentMousePoint is replaced, so the pair spans exactly one picking
            // pass.
            previousMousePoint = new Vec4(currentMousePoint.x, currentMousePoint.y, currentMousePoint.z);
            currentMousePoint = LocationHelper.unProject(pickPoint);
        }
    }
    
    @Override
    public void render(GL2 gl, Vec4 eyePoint, boolean picking)
    {
        // Shadow passes, video mode and OpenVR rendering skip the gizmo; otherwise it needs the
        // tool enabled and an attached object that is enabled, movable and position-editable.
        if(!RenderSettings.shadowPass && !VideoSettings.enabled && !OpenVRRenderer.getInstance().getEnabled() && isArcballEnabled() && dataObject != null && dataObject.isPositionEditable() && dataObject.isMovable() && dataObject.isEnabled())
        {
            try
            {
                // Created on the first draw, inside a GL pass, and then reused by Axis and Center.
                if(quadric == null)
                {
                    quadric = glu.gluNewQuadric();
                }
                
                // Lighting is set up only in the normal pass, because the picking pass needs flat,
                // exact pick colours.
                if(!picking)
                {
                    float[] ambientLight = { 0.2f, 0.2f, 0.2f, 1.0f };
                    float[] diffuseLight = { 0.8f, 0.8f, 0.8f, 1.0f };
                    float[] specularLight = { 0.5f, 0.5f, 0.5f, 1.0f };
                    // The fourth component stays 0, which makes GL_LIGHT0 a directional light
                    // along the light camera's eye vector.
                    float[] lightDir = new float[4];
                    
                    lightDir[0] = (float) RenderSettings.lightCamera.eye.x;
                    lightDir[1] = (float) RenderSettings.lightCamera.eye.y;
                    lightDir[2] = (float) RenderSettings.lightCamera.eye.z;
                    
                    gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1);
                    gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, ambientLight, 0);
                    gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, diffuseLight, 0);
                    gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, specularLight, 0);
                    gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, lightDir, 0);
                    
                    gl.glEnable(GL2.GL_LIGHTING);
                    gl.glEnable(GL2.GL_LIGHT0);
                    gl.glEnable(GL2.GL_COLOR_MATERIAL);
                }
                
                // Positions are taken relative to the eye point. The gizmo grows with its distance
                // from the eye: a centre 100 units away gives size 20, so the arrows are 20 long.
                Vec4 offset = dataObject.getLocationAsVec4().subtract3(eyePoint);
                float size = (float) (offset.add3(dataObject.getArcballOffset().transformBy3(dataObject.getRotationQuaternion())).getLength3() / 5.0);
                
                gl.glLineWidth(RenderSettings.getSuperSample());
                gl.glMatrixMode(GL2.GL_MODELVIEW);
                gl.glPushMatrix();
                gl.glPushClientAttrib(GL2.GL_ALL_ATTRIB_BITS);
                // The modelview is built as object location, object rotation, arc-ball offset in
                // the object's frame, then arc-ball rotation. rotate, move and calculateMousePoint
                // rebuild the same centre as the location plus the offset turned by the object
                // rotation.
                gl.glTranslated(offset.x, offset.y, offset.z);
                gl.glRotated(dataObject.getRotationQuaternion().getAngle().degrees, dataObject.getRotationQuaternion().getAxis().x, dataObject.getRotationQuaternion().getAxis().y, dataObject.getRotationQuaternion().getAxis().z);
                gl.glTranslated(dataObject.getArcballOffset().x, dataObject.getArcballOffset().y, dataObject.getArcballOffset().z);
                gl.glRotated(dataObject.getArcballQuaternion().getAngle().degrees, dataObject.getArcballQuaternion().getAxis().x, dataObject.getArcballQuaternion().getAxis().y, dataObject.getArcballQuaternion().getAxis().z);
                // Each pair is drawn inside its own push and pop so its orienting turns do not
                // carry over to the next pair; gluCylinder builds along local +Z, so these turns
                // set which way the red pair points.
                gl.glPushMatrix();
                gl.glRotated(-90, 0, 1, 0);
                gl.glRotated(90, 0, 0, 1);
                gl.glRotated(180, 0, 1, 0);
                gl.glColor3f(1, 0, 0);
                renderPair(gl, xAxis, xCircle, picking, size);
                gl.glPopMatrix();
                // The blue pair is drawn without extra turns, along local +Z of the arc-ball
                // frame.
                gl.glPushMatrix();
                gl.glColor3f(0, 0, 1);
                renderPair(gl, yAxis, yCircle, picking, size);
                gl.glPopMatrix();
                gl.glPushMatrix();
                gl.glRotated(90, 1, 0, 0);
                gl.glRotated(90, 0, 0, 1);
                gl.glRotated(180, 0, 1, 0);
                gl.glColor3f(0, 1, 0);
                renderPair(gl, zAxis, zCircle, picking, size);
                gl.glPopMatrix();
                
                // The centre colour shows the mode: light blue for local, orange for global. In
                // the picking pass it is replaced by a pick colour below.
                if(modeLocal)
                {
                    gl.glColor3f(0, 0.75f, 1);
                }
                else
                {
                    gl.glColor3f(1, 0.75f, 0);
                }
                
                if(picking)
                {
                    Color colour = BeltezaPickUtil.getPickColour();
                    
                    BeltezaPickUtil.addToPickList(colour.getRGB(), center);
                    gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
                }
                
                // The centre is given 1.5 times the axis size, and Center divides by 20, so a size
                // of 20 gives a sphere radius of 1.5.
                center.render(gl, size * 1.5f, picking);
                
                if(picking)
                {
                    // The mouse points are refreshed only here, so drag steps advance once per
                    // picking pass.
                    calculateMousePoint(gl);
                }
                else if(rotating)
                {
                    // Shows the running angle at the projected current mouse point; for example, a
                    // totalAngle of -12.3456 reads -12.35° through the #.## format.
                    GLUtil.renderText(gl, text + "°", LocationHelper.project(currentMousePoint), Color.GREEN.darker().darker(), Color.GREEN, Float.MAX_VALUE, true);
                }
            }
            finally
            {
                // Undoes the outer matrix push and the client attribute push and resets colour,
                // point size and line width for later layers; lighting is disabled only in the
                // pass that enabled it.
                gl.glPopMatrix();
                gl.glPopClientAttrib();
                gl.glColor3f(1, 1, 1);
                gl.glPointSize(1);
                gl.glLineWidth(1);
                
                if(!picking)
                {
                    gl.glDisable(GL2.GL_LIGHTING);
                    gl.glDisable(GL2.GL_LIGHT0);
                    gl.glDisable(GL2.GL_COLOR_MATERIAL);
                }
            }
        }
    }
    
    /**
     * Registers the arrow and then the ring, each with a fresh pick colour before it is drawn, so
     * a pick maps back to that part. Rings are drawn only when the object is rotatable or local
     * mode is on, which is the same test rotate applies.
     */
    private void renderPair(GL2 gl, Axis axis, Circle circle, boolean picking, float size)
    {
        if(picking)
        {
            Color colour = BeltezaPickUtil.getPickColour();
            
            BeltezaPickUtil.addToPickList(colour.getRGB(), axis);
            gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
        }
        
        axis.render(gl, size, picking);
        
        if(dataObject.isRotatable() || modeLocal)
        {
            if(picking)
            {
                Color colour = BeltezaPickUtil.getPickColour();
                
                BeltezaPickUtil.addToPickList(colour.getRGB(), circle);
                gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
            }
            
            circle.render(gl, size, picking);
        }
    }
    
    /**
     * True when the picked object is any of the seven gizmo parts; doMovements ignores drags on
     * anything else.
     */
    private boolean isArcball()
    {
        return center.equals(BeltezaPickUtil.getPickedObject()) ||
               xAxis.equals(BeltezaPickUtil.getPickedObject()) ||
               yAxis.equals(BeltezaPickUtil.getPickedObject()) ||
               zAxis.equals(BeltezaPickUtil.getPickedObject()) ||
               xCircle.equals(BeltezaPickUtil.getPickedObject()) ||
               yCircle.equals(BeltezaPickUtil.getPickedObject()) ||
               zCircle.equals(BeltezaPickUtil.getPickedObject());
    }
    
    /**
     * Called on each mouse drag event. It takes a history snapshot and turns tracking off, and
     * tracking stays off until mouseReleased enables it again. The picked part selects the action:
     * the x arrow moves along UNIT_X, the y arrow along UNIT_Z and the z arrow along UNIT_Y, while
     * the x, y and z rings rotate about Z, Y and X.
     */
    private void doMovements()
    {
        if(isArcball() && BeltezaPickUtil.isObjectDrag())
        {
            dataObject.historySnapshot();
            dataObject.enableHistoryTracking(false);
            
            if(center.equals(BeltezaPickUtil.getPickedObject()) || BeltezaPickUtil.getPickedObject() == null)
            {
                // Free move: the raw world-space mouse step, scaled by the multiplier. In local
                // mode it is turned back by the inverse object rotation, because the offset is
                // applied inside the object's frame.
                Vec4 movement = currentMousePoint.subtract3(previousMousePoint).multiply3(multiplier);
                
                if(modeLocal)
                {
                    dataObject.setArcballOffset(dataObject.getArcballOffset().add3(movement.transformBy3(dataObject.getRotationQuaternion().getInverse())));
                }
                else
                {
                    setDataObjectPosition(dataObject.getLocationAsVec4().add3(movement), null);
                }
            }
            else if(xAxis.equals(BeltezaPickUtil.getPickedObject()))
            {
                move(Vec4.UNIT_X);
            }
            else if(yAxis.equals(BeltezaPickUtil.getPickedObject()))
            {
                move(Vec4.UNIT_Z);
            }
            else if(zAxis.equals(BeltezaPickUtil.getPickedObject()))
            {
                move(Vec4.UNIT_Y);
            }
            else if(xCircle.equals(BeltezaPickUtil.getPickedObject()))
            {
                rotate(Vec4.UNIT_Z);
            }
            else if(yCircle.equals(BeltezaPickUtil.getPickedObject()))
            {
                rotate(Vec4.UNIT_Y);
            }
            else if(zCircle.equals(BeltezaPickUtil.getPickedObject()))
            {
                rotate(Vec4.UNIT_X);
            }
        }
    }
    
    /**
     * Turns the step between the previous and current mouse points, seen from the gizmo centre,
     * into a rotation about one axis. The combined object and arc-ball rotation takes the axis
     * into world space for the sign tests.
     */
    private void rotate(Vec4 axis)
    {
        if(dataObject.isRotatable() || modeLocal)
        {
            Vec4 objectCenter = dataObject.getLocationAsVec4().add3(dataObject.getArcballOffset().transformBy3(dataObject.getRotationQuaternion()));
            Quaternion rotation = dataObject.getRotationQuaternion().multiply(dataObject.getArcballQuaternion());
            Vec4 v1 = currentMousePoint.subtract3(objectCenter);
            Vec4 v2 = previousMousePoint.subtract3(objectCenter);
            Vec4 cross1 = v1.cross3(v2);
            Angle cameraAngle = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye).angleBetween3(cross1);
            Angle angle = v1.angleBetween3(v2).multiply(multiplier);
            
            // Choose the rotation direction from the drag direction and the side the axis faces relative to the camera
            if(cameraAngle.degrees <= 90)
            {
                // The sign flips once here when the cross product is within 90° of the view
                // direction, and again below when the world axis points at least 90° away from it;
                // for example, 10° with one flip becomes -10°, and with both flips it stays 10°.
                angle = Angle.fromDegrees(-angle.degrees);
            }
            
            Angle axisAngle = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye).angleBetween3(axis.transformBy3(rotation));
            
            if(axisAngle.degrees >= 90)
            {
                angle = Angle.fromDegrees(-angle.degrees);
            }
            
            // Only half the measured angle is applied, and the running total subtracts it, so a
            // 10° step adds -5 to totalAngle.
            angle = Angle.fromDegrees(angle.degrees / 2.0);
            totalAngle -= angle.degrees;
            
            if(modeLocal)
            {
                // Local mode turns the arc-ball frame about the axis as already turned by the
                // arc-ball quaternion, multiplying the new turn in front of the existing
                // quaternion.
                Quaternion localQ = Quaternion.fromAxisAngle(angle, axis.transformBy3(dataObject.getArcballQuaternion()));
                
                dataObject.setArcballQuaternion(localQ.multiply(dataObject.getArcballQuaternion()));
            }
            else
            {
                // Global mode rotates the object about the gizmo centre rather than its origin.
                // The origin's position relative to the centre is found before and after the turn,
                // and the location moves by the difference so the centre stays in place.
                Quaternion localQ = Quaternion.fromAxisAngle(angle, axis.transformBy3(rotation));
                Vec4 currentOffset = dataObject.getArcballOffset().getNegative3().transformBy3(dataObject.getRotationQuaternion());
                Vec4 rotatedOffset = dataObject.getArcballOffset().getNegative3().transformBy3(localQ.multiply(dataObject.getRotationQuaternion()));
                Vec4 newOffset = rotatedOffset.subtract3(currentOffset);
                // Earth correction is cleared for this one position update and then restored to
                // its earlier value.
                boolean earth = dataObject.getCorrectForEarth();
            
                dataObject.setCorrectForEarth(false);
                setDataObjectPosition(dataObject.getLocationAsVec4().add3(newOffset), localQ.multiply(dataObject.getRotationQuaternion()));
                dataObject.setCorrectForEarth(earth);
            }
            
            text = af.format(totalAngle);
            rotating = true;
        }
    }
    
    /**
     * Constrains a drag to the line through the gizmo centre along the given axis, turned by the
     * object and arc-ball rotations. Both mouse points are projected onto that line, and the
     * object moves by their difference times the multiplier; for example, a 4-unit step along the
     * line with Alt held moves it 0.4.
     */
    private void move(Vec4 direction)
    {
        direction = direction.transformBy3(dataObject.getRotationQuaternion().multiply(dataObject.getArcballQuaternion()));
        
        Line line = new Line(dataObject.getLocationAsVec4().add3(dataObject.getArcballOffset().transformBy3(dataObject.getRotationQuaternion())), direction);
        Vec4 newCurrentMouse = line.nearestPointTo(currentMousePoint);
        Vec4 newPreviousMouse = line.nearestPointTo(previousMousePoint);
        
        if(modeLocal)
        {
            // In local mode both projected points are turned by the inverse object rotation, so
            // the step is expressed in the frame the arc-ball offset uses.
            newCurrentMouse = newCurrentMouse.transformBy3(dataObject.getRotationQuaternion().getInverse());
            newPreviousMouse = newPreviousMouse.transformBy3(dataObject.getRotationQuaternion().getInverse());
            
            dataObject.setArcballOffset(dataObject.getArcballOffset().add3(newCurrentMouse.subtract3(newPreviousMouse).multiply3(multiplier)));
        }
        else
        {
            setDataObjectPosition(dataObject.getLocationAsVec4().add3(newCurrentMouse.subtract3(newPreviousMouse).multiply3(multiplier)), null);
        }
    }
    
    /**
     * Arrow part: a cylinder shaft with a cone at its tip. Its instance identity is what the pick
     * list and the equals tests compare.
     */
    private class Axis
    {
        public void render(GL2 gl, float size, boolean picking)
        {
            if(!picking)
            {
                // In the normal pass a picked arrow is drawn yellow instead of its pair colour.
                if(equals(BeltezaPickUtil.getPickedObject()))
                {
                    gl.glColor3f(1, 1, 0);
                }
            }
            
            // Thickness scales with factorSize, which is doubled when picking and cut to
            // two-thirds otherwise, so the pick target is three times as thick as the drawn arrow;
            // with size 20 the shaft radius is 0.8 versus about 0.27. The length is always size.
            float factorSize = size;
            
            if(picking)
            {
                factorSize *= 2.0f;
            }
            else
            {
                factorSize /= 1.5f;
            }
            
            gl.glPushMatrix();
            glu.gluCylinder(quadric, (factorSize / 50.0f), (factorSize / 50.0f), size, 40, 1);
            // The cone sits at the end of the shaft, with a base radius of factorSize/20 and a
            // height of factorSize/10.
            gl.glTranslated(0, 0, size);
            glut.glutSolidCone((factorSize / 20.0f), (factorSize / 10.0f), 40, 1);
            gl.glPopMatrix();
        }
    }
    
    /**
     * Ring part, drawn unlit in the normal pass; lighting is switched back on afterwards so the
     * parts drawn after it stay lit.
     */
    private class Circle
    {
        public void render(GL2 gl, float size, boolean picking)
        {
            if(!picking)
            {
                if(equals(BeltezaPickUtil.getPickedObject()))
                {
                    gl.glColor3f(1, 1, 0);
                }
            }
            
            if(!picking)
            {
                gl.glDisable(GL2.GL_LIGHTING);
                gl.glDisable(GL2.GL_LIGHT0);
                gl.glDisable(GL2.GL_COLOR_MATERIAL);
            }
            
            if(picking)
            {
                // The picking pass passes 25 where the normal pass passes 1, with the same first
                // argument, size/2, and the same 360.
                GLUtil.drawCircle(gl, (size / 2.0f), 25.0f, 360);
            }
            else
            {
                GLUtil.drawCircle(gl, (size / 2.0f), 1.0f, 360);
            }
            
            if(!picking)
            {
                gl.glEnable(GL2.GL_LIGHTING);
                gl.glEnable(GL2.GL_LIGHT0);
                gl.glEnable(GL2.GL_COLOR_MATERIAL);
            }
        }
    }
    
    /**
     * Centre sphere; render has already multiplied size by 1.5, and the radius is size/20 of that
     * value.
     */
    private class Center
    {
        public void render(GL2 gl, float size, boolean picking)
        {
            if(!picking)
            {
                if(equals(BeltezaPickUtil.getPickedObject()))
                {
                    gl.glColor3f(1, 1, 0);
                }
            }
            
            glu.gluSphere(quadric, (size / 20.0f), 40, 40);
        }
    }
}

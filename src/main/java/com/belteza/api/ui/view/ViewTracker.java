/*
 * Keeps global camera-view state and input hooks for the 3D viewer: a first-person flag with
 * change listeners, the field of view held in Camera.fov, and a routine that recenters the view on
 * the cursor. The static initializer builds a key adapter (X centers the view, Space toggles the
 * first-person flag) and a mouse adapter (a double-click on empty space centers the view). It
 * attaches both to the rendering component once the application reports startup. All members are
 * static, so every caller shares this state.
 */
package com.belteza.api.ui.view;

import com.belteza.api.Api;
import com.belteza.api.input.keyboard.KeyboardShortcutManager;
import com.belteza.api.input.keyboard.Shortcut;
import com.belteza.api.input.keyboard.ShortcutKeyCode;
import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ViewTracker
{
    private static Shortcut changeViewsShortcut = new Shortcut("cycle_views", "Cycle Views", new ShortcutKeyCode(KeyEvent.VK_SPACE), false, false, false);
    private static Shortcut centerViewShortcut = new Shortcut("centre_view", "Centre View", new ShortcutKeyCode(KeyEvent.VK_X), false, false, false);
    private static KeyAdapter keyAdapter;

    private static MouseAdapter mouseAdapter;

    public static final double STANDARD_FOV = 60;

    private static boolean firstPerson = false;
    /**
     * The Boolean passed here is only the event source. Listeners receive old value false and new
     * value true on every change, whatever the real state, so they must read isFPV() to learn it.
     */
    private static final PropertyChangeSupport changeSupport = new PropertyChangeSupport(firstPerson);

    static
    {
        // The shortcut returned by the manager replaces the default built above, so later event
        // checks use whatever binding the manager hands back.
        changeViewsShortcut = KeyboardShortcutManager.getInstance().syncShortcut(changeViewsShortcut);
        centerViewShortcut = KeyboardShortcutManager.getInstance().syncShortcut(centerViewShortcut);

        //Renamed the shortcut
        KeyboardShortcutManager.getInstance().deleteShortcut("Center View");

        keyAdapter = new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if(centerViewShortcut.isEvent(e, false))
                {
                    centerView();
                }
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                if(changeViewsShortcut.isEvent(e))
                {
                    e.consume();
                    cycleViews();

                    // Focus is requested for the settings panel first and the rendering component
                    // last, so the renderer is the final requester after the toggle.
                    LayoutHelper.getSettingsPanel().requestFocusInWindow();
                    RenderSettings.getRenderingComponent().requestFocusInWindow();
                }
            }
        };

        mouseAdapter = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);

                // Centers only on a plain double-click that hits no picked object; with Ctrl held
                // or an object picked, the click is ignored here.
                if(e.getClickCount() == 2 && !e.isControlDown() && BeltezaPickUtil.getPickedObject() == null)
                {
                    centerView();
                }
            }
        };

        Api.addStartupListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                RenderSettings.addKeyListener(keyAdapter);
                RenderSettings.addMouseListener(mouseAdapter);

                // Removing itself after the first startup event means the adapters are attached
                // only once.
                Api.removeStartupListener(this);
            }
        });
    }

    public static void resetFOV()
    {
        Camera.fov = STANDARD_FOV;
    }

    public static double getFOV()
    {
        return Camera.fov;
    }

    public static void setFOV(double angle)
    {
        Camera.fov = (float) angle;
        LayoutHelper.forceRedraw();
    }

    private static void cycleViews()
    {
        firstPerson = !firstPerson;
        changeSupport.firePropertyChange("ViewChange", false, true);
    }

    public static void addViewChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public static boolean isFPV()
    {
        return firstPerson;
    }

    /**
     * Moves the view so it looks at the cursor's 3D position while keeping the current viewing
     * direction, the up vector and the eye-to-cursor distance. Example: eye (0,0,10), center
     * (0,0,0), cursor (5,0,0) gives a length of about 11.18 and a forward direction of (0,0,-1),
     * so the new eye is (5,0,11.18) and the new center is (5,0,0).
     */
    public static void centerView()
    {
        Vec4 center = LocationHelper.getCursorPositionAsVector();
        double length = LocationHelper.getCursorPositionAsVector().distanceTo3(RenderSettings.camera.eye);
        Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
        Vec4 eye = center.subtract3(forward.normalize3().multiply3(length));
        RenderSettings.alignView(eye, center, RenderSettings.camera.up);

        LayoutHelper.forceRedraw();
    }

    public static void setFPV(boolean fpv)
    {
        firstPerson = fpv;
        changeSupport.firePropertyChange("ViewChange", false, true);
    }
}

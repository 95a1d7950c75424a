/*
 * Pans the camera while the middle mouse button is held. A press starts a background thread that,
 * sleeping 25 ms per step, shifts eye and center by an amount set by how far the pointer has been
 * dragged from the press point, until release clears sliding. All state is static and shared by
 * the event thread and the slide thread. init attaches both listeners.
 */
package com.belteza.api.input.mouse;

import com.belteza.api.Api;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

public class MouseSlider {

    private static Point startPoint = new Point();
    private static Point currentPoint = new Point();
    private static Thread slideThread;
    private static boolean sliding = false;
    private static final MouseMotionAdapter dragAdapter = new MouseMotionAdapter() {

        @Override
        public void mouseDragged(MouseEvent e) {
            super.mouseDragged(e);
            // Any drag updates the point, but the value matters only while a middle-button slide
            // runs.
            currentPoint = e.getPoint();
        }
    };
    private static final MouseAdapter slideAdapter = new MouseAdapter() {

        @Override
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            if (SwingUtilities.isMiddleMouseButton(e)) {
                sliding = false;
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            if (SwingUtilities.isMiddleMouseButton(e)) {
                startPoint = e.getPoint();
                currentPoint = e.getPoint();
                // A press while the previous thread is still finishing only resets the points;
                // sliding stays false and that thread then ends.
                if (slideThread == null || !slideThread.isAlive()) {
                    sliding = true;
                    slideThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The offset is measured from the press point at each step, so holding
                            // the pointer still away from it keeps panning at a steady rate. For
                            // example, 100 px to the right with navSpeed 10 moves 100*10/10000 =
                            // 0.1 units per step. Screen y grows downward, hence the negation.
                            while (sliding) {
                                //scaling factor for how sensitive it should be
                                double distanceY = (((-(currentPoint.y - startPoint.y)) * RenderSettings.navSpeed) / 10000d);
                                double distanceX = (((currentPoint.x - startPoint.x) * RenderSettings.navSpeed) / 10000d);

                                Vec4 eye = RenderSettings.camera.eye;

                                Vec4 center = RenderSettings.camera.center;

                                Vec4 forward = center.subtract3(eye);
                                Vec4 up = RenderSettings.camera.up.normalize3();
                                // Crossing forward with up gives the screen's right direction.
                                // Moving eye and center by the same vector keeps the view
                                // direction unchanged.
                                Vec4 right = forward.cross3(up).normalize3();

                                right = right.multiply3(distanceX);
                                up = up.multiply3(distanceY);

                                eye = eye.add3(up).add3(right);
                                center = center.add3(up).add3(right);

                                RenderSettings.alignView(eye, center, RenderSettings.camera.up);
                                LayoutHelper.forceRedraw();
                                Api.sleep(25l);
                            }
                        }
                    });
                    slideThread.start();
                }
            }
        }
    };

    public static void init() {
        RenderSettings.addMouseListener(slideAdapter);
        RenderSettings.addMouseMotionListener(dragAdapter);
    }
}

/*
 * Attaches and detaches an InputMode's listeners on RenderSettings and keeps at most one data-add
 * mode active: adding one first removes the previous one, and removing with null targets it.
 */
package com.belteza.api.ui;

import com.belteza.api.rendering.RenderSettings;

public class InputSelector {
    /**
     * The data-add mode currently attached, or null; no other modes are tracked.
     */
    private static InputMode lastDataAddMouseMode=null;
    
    /**
     * A null mode is ignored, and only the non-null listeners of a mode are registered.
     */
    public static void addInputMode(InputMode inputMode) {
        if(inputMode!=null) {
            if(inputMode.isDataAddMode) {
                if(lastDataAddMouseMode!=null) {
                    removeInputMode(lastDataAddMouseMode);
                }
                lastDataAddMouseMode=inputMode;
            }
            
            if(inputMode.mouseAdapter!=null) {
                RenderSettings.addMouseListener(inputMode.mouseAdapter);
            }
            if(inputMode.mouseMotionAdapter!=null) {
                RenderSettings.addMouseMotionListener(inputMode.mouseMotionAdapter);
            }
            if(inputMode.mouseWheelListener!=null) {
                RenderSettings.addMouseWheelListener(inputMode.mouseWheelListener);
            }
        }
    }
    
    /**
     * Passing null removes the current data-add mode if there is one; when the given mode is the
     * tracked one, tracking is cleared as well.
     */
    public static void removeInputMode(InputMode inputMode) {
        if(inputMode==null) {
            inputMode=lastDataAddMouseMode;
        }
        
        if(inputMode!=null) {
            if(inputMode==lastDataAddMouseMode) {
                lastDataAddMouseMode=null;
            }
            
            if(inputMode.mouseAdapter!=null) {
                RenderSettings.removeMouseListener(inputMode.mouseAdapter);
            }
            if(inputMode.mouseMotionAdapter!=null) {
                RenderSettings.removeMouseMotionListener(inputMode.mouseMotionAdapter);
            }
            if(inputMode.mouseWheelListener!=null) {
                RenderSettings.removeMouseWheelListener(inputMode.mouseWheelListener);
            }
        }
    }
}

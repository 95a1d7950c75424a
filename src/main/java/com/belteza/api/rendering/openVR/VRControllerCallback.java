/*
 * Callback contract receiving a pressed-button value and a controller number.
 */
package com.belteza.api.rendering.openVR;

public interface VRControllerCallback {
    public void buttonPressed(long buttonPressed, int controller);
}

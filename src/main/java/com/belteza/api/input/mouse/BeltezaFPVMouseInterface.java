/*
 * Callback that receives the FPV panel's Y-axis inversion choice.
 */
package com.belteza.api.input.mouse;

public interface BeltezaFPVMouseInterface {

    public void invertFPVY(boolean value);
}

/*
 * Callback that receives the panel's Y-axis inversion and wheel reversal choices.
 */
package com.belteza.api.input.mouse;

public interface BeltezaMouseInterface {

    public void invertY(boolean value);

    public void invertWheel(boolean value);
}

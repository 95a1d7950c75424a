/*
 * Base WorldWind layer that turns both render and pick calls into one abstract render(gl,
 * refCenter, enablePicking), bracketed by a reference center pushed at the eye point so subclasses
 * draw relative to the eye.
 */
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.DrawContext;

import java.awt.Point;

public abstract class BeltezaRenderLayer extends RenderableLayer {
	private boolean clipSafe = false;
	private int orderNumber = -1;
	
	public final static int BASE = 0;
	public final static int HORIZON = 1;
	public final static int OBJECT = 2;
	public final static int TRANSPARENT_OBJECT = 3;
	public final static int OVERLAY = 4;

private boolean renderFirst = false;

    public BeltezaRenderLayer(int orderNumber, boolean clipSafe, boolean pickEnabled) {

         // A negative minimum active altitude keeps the layer active when the eye is below zero
         // altitude.
         setMinActiveAltitude(-99999);
         setPickEnabled(pickEnabled);
         this.orderNumber = orderNumber;
         this.clipSafe = clipSafe;
  }

public boolean isRenderFirst() {
    return renderFirst;
}

public void setRenderFirst(boolean render) {
    this.renderFirst = render;
}

public int getOrderNumber() {
	return orderNumber;
}

public boolean isClipSafe() {
	return clipSafe;
}

/**
 * Always passes true for picking, whatever dc.isPickingMode() reports.
 */
public void pick(DrawContext dc, Point point) {
        dc.getView().pushReferenceCenter(dc, dc.getView().getEyePoint());
        render(dc.getGL().getGL2(), dc.getView().getEyePoint(), true);
        dc.getView().popReferenceCenter(dc);
  }

@Override
public void render(DrawContext dc) {
	// Push and pop stay paired around the subclass call so the view's reference center is restored
	// for other layers.
	dc.getView().pushReferenceCenter(dc, dc.getView().getEyePoint());
	render(dc.getGL().getGL2(), dc.getView().getEyePoint(), dc.isPickingMode());
	dc.getView().popReferenceCenter(dc);
   }

public abstract void render(GL2 gl, Vec4 refCenter, boolean enablePicking);

   
}

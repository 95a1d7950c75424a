package com.belteza.api.rendering.clipbox;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Representation of Points
 */
public class Point
{

  /**
   * The Vec4 is stored by reference. setPosition replaces it rather than changing it in place.
   */
  private Vec4 p1;

  /**
   * Creates a new Point
   * 
   * @param p1
   */
  public Point(Vec4 p1)
  {
    this.p1 = p1;
  }

  /**
   * Sets the position of the Point
   * 
   * @param position
   */
  public void setPosition(Vec4 position)
  {
    p1 = position;
  }

  /**
   * Gets the position of the point
   * 
   * @return
   */
  public Vec4 getPosition()
  {
    return p1;
  }

}

package com.belteza.api.rendering.clipbox;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.belteza.api.rendering.BeltezaPickUtil;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;

/**
 * Visual representation of an edge of the clip box.
 */
public class Edge
{
  private final Point p1;
  private final Point p2;

  private static GLUquadric quadric;

  private static final GLU glu = new GLU();

  /**
   * Creates a new Edge
   * 
   * @param p1
   * @param p2
   */
  public Edge(Point p1, Point p2)
  {
    this.p1 = p1;
    this.p2 = p2;

  }

  /**
   * Gets the position of the CPE
   * 
   * @return
   */
  public Vec4 getPosition()
  {
    // The edge position is the midpoint of its two corners.
    return p1.getPosition().add3(p2.getPosition()).divide3(2);
  }

  /**
   * Sets the position of the CPE
   * 
   * @param newPosition
   */
  public void setPosition(Vec4 newPosition)
  {
    // Both corners are moved by the same amount, so the edge keeps its length and direction.
    Vec4 offset = newPosition.subtract3(getPosition());
    p1.setPosition(p1.getPosition().add3(offset));
    p2.setPosition(p2.getPosition().add3(offset));
  }

  /**
   * Renders the Clip Plane edges.
   * 
   * @param gl
   * @param picking
   * @param size
   */
  public void render(GL2 gl, boolean picking, float size)
  {
    // The quadric is created lazily and shared by all edges, so the first render needs a current
    // GL context.
    if (quadric == null)
    {
      quadric = glu.gluNewQuadric();
    }
    
    gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
    gl.glLineWidth(1);
    gl.glColor3f(1, 0, 0);
    gl.glBegin(GL.GL_LINES);
    gl.glVertex3f((float) p1.getPosition().x, (float) p1.getPosition().y, (float) p1.getPosition().z);
    gl.glVertex3f((float) p2.getPosition().x, (float) p2.getPosition().y, (float) p2.getPosition().z);
    gl.glEnd();

    // In pick mode a unique colour is registered against this edge. The colour set here only
    // affects the sphere, because the line has already been drawn in red.
    if (picking)
    {
      Color colour = BeltezaPickUtil.getPickColour();
      BeltezaPickUtil.addToPickList(colour.getRGB(), this);
      gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
    }
    else if (equals(BeltezaPickUtil.getPickedObject()))
    {
      gl.glColor3f(1f, 1f, 0);
    }
    else
    {
      gl.glColor3f(1, 0.75f, 0);
    }
    
    Vec4 offset = getPosition();
    
    gl.glPushMatrix();
    gl.glTranslated(offset.x, offset.y, offset.z);
    // The sphere radius scales with size: 1/20 of it.
    glu.gluSphere(quadric, size / 20, 40, 40);
    gl.glPopMatrix();

    gl.glPopAttrib();
  }

}

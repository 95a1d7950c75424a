/*
 * Represents one quadrilateral face of the clip box over four corner Points shared with
 * neighbouring faces and edges. It is drawn as a closed outline and as an arrow handle that
 * registers itself with BeltezaPickUtil when picking. The face centre is the average of its
 * corners, and setPosition moves the face by translating all four shared corners, which also
 * reshapes the adjacent faces. The normal is computed from the corner array, except that faces
 * lying wholly above or below z = 0 get a fixed +z or -z axis. renderHandles places the arrow at
 * the centre and turns it from +z onto that normal.
 */
package com.belteza.api.rendering.clipbox;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.util.gl2.GLUT;
import com.belteza.api.rendering.BeltezaPickUtil;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.WWMath;

import java.awt.Color;

/**
 * Visual representation of the clipping plane.
 */
public class Plane
{

  /**
   * Corners in outline order. The same Point objects belong to the owning box, so moving them here
   * moves them there.
   */
  private final Point p1;
  private final Point p2;
  private final Point p3;
  private final Point p4;

  /**
   * Handle colour when the plane is neither being picked nor the picked object.
   */
  private final Color colour;

  /**
   * Created on the first renderHandles call and shared by every Plane.
   */
  private static GLUquadric quadric;

  private static final GLU glu = new GLU();

  private final static GLUT glut = new GLUT();

  /**
   * Creates a new Plane
   * 
   * @param p1
   * @param p2
   * @param p3
   * @param p4
   * @param colour
   */
  public Plane(Point p1, Point p2, Point p3, Point p4, Color colour)
  {
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;

    this.colour = colour;
  }

  /**
   * Renders the Planes
   * 
   * @param gl
   * @param picking
   * @param size
   */
  public void renderPlanes(GL2 gl, boolean picking, float size)
  {
    // Saving all attributes keeps the colour and line width set here from leaking into later
    // drawing.
    gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
    gl.glColor4f(1, 0, 0, 1);
    // Here size is used as the line width.
    gl.glLineWidth(size);
    gl.glBegin(GL.GL_LINE_STRIP);
    gl.glVertex3f((float) p1.getPosition().x, (float) p1.getPosition().y, (float) p1.getPosition().z);
    gl.glVertex3f((float) p2.getPosition().x, (float) p2.getPosition().y, (float) p2.getPosition().z);
    gl.glVertex3f((float) p3.getPosition().x, (float) p3.getPosition().y, (float) p3.getPosition().z);
    gl.glVertex3f((float) p4.getPosition().x, (float) p4.getPosition().y, (float) p4.getPosition().z);
    // Repeating p1 closes the quadrilateral outline.
    gl.glVertex3f((float) p1.getPosition().x, (float) p1.getPosition().y, (float) p1.getPosition().z);
    gl.glEnd();

    gl.glPopAttrib();

  }

  /**
   * Sets the position of the CPE
   * 
   * @param newPosition
   */
  public void setPosition(Vec4 newPosition)
  {
    // Translating every corner by the same offset keeps the face shape and moves its centre
    // exactly to newPosition. Adjacent faces stretch because they share these corners.
    Vec4 offset = newPosition.subtract3(getPosition());
    p1.setPosition(p1.getPosition().add3(offset));
    p2.setPosition(p2.getPosition().add3(offset));
    p3.setPosition(p3.getPosition().add3(offset));
    p4.setPosition(p4.getPosition().add3(offset));
  }

  /**
   * Gets the normal vector of the plane
   * 
   * @return
   */
  public Vec4 getNormal()
  {
    Vec4 normal = WWMath.computeArrayNormal(
        new Vec4[] { p1.getPosition(), p2.getPosition(), p3.getPosition(), p4.getPosition() }).getNegative3()
        .normalize3();

    // Faces with all four corners on one side of z = 0, such as the top and bottom of the box as
    // built, get an exact axis normal instead of the computed one.
    if (p1.getPosition().z < 0 && p2.getPosition().z < 0 && p3.getPosition().z < 0 && p4.getPosition().z < 0)
    {
      normal = new Vec4(0, 0, -1, 1);
    }
    else if (p1.getPosition().z > 0 && p2.getPosition().z > 0 && p3.getPosition().z > 0 && p4.getPosition().z > 0)
    {
      normal = new Vec4(0, 0, 1, 1);
    }

    return normal;
  }

  /**
   * Gets the position of the center of the plane
   * 
   * @return
   */
  public Vec4 getPosition()
  {
    return p1.getPosition().add3(p2.getPosition()).add3(p3.getPosition()).add3(p4.getPosition()).divide3(4);
  }

  /**
   * Renders the Movement handles
   * 
   * @param gl
   * @param picking
   * @param size
   */
  public void renderHandles(GL2 gl, boolean picking, float size)
  {
    if (quadric == null)
    {
      quadric = glu.gluNewQuadric();
    }

    // Movement handles
    gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
    if (picking)
    {
      // In pick mode the handle is drawn in a pick colour registered against this plane.
      Color colour = BeltezaPickUtil.getPickColour();
      BeltezaPickUtil.addToPickList(colour.getRGB(), this);
      gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
    }
    else if (equals(BeltezaPickUtil.getPickedObject()))
    {
      gl.glColor3f(1, 1, 0);
    }
    else
    {
      gl.glColor3ub((byte) this.colour.getRed(), (byte) this.colour.getGreen(), (byte) this.colour.getBlue());
    }

    // Use different size for pick testing
    float factorSize;
    if (picking)
    {
      // Example with size 3: picking draws with factorSize 6, and normal drawing uses 2.
      factorSize = size * 2;
    }
    else
    {
      factorSize = size / 1.5f;
    }

    Vec4 centre = getPosition();

    gl.glPushMatrix();
    gl.glTranslated(centre.x, centre.y, centre.z);

    Vec4 normal = getNormal();

    // Rotate the handle to point along the plane normal, then draw cylinder and cone
    if (normal.z == -1)
    {
      // A normal of exactly (0, 0, -1) has a zero cross product with +z, leaving no rotation axis,
      // so the handle is turned 180 degrees about y instead.
      gl.glRotated(180, 0, 1, 0);
    }
    else
    {
      Angle angle = Vec4.UNIT_Z.angleBetween3(normal);
      Vec4 axis = Vec4.UNIT_Z.cross3(normal);
      Quaternion quaternion = Quaternion.fromAxisAngle(angle, axis);
      gl.glRotated(quaternion.getAngle().degrees, quaternion.getAxis().x, quaternion.getAxis().y, quaternion.getAxis().z);
    }

    // The shaft runs size/2 along local +z and the cone is drawn at its tip. Only the radii and
    // the cone height scale with factorSize.
    glu.gluCylinder(quadric, factorSize / 50, factorSize / 50, size / 2, 40, 1);
    gl.glTranslated(0, 0, size / 2);
    glut.glutSolidCone(factorSize / 20, factorSize / 10, 40, 1);

    gl.glPopMatrix();

    gl.glPopAttrib();
  }

}

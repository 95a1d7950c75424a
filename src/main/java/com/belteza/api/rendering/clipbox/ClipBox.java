/*
 * Models an oriented box used for clipping. It is built from eight corner Points held in local
 * coordinates and placed in the world by a rotation followed by a translation. The four Edges and
 * six Planes reference the same Point objects, so moving an edge or face through them reshapes
 * every face that shares those corners. updatePosition recentres the local corners after such a
 * move without shifting the box in the world. The face geometry is exported either as
 * camera-relative plane equations or as a 36-value normal-and-point array, which
 * activateXStreamEngine passes to the engine bridge with the box colour and type.
 */
package com.belteza.api.rendering.clipbox;

import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of ClipBox
 */
public class ClipBox
{

  /**
   * Corners in local coordinates. p1 to p4 form the top face at positive z, and p5 to p8 lie
   * directly below them in the same order, so pN and pN+4 share x and y.
   */
  private final Point p1;
  private final Point p2;
  private final Point p3;
  private final Point p4;
  private final Point p5;
  private final Point p6;
  private final Point p7;
  private final Point p8;

  /**
   * Each edge joins a top corner to the corner below it (p1 to p5, and so on), so the four edges
   * together touch every corner exactly once, which updatePosition relies on.
   */
  private final Edge e1;
  private final Edge e2;
  private final Edge e3;
  private final Edge e4;

  /**
   * Faces built over the shared corners. The list order top, bottom, left, right, front, back is
   * the side index used by getPlaneVectors and the index read back in setupParameters.
   */
  private final Plane top;
  private final Plane bottom;
  private final Plane left;
  private final Plane right;
  private final Plane front;
  private final Plane back;

  private final List<Edge> edges = new ArrayList<Edge>();
  private final List<Plane> planes = new ArrayList<Plane>();

  /**
   * Six values per face for six faces: normal x, y, z, then a world point on the face x, y, z,
   * refilled in place by setupParameters.
   */
  private final double[] parameters = new double[6 * 6];

  /**
   * World translation applied after rotating a local point: world = local rotated by rotation,
   * plus position.
   */
  private Vec4 position;
  private Quaternion rotation;

  private boolean enabled = true;

  /**
   * RGBA buffer handed to the engine. Only the first three entries are ever written, so the fourth
   * stays 0.
   */
  private final float[] colour = { 0, 0, 0, 0 };

  private Color clipColour = Color.RED;

  /**
   * Passed unchanged to the engine by activateXStreamEngine; no values are interpreted here.
   */
  private int type = 0;

  /**
   * Creates a new ClipBox
   * 
   * @param size
   * @param position
   * @param rotation
   */
  public ClipBox(double size, Vec4 position, Quaternion rotation)
  {
    // The box spans plus and minus size in x and y but only plus and minus size/4 in z, so size 4
    // gives x and y in [-4, 4] and z in [-1, 1].
    p1 = new Point(new Vec4(-size, -size, size / 4));
    p2 = new Point(new Vec4(-size, size, size / 4));
    p3 = new Point(new Vec4(size, size, size / 4));
    p4 = new Point(new Vec4(size, -size, size / 4));
    p5 = new Point(new Vec4(-size, -size, -size / 4));
    p6 = new Point(new Vec4(-size, size, -size / 4));
    p7 = new Point(new Vec4(size, size, -size / 4));
    p8 = new Point(new Vec4(size, -size, -size / 4));

    // Edges
    e1 = new Edge(p1, p5);
    e2 = new Edge(p2, p6);
    e3 = new Edge(p3, p7);
    e4 = new Edge(p4, p8);

    // Planes
    top = new Plane(p1, p2, p3, p4, Color.BLUE);
    bottom = new Plane(p5, p6, p7, p8, Color.BLUE);
    left = new Plane(p5, p6, p2, p1, Color.RED);
    right = new Plane(p4, p3, p7, p8, Color.RED);
    front = new Plane(p8, p5, p1, p4, Color.GREEN);
    back = new Plane(p6, p7, p3, p2, Color.GREEN);

    edges.add(e1);
    edges.add(e2);
    edges.add(e3);
    edges.add(e4);

    planes.add(top);
    planes.add(bottom);
    planes.add(left);
    planes.add(right);
    planes.add(front);
    planes.add(back);

    this.position = position;
    this.rotation = rotation;

  }

  /**
   * Gets the points of the clip box
   * 
   * @return
   */
  public Vec4[] getPoints()
  {
    // Returns the local-space corner vectors in p1 to p8 order, with no rotation or position
    // applied.
    return new Vec4[] { p1.getPosition(), p2.getPosition(), p3.getPosition(), p4.getPosition(), p5.getPosition(),
        p6.getPosition(), p7.getPosition(), p8.getPosition() };
  }

  /**
   * Sets the points of the clip box
   * 
   * @param points
   */
  public void setPoints(Vec4[] points)
  {
    // Arrays of any other length are ignored without error. A valid array must list corners in the
    // same p1 to p8 order that getPoints returns.
    if (points.length == 8)
    {
      p1.setPosition(points[0]);
      p2.setPosition(points[1]);
      p3.setPosition(points[2]);
      p4.setPosition(points[3]);
      p5.setPosition(points[4]);
      p6.setPosition(points[5]);
      p7.setPosition(points[6]);
      p8.setPosition(points[7]);
    }
  }

  /**
   * Returns if we are enabled
   * 
   * @return
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Sets the enabled status
   * 
   * @param enabled
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    LayoutHelper.forceRedrawNow();
  }

  /**
   * Gets the edges
   * 
   * @return
   */
  public List<Edge> getEdges()
  {
    // Returns the field itself, so callers share this list with the box.
    return edges;
  }

  /**
   * Gets the planes
   * 
   * @return
   */
  public List<Plane> getPlanes()
  {
    return planes;
  }

  /**
   * Sets the colour of the box
   * 
   * @param color
   */
  public void setColour(Color color)
  {
    clipColour = color;
  }

  /**
   * Gets the colour of the box
   * 
   * @return
   */
  public Color getColour()
  {
    return clipColour;
  }

  /**
   * Sets the type of the clip box
   * 
   * @param type
   */
  public void setType(int type)
  {
    this.type = type;
  }

  /**
   * Gets the type of the clip box
   * 
   * @return
   */
  public int getType()
  {
    return type;
  }

  /**
   * Updates the position of the clip box based on the position of the edges
   */
  public void updatePosition()
  {
    // Each edge midpoint is mapped to world space. Since the edges cover all eight corners once,
    // the average of the four is the world centroid of the box.
    Vec4 v1 = e1.getPosition().transformBy3(rotation).add3(position);
    Vec4 v2 = e2.getPosition().transformBy3(rotation).add3(position);
    Vec4 v3 = e3.getPosition().transformBy3(rotation).add3(position);
    Vec4 v4 = e4.getPosition().transformBy3(rotation).add3(position);

    v1 = v1.add3(v2).add3(v3).add3(v4);
    v1 = v1.divide3(4);

    // Copy of the old position, needed to measure how far the centre moved.
    Vec4 before = new Vec4(position.x, position.y, position.z);

    position = new Vec4(v1.x, v1.y, v1.z, 1);

    // The world shift, rotated back into local axes, equals the local centroid. Subtracting it
    // from every edge centres the local corners on the origin, while their world positions stay
    // the same. Example with identity rotation and position (0,0,0): if a drag leaves the local
    // centroid at (2,0,0), position becomes (2,0,0) and each corner moves by -2 in x, so its world
    // x is unchanged.
    Vec4 offset = v1.subtract3(before).transformBy3(rotation.getInverse());

    e1.setPosition(e1.getPosition().subtract3(offset));
    e2.setPosition(e2.getPosition().subtract3(offset));
    e3.setPosition(e3.getPosition().subtract3(offset));
    e4.setPosition(e4.getPosition().subtract3(offset));
  }

  /**
   * Gets the position of the clip box.
   * 
   * @return the clip box's position.
   */
  public Vec4 getPosition()
  {
    return position;
  }

  /**
   * Gets the rotation of the clip box
   * 
   * @return
   */
  public Quaternion getRotation()
  {
    return rotation;
  }

  /**
   * Sets the position of the Clip Plane.
   * 
   * @param position
   */
  public void setPosition(Vec4 position)
  {
    this.position = position;
  }

  /**
   * Sets the rotation of the Clip Plane.
   * 
   * @param newRotation
   */
  public void setRotation(Quaternion newRotation)
  {
    rotation = newRotation;
  }

  /**
   * Returns the plane equation coefficients of a side, relative to the camera eye.
   * 
   * @param side
   *          The side index.
   * @return the coefficients a, b, c and d of the plane equation.
   */
  public double[] getPlaneEquation(int side)
  {

    // Side must be 0 to 5. Any other value leaves the vectors null, and reading them throws a
    // NullPointerException.
    double[] eq = new double[4];

    // The points are relative to RenderSettings.camera.eye at the time of the call, so the
    // equation holds only for that eye position.
    Vec4[] vecs = getPlaneVectors(side);

    double x1 = vecs[0].x;
    double y1 = vecs[0].y;
    double z1 = vecs[0].z;

    double x2 = vecs[1].x;
    double y2 = vecs[1].y;
    double z2 = vecs[1].z;

    double x3 = vecs[2].x;
    double y3 = vecs[2].y;
    double z3 = vecs[2].z;

    // The first three coefficients are the cross product (p2 - p1) x (p3 - p1), and the fourth
    // makes a*x + b*y + c*z + d vanish at each point; the result is not normalised. Example:
    // points (0,0,1), (0,1,1), (1,1,1) give a=0, b=0, c=-1, d=1, which is the plane z = 1.
    eq[0] = y1 * (z2 - z3) + y2 * (z3 - z1) + y3 * (z1 - z2);
    eq[1] = z1 * (x2 - x3) + z2 * (x3 - x1) + z3 * (x1 - x2);
    eq[2] = x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2);
    eq[3] = -(x1 * (y2 * z3 - y3 * z2) + x2 * (y3 * z1 - y1 * z3) + x3 * (y1 * z2 - y2 * z1));

    return eq;

  }

  /**
   * Gets the vectors for the plane
   * 
   * @param side
   * @return
   */
  private Vec4[] getPlaneVectors(int side)
  {
    // Picks three corners of the chosen face, maps them to world space and subtracts the camera
    // eye. For the box as built by the constructor, each triple is wound so that its cross product
    // points into the box; for the top face, p1, p2, p3 give a normal along -z.
    Vec4[] result = new Vec4[3];

    if (side == 0)
    {
      result[0] = p1.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[1] = p2.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[2] = p3.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
    }
    else if (side == 1)
    {
      // Listed as p5, p7, p6, the reverse turn of the top face, so the bottom normal points along
      // +z, again into the box.
      result[0] = p5.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[1] = p7.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[2] = p6.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
    }
    else if (side == 2)
    {
      result[0] = p5.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[1] = p6.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[2] = p2.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
    }
    else if (side == 3)
    {
      result[0] = p4.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[1] = p3.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[2] = p7.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
    }
    else if (side == 4)
    {
      result[0] = p8.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[1] = p5.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[2] = p1.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
    }
    else if (side == 5)
    {
      result[0] = p6.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[1] = p7.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
      result[2] = p3.getPosition().transformBy3(rotation).add3(position).subtract3(RenderSettings.camera.eye);
    }

    return result;
  }

  /**
   * Determines if the point is contained (or on the surface) of within the current clip box.
   * 
   * @param point
   *          The point in question.
   * @return {@code true} if the point is contained, {@code false} otherwise.
   */
  public boolean contains(Vec4 point)
  {
    // Counts faces that pass the test below. The point is first moved into local space by undoing
    // position and then rotation, the reverse of the world mapping, so it sits in the same frame
    // as the plane corners.
    int intersectionCount = 0;

    // Transform point to local space
    Vec4 testPoint = point.subtract3(position).transformBy3(rotation.getInverse());

    for (Plane plane : planes)
    {

      // A face counts when the dot4 product of its normal with the offset from the face centre is
      // zero or negative. The point is contained only when all six faces in planes count.
      if (plane.getNormal().dot4(testPoint.subtract3(plane.getPosition())) <= 0)
      {
        intersectionCount++;
      }
    }

    return intersectionCount == 6;
  }

  /**
   * Sets up the parameters of the clipping planes
   * 
   * @return
   */
  public double[] setupParameters()
  {
    // These locals shadow the fields of the same names and refer to the same Plane objects.
    Plane top = getPlanes().get(0);
    Plane bottom = getPlanes().get(1);
    Plane left = getPlanes().get(2);
    Plane right = getPlanes().get(3);
    Plane front = getPlanes().get(4);
    Plane back = getPlanes().get(5);

    // Normals are only rotated. Face centres below are rotated and then offset by position to give
    // world points.
    Vec4 topNormal = top.getNormal().transformBy3(getRotation());
    Vec4 bottomNormal = bottom.getNormal().transformBy3(getRotation());
    Vec4 leftNormal = left.getNormal().transformBy3(getRotation());
    Vec4 rightNormal = right.getNormal().transformBy3(getRotation());
    Vec4 frontNormal = front.getNormal().transformBy3(getRotation());
    Vec4 backNormal = back.getNormal().transformBy3(getRotation());

    Vec4 topPosition = top.getPosition().transformBy3(getRotation());
    Vec4 bottomPosition = bottom.getPosition().transformBy3(getRotation());
    Vec4 leftPosition = left.getPosition().transformBy3(getRotation());
    Vec4 rightPosition = right.getPosition().transformBy3(getRotation());
    Vec4 frontPosition = front.getPosition().transformBy3(getRotation());
    Vec4 backPosition = back.getPosition().transformBy3(getRotation());

    Vec4 p = getPosition();

    // Written in the order top, left, front, bottom, right, back, which differs from the planes
    // list order. Any reordering here changes what the engine reads at each offset.
    parameters[0] = topNormal.x;
    parameters[1] = topNormal.y;
    parameters[2] = topNormal.z;
    parameters[3] = p.x + topPosition.x;
    parameters[4] = p.y + topPosition.y;
    parameters[5] = p.z + topPosition.z;

    parameters[6] = leftNormal.x;
    parameters[7] = leftNormal.y;
    parameters[8] = leftNormal.z;
    parameters[9] = p.x + leftPosition.x;
    parameters[10] = p.y + leftPosition.y;
    parameters[11] = p.z + leftPosition.z;

    parameters[12] = frontNormal.x;
    parameters[13] = frontNormal.y;
    parameters[14] = frontNormal.z;
    parameters[15] = p.x + frontPosition.x;
    parameters[16] = p.y + frontPosition.y;
    parameters[17] = p.z + frontPosition.z;

    parameters[18] = bottomNormal.x;
    parameters[19] = bottomNormal.y;
    parameters[20] = bottomNormal.z;
    parameters[21] = p.x + bottomPosition.x;
    parameters[22] = p.y + bottomPosition.y;
    parameters[23] = p.z + bottomPosition.z;

    parameters[24] = rightNormal.x;
    parameters[25] = rightNormal.y;
    parameters[26] = rightNormal.z;
    parameters[27] = p.x + rightPosition.x;
    parameters[28] = p.y + rightPosition.y;
    parameters[29] = p.z + rightPosition.z;

    parameters[30] = backNormal.x;
    parameters[31] = backNormal.y;
    parameters[32] = backNormal.z;
    parameters[33] = p.x + backPosition.x;
    parameters[34] = p.y + backPosition.y;
    parameters[35] = p.z + backPosition.z;

    // Returns the shared field array, overwritten on every call, not a copy.
    return parameters;
  }

  /**
   * Sets up the parameters then activate XStream Engine
   */
  public void activateXStreamEngine()
  {
    // Refills parameters before they are passed to the bridge below.
    setupParameters();

    // Color components are integers from 0 to 255 and are copied unscaled; colour[3] is never set.
    colour[0] = clipColour.getRed();
    colour[1] = clipColour.getGreen();
    colour[2] = clipColour.getBlue();

    XStreamEngineBridge.INSTANCE.activateClipBox(parameters, colour, type);
  }
}

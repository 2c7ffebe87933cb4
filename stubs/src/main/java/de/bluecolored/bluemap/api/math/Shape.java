// Stand-in for BlueMap's Shape: a polygon on the x/z plane, given by its corner points.
package de.bluecolored.bluemap.api.math;

import com.flowpowered.math.vector.Vector2d;

public class Shape {
    private final Vector2d[] points;

    private Shape(Vector2d... points) {
        this.points = points.clone();
    }

    /** The rectangle with opposite corners (x1, z1) and (x2, z2). */
    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(new Vector2d(x1, z1), new Vector2d(x2, z1), new Vector2d(x2, z2), new Vector2d(x1, z2));
    }

    public Vector2d[] getPoints() {
        return points.clone();
    }
}

// Stand-in for BlueMap's ShapeMarker: a flat outlined and filled area at one height.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker extends Marker {
    private Shape shape;
    private float shapeY;
    private Color lineColor;
    private int lineWidth = 2;
    private Color fillColor;
    private boolean depthTestEnabled = true;

    private ShapeMarker() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Shape getShape() {
        return shape;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public static class Builder extends Marker.Builder<ShapeMarker, Builder> {
        private Builder() {
            super(new ShapeMarker());
        }

        public Builder shape(Shape shape, float y) {
            marker.shape = shape;
            marker.shapeY = y;
            return this;
        }

        public Builder lineColor(Color color) {
            marker.lineColor = color;
            return this;
        }

        public Builder lineWidth(int width) {
            marker.lineWidth = width;
            return this;
        }

        public Builder fillColor(Color color) {
            marker.fillColor = color;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            marker.depthTestEnabled = enabled;
            return this;
        }
    }
}

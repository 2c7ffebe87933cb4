// Stand-in for BlueMap's Marker: what every marker has (label, position, detail HTML, sorting).
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

public abstract class Marker {
    private String label;
    private Vector3d position;
    private String detail;
    private int sorting;

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    /** Fills in the marker it was made with; {@code build()} hands that marker out. */
    public abstract static class Builder<M extends Marker, B extends Builder<M, B>> {
        protected final M marker;

        protected Builder(M marker) {
            this.marker = marker;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public B label(String label) {
            ((Marker) marker).label = label;
            return self();
        }

        public B position(Vector3d position) {
            ((Marker) marker).position = position;
            return self();
        }

        public B detail(String detail) {
            ((Marker) marker).detail = detail;
            return self();
        }

        public B sorting(Integer sorting) {
            ((Marker) marker).sorting = sorting;
            return self();
        }

        public M build() {
            return marker;
        }
    }
}

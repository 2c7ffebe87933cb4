// Stand-in for BlueMap's POIMarker: a point of interest shown as an icon and in the sidebar.
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends Marker {
    private POIMarker() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends Marker.Builder<POIMarker, Builder> {
        private Builder() {
            super(new POIMarker());
        }
    }
}

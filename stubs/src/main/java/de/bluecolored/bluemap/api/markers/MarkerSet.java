// Stand-in for BlueMap's MarkerSet: a labelled group of markers, keyed by marker id.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class MarkerSet {
    private final String label;
    private final Map<String, Marker> markers = new ConcurrentSkipListMap<>();

    private MarkerSet(String label) {
        this.label = label;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        /**
         * Only the label is kept, unlike BlueMap's builder, which also sets toggleable and
         * defaultHidden.
         */
        private String label;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public MarkerSet build() {
            return new MarkerSet(label);
        }
    }
}

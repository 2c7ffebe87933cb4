// Stand-in for BlueMap's BlueMapWorld: a world and the maps rendered from it.
package de.bluecolored.bluemap.api;

import java.util.Collection;

public class BlueMapWorld {
    private final String id;
    private final Collection<BlueMapMap> maps;

    BlueMapWorld(String id, Collection<BlueMapMap> maps) {
        this.id = id;
        this.maps = maps;
    }

    public String getId() {
        return id;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}

// Stand-in for BlueMap's BlueMapWorld: a world and the maps rendered from it.
package de.bluecolored.bluemap.api;

import java.util.Collection;

public class BlueMapWorld {
    private final Collection<BlueMapMap> maps;

    BlueMapWorld(Collection<BlueMapMap> maps) {
        this.maps = maps;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}

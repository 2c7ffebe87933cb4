// Stand-in for BlueMap's BlueMapAPI: one world with one map per running server; markers live in memory only.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;

import com.flowpowered.math.vector.Vector2d;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class BlueMapAPI {
    private static BlueMapAPI instance;

    private final MinecraftServer server;
    /**
     * Always one world with one map named overworld, unlike BlueMap, where the worlds and maps
     * follow its configuration.
     */
    private final BlueMapWorld world = new BlueMapWorld(List.of(new BlueMapMap("overworld")));

    private BlueMapAPI(MinecraftServer server) {
        this.server = server;
    }

    /** The API of the running server once it is ready; a new server gets a new API without markers. */
    public static synchronized Optional<BlueMapAPI> getInstance() {
        // Availability here depends only on the server being ready, unlike BlueMap, whose API
        // exists only once BlueMap itself has loaded and is announced to its onEnable listeners.
        MinecraftServer current = ServerLifecycleHooks.getCurrentServer();
        if (current == null || !current.isReady()) {
            return Optional.empty();
        }
        if (instance == null || instance.server != current) {
            instance = new BlueMapAPI(current);
        }
        return Optional.of(instance);
    }

    public Collection<BlueMapWorld> getWorlds() {
        return List.of(world);
    }

    public Collection<BlueMapMap> getMaps() {
        return world.getMaps();
    }

    /** Console line {@code markers}: every map's marker sets and markers. */
    public static boolean consoleLine(MinecraftServer server, String[] words) {
        if (words.length == 0 || !words[0].equals("markers")) {
            return false;
        }
        Optional<BlueMapAPI> api = getInstance();
        if (api.isEmpty()) {
            server.print("BlueMap is not running");
            return true;
        }
        int count = 0;
        for (BlueMapMap map : api.get().getMaps()) {
            for (Map.Entry<String, MarkerSet> set : map.getMarkerSets().entrySet()) {
                server.print("BlueMap map " + map.getId() + ", set " + set.getKey() + " \"" + set.getValue().getLabel()
                        + "\": " + set.getValue().getMarkers().size() + " markers");
                for (Map.Entry<String, Marker> entry : set.getValue().getMarkers().entrySet()) {
                    server.print("  " + describe(entry.getKey(), entry.getValue()));
                    count++;
                }
            }
        }
        if (count == 0) {
            server.print("no BlueMap markers");
        }
        return true;
    }

    private static String describe(String key, Marker marker) {
        String detail = marker.getDetail() == null ? "" : marker.getDetail().replace("<br>", " | ");
        String line = key + " \"" + marker.getLabel() + "\": " + detail;
        if (marker instanceof ShapeMarker shape) {
            Color fill = shape.getFillColor();
            line += " | fill rgb(" + fill.getRed() + "," + fill.getGreen() + "," + fill.getBlue() + ") | corners";
            for (Vector2d p : shape.getShape().getPoints()) {
                line += " (" + num(p.getX()) + "," + num(p.getY()) + ")";
            }
        }
        return line;
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}

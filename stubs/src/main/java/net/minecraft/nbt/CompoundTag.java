// Stand-in for Minecraft's CompoundTag: named values read from an NBT file.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Object> tags = new HashMap<>();

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Object get(String key) {
        return tags.get(key);
    }

    public String getString(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }
}

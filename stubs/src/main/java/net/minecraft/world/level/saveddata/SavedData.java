// Stand-in for Minecraft's SavedData: world data that is written to the world folder when marked dirty.
package net.minecraft.world.level.saveddata;

import com.google.gson.JsonElement;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        dirty = true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The stand-in keeps saved data as JSON rather than NBT. */
    public abstract JsonElement save();
}

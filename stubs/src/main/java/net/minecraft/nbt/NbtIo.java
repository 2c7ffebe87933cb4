// Stand-in for Minecraft's NbtIo. The stand-in server writes no NBT player files, so it reads none.
package net.minecraft.nbt;

import java.io.IOException;
import java.nio.file.Path;

public class NbtIo {
    public static CompoundTag read(Path file) throws IOException {
        throw new IOException("The stand-in server reads no NBT: " + file);
    }
}

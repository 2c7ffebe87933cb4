// Stand-in for NeoForge's ModContainer: the loaded mod, handed to its @Mod constructor (the mod calls none of its members).
package net.neoforged.fml;

public class ModContainer {
}

// Stand-in for Minecraft's chat Component: plain text (with § codes).
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }
}

// Stand-in for Minecraft's chat Component: plain text (with § codes) and a style.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }
}

// Stand-in for Minecraft's HoverEvent: the text shown when hovering a chat line.
package net.minecraft.network.chat;

public class HoverEvent {
    public enum Action { SHOW_TEXT }

    private final Action action;
    private final Component value;

    public HoverEvent(Action action, Component value) {
        this.action = action;
        this.value = value;
    }
}

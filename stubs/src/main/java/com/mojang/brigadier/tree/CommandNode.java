// Stand-in for Mojang's Brigadier (com.mojang.brigadier): a node of the command tree (the root is a plain CommandNode).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement;

    /** @param requirement null means anyone may use the node */
    public CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement == null || requirement.test(source); }

    /** Children in insertion order. */
    public Collection<CommandNode<S>> getChildren() { return Collections.unmodifiableCollection(children.values()); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /**
     * Adds {@code node}; if a child of the same name exists, its command and requirement are
     * replaced by those {@code node} sets, and {@code node}'s children are merged in recursively.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        existing.mergeFrom(node);
        for (CommandNode<S> child : node.children.values()) existing.addChild(child);
    }

    /** Copies what {@code other} sets onto this node; subclasses add their own fields. */
    protected void mergeFrom(CommandNode<S> other) {
        if (other.command != null) command = other.command;
        if (other.requirement != null) requirement = other.requirement;
    }
}

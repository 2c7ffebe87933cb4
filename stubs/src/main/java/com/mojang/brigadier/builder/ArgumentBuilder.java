// Stand-in for Mojang's Brigadier (com.mojang.brigadier): fluent base for building command tree nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /** Holds the built children; children of the same name are merged on insertion. */
    private final CommandNode<S> arguments = new CommandNode<>("", null, null);
    private Command<S> command;
    private Predicate<S> requirement;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    /** Builds {@code child} now and adds it, merging into an existing child of the same name. */
    public T then(ArgumentBuilder<S, ?> child) {
        arguments.addChild(child.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() { return command; }

    /** The requirement set with {@link #requires}, or null if none was set (anyone may use the node). */
    public Predicate<S> getRequirement() { return requirement; }

    /** Adds this builder's children to a freshly built node. */
    protected <N extends CommandNode<S>> N addChildrenTo(N node) {
        for (CommandNode<S> child : arguments.getChildren()) node.addChild(child);
        return node;
    }
}

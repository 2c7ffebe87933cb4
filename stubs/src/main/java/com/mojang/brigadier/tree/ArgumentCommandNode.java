// Stand-in for Mojang's Brigadier (com.mojang.brigadier): a tree node that parses a named argument with its type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;
    private SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, SuggestionProvider<S> customSuggestions,
                               Command<S> command, Predicate<S> requirement) {
        super(name, command, requirement);
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    public T parse(StringReader reader) throws CommandSyntaxException { return type.parse(reader); }

    @Override
    protected void mergeFrom(CommandNode<S> other) {
        super.mergeFrom(other);
        // Merging a same-named argument node here takes over its custom suggestions; Brigadier's
        // own merge copies only the command and children, so the existing node keeps its
        // suggestions.
        if (other instanceof ArgumentCommandNode<S, ?> argument && argument.customSuggestions != null) {
            customSuggestions = argument.customSuggestions;
        }
    }
}

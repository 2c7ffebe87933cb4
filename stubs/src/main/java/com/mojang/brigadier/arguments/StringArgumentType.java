// Stand-in for Mojang's Brigadier (com.mojang.brigadier): string arguments, either one word or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Reads up to the next space; an empty word is rejected. */
    public static StringArgumentType word() { return new StringArgumentType(false); }

    /** Reads all remaining input, spaces included; nothing left is rejected. */
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    /** @throws IllegalArgumentException if the parsed command has no argument of that name */
    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (greedy) {
            reader.setCursor(reader.getString().length());
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
        }
        String value = reader.getString().substring(start, reader.getCursor());
        if (value.isEmpty()) {
            throw new CommandSyntaxException((greedy ? "Expected a string" : "Expected a word") + " at position " + start);
        }
        return value;
    }
}

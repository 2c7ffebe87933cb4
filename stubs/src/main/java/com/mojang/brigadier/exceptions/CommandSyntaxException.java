// Stand-in for Mojang's Brigadier (com.mojang.brigadier): thrown when input cannot be parsed into a command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}

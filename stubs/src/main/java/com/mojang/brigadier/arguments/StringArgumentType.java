/*
 * Stand-in for Brigadier's StringArgumentType: string() alone, a word or a "quoted string".
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {

    private static final StringArgumentType STRING = new StringArgumentType();

    private StringArgumentType() {
    }

    public static StringArgumentType string() {
        return STRING;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}

/*
 * Stand-in for Brigadier's CommandDispatcher: parses a command line against the registered tree,
 * literal by literal and string argument by string argument (a word, or a "quoted string"), checks
 * each node's requirement and runs the command of the node it ends on.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike Brigadier, which tries every child that could match and keeps the best parse, this takes
 * the first accepting child in registration order and never backtracks.
 */
public class CommandDispatcher<S> {

    /**
     * Quoted strings here take no backslash escapes, which Brigadier's quoted strings accept.
     */
    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"|([0-9A-Za-z_.+-]+)");

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        int cursor = 0;
        while (cursor < input.length()) {
            if (node != root && input.charAt(cursor++) != ' ')
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, cursor - 1);
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (!child.getRequirement().test(source))
                    continue;
                if (child instanceof LiteralArgumentBuilder) {
                    int end = cursor + child.getName().length();
                    if (input.startsWith(child.getName(), cursor) && (end == input.length() || input.charAt(end) == ' ')) {
                        next = child;
                        cursor = end;
                        break;
                    }
                } else {
                    Matcher matcher = STRING.matcher(input).region(cursor, input.length());
                    if (matcher.lookingAt()) {
                        arguments.put(child.getName(), matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                        next = child;
                        cursor = matcher.end();
                        break;
                    }
                }
            }
            if (next == null)
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, cursor);
            node = next;
        }
        if (node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command", input, cursor);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * The node at the end of the path of names, or null.
     */
    public ArgumentBuilder<S, ?> findNode(Collection<String> path) {
        ArgumentBuilder<S, ?> node = root;
        for (String name : path) {
            node = node.getArguments().stream().filter(child -> child.getName().equals(name)).findFirst().orElse(null);
            if (node == null)
                return null;
        }
        return node;
    }
}

/*
 * Stand-in for Minecraft's Component: plain text; a translatable one is its fallback formatted
 * with its arguments.
 */
package net.minecraft.network.chat;

import java.util.Arrays;

public interface Component {

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return literal(String.format(fallback, Arrays.stream(args).map(arg -> arg instanceof Component c ? c.getString() : arg).toArray()));
    }
}

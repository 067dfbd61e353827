/*
 * Stand-in for Minecraft's GameRules: one server's values of the registered rules.
 */
package net.minecraft.world.level.gamerules;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameRules {

    /**
     * The registered rules, in the stand-in's place of Minecraft's registry.
     */
    public static final List<GameRule<?>> RULES = new CopyOnWriteArrayList<>();

    private final Map<GameRule<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public void set(GameRule<?> rule, String value) {
        values.put(rule, rule.parser().apply(value));
    }
}

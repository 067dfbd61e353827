/*
 * Stand-in for Fabric API's GameRuleBuilder: builds a game rule with its default value and the
 * parser of its typed value, and registers it.
 */
package net.fabricmc.fabric.api.gamerule.v1;

import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

public final class GameRuleBuilder<T> {

    private final T defaultValue;
    private final Function<String, T> parser;

    private GameRuleBuilder(T defaultValue, Function<String, T> parser) {
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public static GameRuleBuilder<Boolean> forBoolean(boolean defaultValue) {
        // Any text but "true" (any case) gives false here; Minecraft's /gamerule refuses values
        // other than true or false.
        return new GameRuleBuilder<>(defaultValue, Boolean::valueOf);
    }

    public static GameRuleBuilder<Integer> forInteger(int defaultValue) {
        return new GameRuleBuilder<>(defaultValue, Integer::valueOf);
    }

    public static <E extends Enum<E>> GameRuleBuilder<E> forEnum(E defaultValue) {
        return new GameRuleBuilder<>(defaultValue, name -> Enum.valueOf(defaultValue.getDeclaringClass(), name));
    }

    public GameRule<T> buildAndRegister(Identifier id) {
        GameRule<T> rule = new GameRule<>(id, defaultValue, parser);
        GameRules.RULES.add(rule);
        return rule;
    }
}

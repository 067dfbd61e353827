/*
 * Stand-in for Minecraft's GameRule: its id, default value and the parser of a typed value.
 */
package net.minecraft.world.level.gamerules;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

public record GameRule<T>(Identifier id, T defaultValue, Function<String, T> parser) {
}

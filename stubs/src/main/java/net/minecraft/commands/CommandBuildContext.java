/*
 * Stand-in for Minecraft's CommandBuildContext: a type only; the stand-in has no registries.
 */
package net.minecraft.commands;

public interface CommandBuildContext {
}

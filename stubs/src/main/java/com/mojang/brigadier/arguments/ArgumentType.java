/*
 * Stand-in for Brigadier's ArgumentType: the stand-in dispatcher parses every argument as a string.
 */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}

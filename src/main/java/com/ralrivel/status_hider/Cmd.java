/*
 * Shorthand for a Brigadier command run with Minecraft's CommandSourceStack.
 */
package com.ralrivel.status_hider;

import com.mojang.brigadier.Command;

import net.minecraft.commands.CommandSourceStack;

public interface Cmd extends Command<CommandSourceStack> {
}

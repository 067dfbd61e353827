/*
 * Stand-in for Minecraft's Commands: builds the dispatcher with the host's gamerule and stop
 * commands and the mods' commands (CommandRegistrationCallback), and runs a command line.
 */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

public class Commands {

    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only gamerule and stop are built in, where Minecraft registers its full command set before
     * the mods add theirs through CommandRegistrationCallback.
     */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule").requires(hasPermission(LEVEL_GAMEMASTERS));
        // Every rule takes its value as a plain string, so the dispatcher does not check the
        // value's type, while Minecraft uses an argument type that fits each rule.
        for (GameRule<?> rule : GameRules.RULES)
            gamerule.then(literal(rule.id().toString()).then(argument("value", StringArgumentType.string()).executes(ctx -> {
                String value = StringArgumentType.getString(ctx, "value");
                ctx.getSource().getServer().getGameRules().set(rule, value);
                ctx.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.gamerule.set", "Gamerule %s is now set to: %s", rule.id(), value), true);
                return 1;
            })));
        dispatcher.register(gamerule);
        dispatcher.register(literal("stop").requires(hasPermission(LEVEL_OWNERS)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            ctx.getSource().getServer().halt();
            return 1;
        }));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs the line as source; a failing command tells the source why.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    public enum CommandSelection {
        DEDICATED
    }
}

/*
 * Builds the /status_hider command tree on a Brigadier dispatcher, limited to game-master
 * permission, and maps each subcommand to a handler. Each handler reads its string arguments and
 * calls into the server's IpCacheHolder objects (player IP cache, request metrics, IP whitelist
 * and limit list) or into the country range handler. Handlers report through sendSuccess,
 * broadcasting to operators when something changed and not when nothing did, and return a count or
 * status code as the command result. File reloads run on a separate thread, so the command returns
 * before that work finishes.
 */
package com.ralrivel.status_hider;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.time.LocalDateTime;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers /status_hider for game-master permission level, with subcommands to forget, clear
 * metrics, register IPs, reload, edit the whitelist and the allowed IP list, and test an IP.
 */
public class StatusCommand {

    /**
     * Names of the reload subcommands, kept parallel to RELOADERS by index. reload() also needs
     * the first four to stay in the order cache, metrics, whitelist, limit_list to match its flag
     * array, and uses each name as a translation-key suffix and as fallback text.
     */
    private static final String[] RELOADABLES = {
            "cache",
            "metrics",
            "whitelist",
            "limit_list",
            "countries",
    };

    /**
     * Handler for the RELOADABLES entry at the same index, so a new reloadable must be added to
     * both arrays at the same position.
     */
    private static final Cmd[] RELOADERS = {
            StatusCommand::reloadCache,
            StatusCommand::reloadMetrics,
            StatusCommand::reloadWhitelist,
            StatusCommand::reloadLimitList,
            StatusCommand::reloadCountries
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare 'reload' reloads everything, and the loop below attaches one literal per
        // reloadable.
        LiteralArgumentBuilder<CommandSourceStack> reload = Commands.literal("reload")
                .executes(StatusCommand::reloadAll);
        for (int i = 0; i < RELOADABLES.length; i++)
            reload.then(Commands.literal(RELOADABLES[i]).executes(RELOADERS[i]));
        // The permission check on the root node covers every subcommand. forget suggests online
        // player names, while unwhitelist and disallowIP suggest the current patterns of their own
        // list. registerIP runs the same handler with or without the optional name argument.
        dispatcher.register(
                Commands.literal("status_hider")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("forget")
                                .then(Commands.argument("profileOrIP", StringArgumentType.string())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(ctx.getSource().getOnlinePlayerNames(), b))
                                        .executes(StatusCommand::forget)
                                )
                        ).then(Commands.literal("clearMetrics")
                                .then(Commands.argument("ip", StringArgumentType.string())
                                        .executes(StatusCommand::clearMetrics)
                                )
                        ).then(Commands.literal("registerIP")
                                .then(Commands.argument("ip", StringArgumentType.string())
                                        .executes(StatusCommand::register)
                                        .then(Commands.argument("name", StringArgumentType.string())
                                                .executes(StatusCommand::register)
                                        )
                                )
                        )
                        .then(reload)
                        .then(Commands.literal("whitelist")
                                .then(Commands.argument("pattern", StringArgumentType.string())
                                        .executes(StatusCommand::whitelist)
                                )
                        ).then(Commands.literal("unwhitelist")
                                .then(Commands.argument("pattern", StringArgumentType.string())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(((IpCacheHolder)ctx.getSource().getServer()).getIpWhitelist().listPatterns(), b))
                                        .executes(StatusCommand::unWhitelist)
                                )
                        ).then(Commands.literal("allowIP")
                                .then(Commands.argument("pattern", StringArgumentType.string())
                                        .executes(StatusCommand::allowIp)
                                )
                        ).then(Commands.literal("disallowIP")
                                .then(Commands.argument("pattern", StringArgumentType.string())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(((IpCacheHolder)ctx.getSource().getServer()).getIpLimitList().listPatterns(), b))
                                        .executes(StatusCommand::disallowIp)
                                )
                        )
                        .then(Commands.literal("test")
                                .then(Commands.argument("ip", StringArgumentType.string())
                                        .executes(StatusCommand::test)
                                )
                        )
        );
    }

    private static int forget(CommandContext<CommandSourceStack> context) {
        String s = StringArgumentType.getString(context, "profileOrIP");
        PlayerIpCache cache = ((IpCacheHolder) context.getSource().getServer()).getPlayerIpCache();
        // Null when no player of that name is online; the cache then gets only the raw string to
        // match, for example as an IP.
        ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayerByName(s);
        int i = cache.forgetPlayerOrIp(s, player);
        if (i > 0)
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.forget.success", "Forgot %s entries for player or IP %s",
                    i, s), true);
        else context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.forget.fail", "No matching entry for player or IP %s",
                    s), false);
        // The number of forgotten entries is the command result, so 0 means nothing matched.
        return i;
    }

    private static int clearMetrics(CommandContext<CommandSourceStack> context) {
        // The IP is cleaned before hashing so the key matches the one
        // incrementBannedAndGet(SocketAddress) builds from a connection address.
        String s = StatusHider.cleanIp(StringArgumentType.getString(context, "ip"));
        RequestMetrics metrics = ((IpCacheHolder) context.getSource().getServer()).getRequestMetrics();
        int i = metrics.clear(s.hashCode());
        if (i > 0)
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.clear_metrics.success", "Cleared metrics for IP %s",
                    s), true);
        else context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.clear_metrics.fail", "No metrics entry for IP %s",
                    s), false);
        return i;
    }

    private static int register(CommandContext<CommandSourceStack> context) {
        String ip = StringArgumentType.getString(context, "ip");
        String s;
        // getString throws IllegalArgumentException when the optional name argument was not given.
        // That path picks a generated name from the current local time, with date and time fields
        // not zero-padded.
        try {
            s = StringArgumentType.getString(context, "name");
        } catch (IllegalArgumentException ignored) {

            LocalDateTime now = LocalDateTime.now();
            s = String.format("auto_generated_%d-%d-%d_%d-%d-%d",
                    now.getYear(), now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond());

        }
        // Copied into an effectively final variable so the message lambdas can capture it.
        String name = s;
        PlayerIpCache cache = ((IpCacheHolder) context.getSource().getServer()).getPlayerIpCache();
        int ipHash = StatusHider.cleanIp(ip).hashCode();
        int i = cache.registerVirtual(ipHash, name);
        // The result of registerVirtual is read as 2 for a new named entry, 1 for adding the IP to
        // an existing entry, and anything else as already registered. It is also returned as the
        // command result.
        if (i == 2) {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.register.new", "New virtual IP cache entry created under the name %s", name), true);
        } else if (i == 1) {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.register.add", "IP %s added to the cache entry %s", ip, name), true);
        } else {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.register.fail", "Unable to cache IP %s as it is already registered", ip), false);
        }
        return i;
    }

    @SuppressWarnings("SameParameterValue")
    private static void reload(CommandContext<CommandSourceStack> context, boolean cache, boolean metrics, boolean whitelist, boolean limitList) {
        IpCacheHolder holder = (IpCacheHolder) context.getSource().getServer();
        // Counts the selected parts; with none selected, nothing is announced or started.
        int i = (cache ? 1 : 0) + (metrics ? 1 : 0) + (whitelist ? 1 : 0) + (limitList ? 1 : 0);
        if (i == 0)
            return;

        context.getSource().sendSuccess(() -> {
            boolean[] b = {cache, metrics, whitelist, limitList};
            MutableComponent[] texts = new MutableComponent[i];
            // Fills texts with the names of the selected parts in flag order. The inner loop skips
            // unselected flags and j++ moves past the one just used; since exactly i flags are
            // true, j stays in bounds.
            for (int j = 0, k = 0; k < i; k++) {
                for (;!b[j]; j++);
                String ls = RELOADABLES[j++];
                texts[k] = Component.translatableWithFallback("status_hider.command.reload." + ls, ls);
            }
            MutableComponent t = Component.empty();
            // Joins the names starting from the last one; e.g. with texts A, B, C, k=3 gives C,
            // k=2 gives 'C, B' and k=1 gives 'C, B and A'. With a single text, the result is that
            // text alone.
            for (int k = i; k > 0; k--) {
                t = i == 1 || k == i ? texts[k-1] : k == 1
                        ? Component.translatableWithFallback("status_hider.command.reload.and", "%s and %s", t, texts[k-1])
                        : Component.translatableWithFallback("status_hider.command.reload.acc", "%s, %s", t, texts[k-1]);
            }
            return Component.translatableWithFallback("status_hider.command.reload", "Reloading Status Hider %s...", t);
        }, true);
        // The reloads run on a new thread so the command handler returns at once. That thread
        // sends the finishing message after every selected reload call has returned.
        new Thread() {

            @Override
            public void run() {
                if (cache)
                    holder.reloadPlayerIpCache();
                if (metrics)
                    holder.reloadRequestMetrics();
                if (whitelist)
                    holder.reloadIpWhitelist();
                if (limitList)
                    holder.reloadIpLimitList();
                context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.reload.finished", "Status Hider reloading done!"), true);
            }
        }.start();
    }

    private static int reloadAll(CommandContext<CommandSourceStack> context) {
        reload(context, true, true, true, true);
        // Countries are not among reload's flags, so they are reloaded here separately, and no
        // reload message mentions them.
        CountryRangeHandler.reload();
        return 0;
    }

    private static int reloadCache(CommandContext<CommandSourceStack> context) {
        reload(context, true, false, false, false);
        return 0;
    }

    private static int reloadMetrics(CommandContext<CommandSourceStack> context) {
        reload(context, false, true, false, false);
        return 0;
    }

    private static int reloadWhitelist(CommandContext<CommandSourceStack> context) {
        reload(context, false, false, true, false);
        return 0;
    }

    private static int reloadLimitList(CommandContext<CommandSourceStack> context) {
        reload(context, false, false, false, true);
        return 0;
    }

    private static int reloadCountries(CommandContext<CommandSourceStack> context) {
        CountryRangeHandler.reload();
        return 0;
    }

    private static int whitelist(CommandContext<CommandSourceStack> context) {
        String pattern = StringArgumentType.getString(context, "pattern");
        // whitelist returns true only when the pattern was newly added, which makes the command
        // result 1; a pattern already present gives 0.
        if (((IpCacheHolder) context.getSource().getServer()).getIpWhitelist().whitelist(pattern)) {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.whitelist.add.success", "Added pattern '%s' to the IP whitelist", pattern), true);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.whitelist.add.fail", "Pattern '%s' already in the IP whitelist", pattern), false);
        return 0;
    }

    private static int unWhitelist(CommandContext<CommandSourceStack> context) {
        String pattern = StringArgumentType.getString(context, "pattern");
        // unWhitelist returns true only when the pattern was present and removed; otherwise the
        // command reports failure and returns 0.
        if (((IpCacheHolder) context.getSource().getServer()).getIpWhitelist().unWhitelist(pattern)) {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.whitelist.remove.success", "Removed pattern '%s' from the IP whitelist", pattern), true);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.whitelist.remove.fail", "Pattern '%s' is not in the IP whitelist", pattern), false);
        return 0;
    }

    private static int allowIp(CommandContext<CommandSourceStack> context) {
        String pattern = StringArgumentType.getString(context, "pattern");
        // The allowed IP list uses the same add and remove calls as the whitelist, with the same 1
        // or 0 result.
        if (((IpCacheHolder) context.getSource().getServer()).getIpLimitList().whitelist(pattern)) {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.limitlist.add.success", "Added pattern '%s' to the allowed IP list", pattern), true);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.limitlist.add.fail", "Pattern '%s' already in the allowed IP list", pattern), false);
        return 0;
    }

    private static int disallowIp(CommandContext<CommandSourceStack> context) {
        String pattern = StringArgumentType.getString(context, "pattern");
        if (((IpCacheHolder) context.getSource().getServer()).getIpLimitList().unWhitelist(pattern)) {
            context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.limitlist.remove.success", "Removed pattern '%s' from the allowed IP list", pattern), true);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.translatableWithFallback("status_hider.command.limitlist.remove.fail", "Pattern '%s' is not in the allowed IP list", pattern), false);
        return 0;
    }

    private static int test(CommandContext<CommandSourceStack> context) {
        String ip = StringArgumentType.getString(context, "ip");
        String clean = StatusHider.cleanIp(ip);
        int hash = clean.hashCode();
        String cName;
        // With no permit available the country ranges are loading, so no country lookup is made
        // and the name reports the load instead.
        if (Sem.LOCK.availablePermits() == 0)
            cName = "unknown [loading ranges]";
        else {
            CountryRangeHandler.Country country = CountryRangeHandler.getInstance().getCountry(clean);
            cName = country == null ? "unknown" : country.name();
        }
        // %S prints the cleaned IP in upper case. The hash shown is the same key that clearMetrics
        // uses for this IP.
        context.getSource().sendSuccess(() -> Component.literal(String.format("[%s] (%S) > %d (from %s)"
                , ip, clean, hash, cName)), false);
        return 0;
    }

}

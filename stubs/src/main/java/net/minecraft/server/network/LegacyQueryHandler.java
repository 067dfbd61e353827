/*
 * Stand-in for Minecraft's LegacyQueryHandler: answers a legacy ping (0xFE, or 0xFE 0x01) with the
 * answer text and closes; a RuntimeException while answering means no answer.
 */
package net.minecraft.server.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Locale;

import net.minecraft.server.ServerInfo;

public class LegacyQueryHandler extends ChannelInboundHandlerAdapter {

    private final ServerInfo server;

    public LegacyQueryHandler(ServerInfo server) {
        this.server = server;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        try {
            if (buf.readUnsignedByte() == 0xFE) {
                String answer;
                if (!buf.isReadable())
                    answer = createVersion0Response(server);
                else if (buf.readUnsignedByte() == 0x01)
                    answer = createVersion1Response(server);
                else
                    return;
                ctx.writeAndFlush(answer);
            }
        } catch (RuntimeException ignored) {
        } finally {
            buf.release();
            ctx.close();
        }
    }

    private static String createVersion0Response(ServerInfo server) {
        return String.format(Locale.ROOT, "%s\u00a7%d\u00a7%d", server.getMotd(), server.getPlayerCount(), server.getMaxPlayers());
    }

    private static String createVersion1Response(ServerInfo server) {
        return String.format(Locale.ROOT, "\u00a71\u0000%d\u0000%s\u0000%s\u0000%d\u0000%d", 127, server.getServerVersion(), server.getMotd(), server.getPlayerCount(), server.getMaxPlayers());
    }
}

/*
 * Builds a dedicated server in a temporary folder and gives the tests ways to act on it: console
 * commands with their last reply, waiting for a reload, reading store files back, handshakes,
 * status pings and legacy pings from a chosen IP, and placing a player. Every IP becomes an
 * address on port 40000, which cleanIp reduces back to the bare IP.
 */
package com.ralrivel.status_hider;

import com.ralrivel.status_hider.mixin.ServerQueryNetworkHandlerAccessor;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.LegacyQueryHandler;
import net.minecraft.server.network.ServerHandshakePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

/**
 * Starts the stand-in server in a fresh folder of its own and drives it as the host would.
 */
class TestServer {

    final DedicatedServer server;
    final Path dir;

    TestServer(String... properties) {
        try {
            // The folder is created under the working directory and is unique to each instance, so
            // servers do not share store files.
            dir = Files.createTempDirectory(Path.of(""), "server");
            // Written before start, so the server reads these lines, such as "motd=Hello", as its
            // properties.
            Files.write(dir.resolve("server.properties"), List.of(properties));
            server = Main.start(dir);
            // The country ranges load on their own thread; wait for it.
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Status Hider country ranges")))
                Thread.sleep(5);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    IpCacheHolder holder() {
        return (IpCacheHolder) server;
    }

    /**
     * Runs a console command and returns the last console message, if any.
     */
    String run(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        List<String> messages = server.getConsoleMessages();
        // Messages pile up, so a command that prints nothing gets an earlier reply back.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Runs the command and waits for the reload's closing message.
     */
    void reload(String command) throws InterruptedException {
        // Only messages after this index are searched, so a done message from an earlier reload is
        // not taken for this one.
        int before = server.getConsoleMessages().size();
        run(command);
        while (!server.getConsoleMessages().subList(before, server.getConsoleMessages().size()).contains("Status Hider reloading done!"))
            Thread.sleep(5);
    }

    String file(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    static SocketAddress address(String ip) {
        return new InetSocketAddress(ip, 40000);
    }

    Connection handshake(String ip, ClientIntent intent) {
        return handshake(address(ip), intent);
    }

    Connection handshake(SocketAddress address, ClientIntent intent) {
        Connection connection = new Connection(address);
        // The packet goes straight to the server's handshake listener, so whatever it does to the
        // connection, such as disconnecting it, shows on the returned connection.
        new ServerHandshakePacketListenerImpl(server, connection).handleIntention(new ClientIntentionPacket(774, "localhost", 25565, intent));
        return connection;
    }

    /**
     * The status a status ping from ip gets, or null when it was disconnected.
     */
    ServerStatus status(String ip) {
        Connection connection = handshake(ip, ClientIntent.STATUS);
        // While the connection is still open, its listener is read through the accessor to get the
        // status it would send.
        return connection.isConnected() ? ((ServerQueryNetworkHandlerAccessor) connection.getPacketListener()).getStatus() : null;
    }

    /**
     * The answer to a legacy ping from ip, or null for none.
     */
    String legacyPing(String ip, int... bytes) {
        // Overriding remoteAddress0 makes the handler see the chosen IP instead of the embedded
        // channel's own address.
        EmbeddedChannel channel = new EmbeddedChannel(new LegacyQueryHandler(server)) {
            @Override
            protected SocketAddress remoteAddress0() {
                return address(ip);
            }
        };
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        channel.writeInbound(Unpooled.wrappedBuffer(data));
        // readOutbound returns null when the handler wrote nothing.
        return channel.readOutbound();
    }

    ServerPlayer join(String name, String ip) {
        // nameUUIDFromBytes gives the same UUID for the same name, so a second join extends the
        // same cache line.
        ServerPlayer player = new ServerPlayer(new NameAndId(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server.getPlayerList().placeNewPlayer(new Connection(address(ip)), player);
        return player;
    }
}

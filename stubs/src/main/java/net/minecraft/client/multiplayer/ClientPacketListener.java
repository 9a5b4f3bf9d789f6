// Stand-in of the host (Minecraft): the client's connection to its server; in one JVM it knows the server's
// player that stands for this client.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {

    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The server's player of this client (the sender of its payloads). */
    public ServerPlayer serverPlayer() { return serverPlayer; }
}

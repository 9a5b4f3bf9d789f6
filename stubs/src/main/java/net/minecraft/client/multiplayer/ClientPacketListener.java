// Stand-in of the host (Minecraft): the client's connection to its server; in one JVM it knows the server's
// player that stands for this client. Packets the server sends it wait until the client handles them in its tick.
package net.minecraft.client.multiplayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;

public class ClientPacketListener {

    private final ServerPlayer serverPlayer;
    private final Queue<Packet<?>> received = new ConcurrentLinkedQueue<>();

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        if (serverPlayer.connection != null) serverPlayer.connection.connection.setReceiver(received::add);
    }

    /** The server's player of this client (the sender of its payloads). */
    public ServerPlayer serverPlayer() { return serverPlayer; }

    /** Handles the packets received since the last tick: a block entity's data goes to the client's copy of it. */
    public void handlePackets(ClientLevel level) {
        for (Packet<?> p; (p = received.poll()) != null; ) {
            if (p instanceof ClientboundBlockEntityDataPacket data) {
                BlockEntity be = level.getBlockEntity(data.pos());
                if (be != null) be.onDataPacket(serverPlayer.connection.connection, new ValueInput(data.tag()));
            }
        }
    }
}

// Stand-in of the host (Minecraft): the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {

    public final ServerPlayer player;
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    /** Sends a packet to the player's client. */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        connection.send(packet);
    }

    /** Whether the player's client handles this payload (a client joined and registered a handler for it). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasClientHandler(type);
    }
}

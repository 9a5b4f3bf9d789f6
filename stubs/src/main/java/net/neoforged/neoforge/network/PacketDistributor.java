// Stand-in of the host (NeoForge): sends payloads from the server to players' clients.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {

    private PacketDistributor() {}

    /**
     * Payloads go, in order, through NetworkRegistry.toClient in this JVM, not a network.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.toClient(player, payload);
        for (CustomPacketPayload p : more) NetworkRegistry.toClient(player, p);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        for (ServerPlayer p : level.players()) NetworkRegistry.toClient(p, payload);
    }
}

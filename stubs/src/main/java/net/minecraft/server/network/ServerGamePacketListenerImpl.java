// Stand-in of the host (Minecraft): the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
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

    /**
     * The player's client moved the vehicle this player controls: the server's vehicle is put where the client has
     * it, with its rotation and whether it stands on the ground. As in the game, the server's vehicle first makes the
     * move itself, so its collision flags are its own.
     */
    public void handleMoveVehicle(Vec3 pos, float yRot, float xRot, boolean onGround) {
        Entity vehicle = player.getVehicle();
        if (vehicle == null || vehicle.getControllingPassenger() != player) return;
        vehicle.move(MoverType.PLAYER, pos.subtract(vehicle.position()));
        vehicle.setPos(pos);
        vehicle.setYRot(yRot);
        vehicle.setXRot(xRot);
        vehicle.setOnGround(onGround);
    }

    /** Whether the player's client handles this payload (a client joined and registered a handler for it). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasClientHandler(type);
    }
}

// Stand-in of the host (Minecraft): the players on the server and who is an operator.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<NameAndId> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.nameAndId().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The integrated server's owner counts as an operator (cheats on), as do the ones made operators. */
    public boolean isOp(NameAndId player) {
        return ops.contains(player) || server.isSingleplayerOwner(player);
    }

    public void op(NameAndId player) { ops.add(player); }

    /**
     * A player joins: where the world saved it, or else made at the world spawn (column 0, 0 on the ground); in the
     * level, operator where op.
     */
    public ServerPlayer placeNewPlayer(ServerLevel level, String name) {
        ServerPlayer p = new ServerPlayer(level, name);
        p.snapTo(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
        net.minecraft.nbt.CompoundTag saved = level.savedPlayer(p.getUUID());
        if (saved != null) p.load(new net.minecraft.world.level.storage.ValueInput(saved));
        p.setPermissions(isOp(p.nameAndId()) ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL);
        p.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(new net.minecraft.network.Connection(), p);
        players.add(p);
        level.addFreshEntity(p);
        return p;
    }

    public void remove(ServerPlayer player) { players.remove(player); }
}

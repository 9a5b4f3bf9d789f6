// Stand-in of the host (Minecraft): the server that runs the levels.
package net.minecraft.server;

import net.minecraft.server.players.NameAndId;

public class MinecraftServer {

    private final NameAndId owner;

    public MinecraftServer(NameAndId owner) {
        this.owner = owner;
    }

    /** On an integrated server the player who opened the world; a dedicated server has none. */
    public boolean isSingleplayerOwner(NameAndId player) {
        return owner != null && owner.equals(player);
    }
}

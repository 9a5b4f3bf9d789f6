// Stand-in of the host (Minecraft): the server inside the game, owned by the player who opened the world.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;

public class IntegratedServer extends MinecraftServer {

    public IntegratedServer(NameAndId owner, Path worldDir) {
        super(owner, worldDir);
    }
}

// Stand-in of the host (Minecraft): the server inside the game, owned by the player who opened the world.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;

public class IntegratedServer extends MinecraftServer {

    public IntegratedServer(NameAndId owner, Path worldDir) {
        super(owner, worldDir);
    }

    /** While the client shows a pause screen the world stands still (queued tasks still run; a sprint goes on). */
    @Override
    public void tickServer() {
        if (Minecraft.getInstance().isPaused() && !isSprinting()) {
            runQueuedTasks();
            return;
        }
        super.tickServer();
    }
}

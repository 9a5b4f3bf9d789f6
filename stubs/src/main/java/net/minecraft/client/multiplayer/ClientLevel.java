// Stand-in of the host (Minecraft): the level as the client sees it. With the integrated server in the same JVM it
// is a view of the server's level: the same blocks, time and weather, and the server's entities (the server's
// players stand in this view as the client's own player).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server);
        this.server = server;
    }

    /** The client's own entities (its player) and the server level's, but its players. */
    @Override
    protected List<Entity> entitySnapshot() {
        List<Entity> out = super.entitySnapshot();
        for (Entity e : server.getAllEntities()) {
            if (!(e instanceof ServerPlayer)) out.add(e);
        }
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entitySnapshot();
    }

    /** The client's tick of its own entities (the player); the server's entities tick on the server. */
    public void tickEntities() {
        for (Entity e : super.entitySnapshot()) {
            if (!e.isRemoved()) e.tick();
        }
    }
}

// Stand-in of the host (Minecraft): anything that lives in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Entity {

    private Level level;

    public Level level() {
        return level;
    }
}

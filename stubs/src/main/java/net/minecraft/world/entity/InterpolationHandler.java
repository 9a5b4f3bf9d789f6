// Stand-in of the host (Minecraft): smooths an entity's client position between updates (no-op here).
package net.minecraft.world.entity;

public class InterpolationHandler {
    protected final Entity entity;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }
}

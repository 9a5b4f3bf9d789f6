// Stand-in of the host (Minecraft): an entity with health.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}

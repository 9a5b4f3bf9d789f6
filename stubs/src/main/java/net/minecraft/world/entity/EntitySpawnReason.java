// Stand-in of the host (Minecraft): why an entity was created.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, EVENT, TRIGGERED, SPAWN_ITEM_USE, COMMAND, LOAD }

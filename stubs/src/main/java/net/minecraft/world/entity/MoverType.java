// Stand-in of the host (Minecraft): what moved an entity.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER, SHULKER_BOX }

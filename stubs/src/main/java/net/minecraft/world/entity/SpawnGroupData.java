// Stand-in of the host (Minecraft): data shared by a group spawned together.
package net.minecraft.world.entity;

public interface SpawnGroupData {}

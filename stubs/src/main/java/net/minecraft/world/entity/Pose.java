// Stand-in of the host (Minecraft): an entity's body pose.
package net.minecraft.world.entity;

public enum Pose { STANDING, CROUCHING, SWIMMING, SLEEPING, FALL_FLYING, DYING }

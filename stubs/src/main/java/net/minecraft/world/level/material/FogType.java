// Stand-in of the host (Minecraft): what the camera is inside of.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, ATMOSPHERIC, NONE }

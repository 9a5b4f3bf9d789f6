// Stand-in of the host (Minecraft): sky light or block light.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }

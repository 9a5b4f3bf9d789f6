// Stand-in of the host (Minecraft): a world type offered on world creation.
package net.minecraft.world.level.levelgen.presets;

public final class WorldPreset {
}

// Stand-in of the host (Minecraft): the world types offered on world creation.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldPresets {
    private WorldPresets() {}

    private static final ResourceKey<net.minecraft.core.Registry<WorldPreset>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/world_preset"));

    /**
     * Just two presets here; Minecraft also has amplified and large biomes.
     */
    public static final ResourceKey<WorldPreset> NORMAL = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("normal"));
    public static final ResourceKey<WorldPreset> FLAT = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("flat"));
}

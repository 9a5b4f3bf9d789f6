// Stand-in of the host (Minecraft): the registries of a running world (biomes, damage types...).
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/**
 * Filled only by put here; Minecraft's RegistryAccess is an interface instead.
 */
public class RegistryAccess implements HolderLookup.Provider {

    private final Map<ResourceKey<?>, HolderLookup.RegistryLookup<?>> lookups = new HashMap<>();

    public <T> void put(ResourceKey<? extends Registry<T>> key, HolderLookup.RegistryLookup<T> lookup) {
        lookups.put(key, lookup);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return Optional.ofNullable((HolderLookup.RegistryLookup<T>) lookups.get(registry));
    }
}

// Stand-in of the host (Minecraft): lookups of registered values by key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing " + key));
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    /** The registries a save or a packet may look values up in. */
    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            return this.<T>lookup(registry).orElseThrow(() -> new IllegalStateException("Missing registry " + registry));
        }
    }

    /** A plain lookup over holders kept by key. */
    final class Simple<T> implements RegistryLookup<T> {
        private final Map<ResourceKey<T>, Holder.Reference<T>> holders = new LinkedHashMap<>();

        public Holder.Reference<T> add(Holder.Reference<T> h) {
            holders.put(h.key(), h);
            return h;
        }

        public Iterable<Holder.Reference<T>> all() {
            return holders.values();
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
            return Optional.ofNullable(holders.get(key));
        }
    }
}

// Stand-in of the host (Minecraft): an entity's synced values; a client copy of the entity is given the server's.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {

    private static final Map<Class<?>, Integer> COUNTS = new HashMap<>();

    private final Entity entity;
    private final Object[] values;
    private final EntityDataAccessor<?>[] keys;

    private SynchedEntityData(Entity entity, Object[] values, EntityDataAccessor<?>[] keys) {
        this.entity = entity;
        this.values = values;
        this.keys = keys;
    }

    /** A new key for the class: numbered after the keys of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Ids have no upper bound here; Minecraft throws once an id passes 254.
        int id = COUNTS.getOrDefault(owner, -1);
        if (id < 0) {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer n = COUNTS.get(c);
                if (n != null) { id = n; break; }
            }
        }
        COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values[key.id()];
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        Object old = values[key.id()];
        values[key.id()] = value;
        if (old == null ? value != null : !old.equals(value)) entity.onSyncedDataUpdated(key);
    }

    /** The client copy takes the values of its server entity that differ (each change reaches the entity). */
    @SuppressWarnings("unchecked")
    public void assignValues(SynchedEntityData from) {
        // Copies straight from another instance, where Minecraft's client applies a packet's list
        // of changed values.
        for (int i = 0; i < Math.min(values.length, from.values.length); i++) {
            if (keys[i] != null && !java.util.Objects.equals(values[i], from.values[i])) {
                set((EntityDataAccessor<Object>) keys[i], from.values[i]);
            }
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values.put(key.id(), value);
            keys.put(key.id(), key);
            return this;
        }

        public SynchedEntityData build() {
            // Ids below the highest defined one that were never defined stay null here, while
            // Minecraft's build throws for them.
            int size = values.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] arr = new Object[size];
            EntityDataAccessor<?>[] ks = new EntityDataAccessor<?>[size];
            values.forEach((k, v) -> arr[k] = v);
            keys.forEach((k, v) -> ks[k] = v);
            return new SynchedEntityData(entity, arr, ks);
        }
    }
}

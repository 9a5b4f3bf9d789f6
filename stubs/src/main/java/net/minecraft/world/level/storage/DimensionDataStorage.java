// Stand-in of the host (Minecraft): a level's saved data, one instance per type.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {

    private final ServerLevel level;
    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();
    /** Encoded data read from a save, decoded when its type is first asked for. */
    private final Map<Identifier, Object> loaded = new LinkedHashMap<>();

    public DimensionDataStorage(ServerLevel level) {
        this.level = level;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData d = cache.get(type.id());
        if (d == null) {
            Object data = loaded.remove(type.id());
            d = data != null ? type.codec(level).decode(data) : type.create(level);
            cache.put(type.id(), d);
            types.put(type.id(), type);
        }
        return (T) d;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData d = cache.get(type.id());
        if (d == null && loaded.containsKey(type.id())) return computeIfAbsent(type);
        return (T) d;
    }

    /** Stand-in: hands each kept data's encoded form to the writer (used when the level saves). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveAll(BiConsumer<Identifier, Object> writer) {
        // Data read from the save but not asked for this session is kept as it was.
        for (Map.Entry<Identifier, Object> e : loaded.entrySet()) writer.accept(e.getKey(), e.getValue());
        for (Map.Entry<Identifier, SavedData> e : cache.entrySet()) {
            SavedDataType t = types.get(e.getKey());
            if (t == null) continue;
            writer.accept(e.getKey(), t.codec(level).encode(e.getValue()));
            e.getValue().setDirty(false);
        }
    }

    /** Stand-in: encoded data read back from a save. */
    public void putLoaded(Identifier id, Object data) {
        loaded.put(id, data);
    }
}

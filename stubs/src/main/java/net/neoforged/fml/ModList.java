// Stand-in of the host (FML): the loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {

    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public java.util.Set<String> ids() { return mods.keySet(); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    /** The launcher adds each mod it loads (a new game in the same JVM starts from an empty list). */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public void clear() { mods.clear(); }
}

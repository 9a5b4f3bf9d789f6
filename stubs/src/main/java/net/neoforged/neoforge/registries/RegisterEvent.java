// Stand-in of the host (NeoForge): posted on the mod bus once per registry, for the mods to fill it.
package net.neoforged.neoforge.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {

    /**
     * The order the launcher posts the events in: blocks before entity types before items (item
     * factories call block and entity get()), block entity types after blocks, tabs last.
     */
    public static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(
            Registries.BLOCK, Registries.SOUND_EVENT, Registries.ENTITY_TYPE, Registries.ITEM,
            Registries.BLOCK_ENTITY_TYPE, NeoForgeRegistries.ATTACHMENT_TYPES.key(), Registries.CREATIVE_MODE_TAB);

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** What the launcher does: posts one event per registry of ORDER on the mod bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void postAll(IEventBus modBus) {
        for (ResourceKey<? extends Registry<?>> key : ORDER) {
            modBus.post(new RegisterEvent(key, BuiltInRegistries.get((ResourceKey) key)));
        }
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }
}

package com.miredor.disasters.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.TornadoDeflectorBlock;
import com.miredor.disasters.testing.TestGame;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;

/** The mod's registers as the loader fills them: every entry under its id, named, listed in the tab. */
class DDRegistrationTest {

    static {
        TestGame.get();
    }

    private static <T> void allUnderTheirIds(DeferredRegister<T> register, Registry<?> registry, int expected) {
        List<DeferredHolder<T, ? extends T>> entries = register.getEntries();
        assertEquals(expected, entries.size(), register.getRegistryKey().location().toString());
        for (DeferredHolder<T, ? extends T> h : entries) {
            assertSame(h.get(), registry.getValue(h.getId()), h.getId().toString());
        }
    }

    @Test
    void everyBlockItemEntityAndSoundIsRegisteredUnderItsId() {
        allUnderTheirIds(DDBlocks.BLOCKS, BuiltInRegistries.BLOCK, 35);
        allUnderTheirIds(DDBlocks.ITEMS, BuiltInRegistries.ITEM, 66);
        allUnderTheirIds(DDBlocks.BLOCK_ENTITIES, BuiltInRegistries.BLOCK_ENTITY_TYPE, 3);
        allUnderTheirIds(DDBlocks.TABS, BuiltInRegistries.CREATIVE_MODE_TAB, 1);
        allUnderTheirIds(DDEntities.ENTITIES, BuiltInRegistries.ENTITY_TYPE, 13);
        allUnderTheirIds(DDRegistries.ENTITIES, BuiltInRegistries.ENTITY_TYPE, 1);
        allUnderTheirIds(DDSounds.SOUNDS, BuiltInRegistries.SOUND_EVENT, 85);
        for (InstrumentType t : InstrumentType.values()) {
            assertEquals("dynamic_disasters:" + t.id(), BuiltInRegistries.BLOCK.getKey(DDBlocks.block(t)).toString());
            Item item = DDBlocks.INSTRUMENT_ITEMS.get(t).get();
            assertSame(DDBlocks.block(t), ((BlockItem) item).getBlock());
            assertSame(item, DDBlocks.block(t).asItem());
        }
    }

    @Test
    void everyItemReadsItsNameFromTheLanguageFile() {
        for (DeferredHolder<Item, ? extends Item> h : DDBlocks.ITEMS.getEntries()) {
            ItemStack stack = new ItemStack(h.get());
            assertNotEquals(h.get().getDescriptionId(), stack.getHoverName().getString(), h.getId().toString());
        }
        // Block items take the block's key.
        assertEquals("block.dynamic_disasters.anemometer",
                DDBlocks.INSTRUMENT_ITEMS.get(InstrumentType.ANEMOMETER).get().getDescriptionId());
        assertEquals("Stormward Aegis", new ItemStack(DDBlocks.STORMWARD_AEGIS_ITEM.get()).getHoverName().getString());
        assertEquals("Dynamic Disasters", DDBlocks.TAB.get().getDisplayName().getString());
    }

    @Test
    void theTabListsTheCreativeControllerOnlyToOperators() {
        Item controller = DDBlocks.INSTRUMENT_ITEMS.get(InstrumentType.CREATIVE_CONTROLLER).get();
        List<ItemStack> all = DDBlocks.TAB.get().getDisplayItems(true);
        List<ItemStack> players = DDBlocks.TAB.get().getDisplayItems(false);
        assertEquals(all.size() - 1, players.size());
        assertTrue(all.stream().anyMatch(s -> s.is(controller)));
        assertFalse(players.stream().anyMatch(s -> s.is(controller)));
        assertTrue(all.get(0).is(DDBlocks.STORM_HANDBOOK.get()));
        assertEquals(Rarity.EPIC, controller.getRarity());
        assertSame(DDBlocks.INSTRUMENT_ITEMS.get(InstrumentType.DOPPLER_RADAR).get(), DDBlocks.TAB.get().getIconItem().getItem());
    }

    @Test
    void shelterBlocksAndDeflectorGlow() {
        assertTrue(DDBlocks.isShelterBlock(DDBlocks.TORNADO_DEFLECTOR.get()));
        assertTrue(DDBlocks.isShelterBlock(DDBlocks.REINFORCED_GLASS.get()));
        assertFalse(DDBlocks.isShelterBlock(DDBlocks.STORM_DRAIN.get()));
        BlockState deflector = DDBlocks.TORNADO_DEFLECTOR.get().defaultBlockState();
        BlockState aegis = DDBlocks.STORMWARD_AEGIS.get().defaultBlockState();
        assertEquals(0, deflector.getLightEmission());
        assertEquals(10, deflector.setValue(TornadoDeflectorBlock.ENGAGED, true).getLightEmission());
        assertEquals(13, aegis.setValue(TornadoDeflectorBlock.ENGAGED, true).getLightEmission());
        assertFalse(DDBlocks.TORNADO_DEFLECTOR.get().isApex());
        assertTrue(DDBlocks.STORMWARD_AEGIS.get().isApex());
    }
}

/*
 * Checks the creative tab's contents and which blocks count as shelter, using the mod's registries
 * as the loader fills them. The static block calls TestGame.get() when the class loads, before any
 * test runs, so the registries are already populated.
 */
package com.miredor.disasters.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.testing.TestGame;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import org.junit.jupiter.api.Test;

/** The mod's registers as the loader fills them: the creative tab's list and the blocks that count as shelter. */
class DDRegistrationTest {

    static {
        TestGame.get();
    }

    @Test
    void theTabListsTheCreativeControllerOnlyToOperators() {
        Item controller = DDBlocks.INSTRUMENT_ITEMS.get(InstrumentType.CREATIVE_CONTROLLER).get();
        // true lists the items shown to operators, and false the items shown to other players.
        List<ItemStack> all = DDBlocks.TAB.get().getDisplayItems(true);
        List<ItemStack> players = DDBlocks.TAB.get().getDisplayItems(false);
        // Players see exactly one item fewer, and the assertions below show the controller is that
        // item.
        assertEquals(all.size() - 1, players.size());
        assertTrue(all.stream().anyMatch(s -> s.is(controller)));
        assertFalse(players.stream().anyMatch(s -> s.is(controller)));
        // The storm handbook comes first in the operators' list.
        assertTrue(all.get(0).is(DDBlocks.STORM_HANDBOOK.get()));
        assertEquals(Rarity.EPIC, controller.getRarity());
        // The tab's icon is the Doppler radar's item.
        assertSame(DDBlocks.INSTRUMENT_ITEMS.get(InstrumentType.DOPPLER_RADAR).get(), DDBlocks.TAB.get().getIconItem().getItem());
    }

    @Test
    void theDeflectorsCountAsShelterButTheStormDrainDoesNot() {
        assertTrue(DDBlocks.isShelterBlock(DDBlocks.TORNADO_DEFLECTOR.get()));
        assertTrue(DDBlocks.isShelterBlock(DDBlocks.REINFORCED_GLASS.get()));
        assertFalse(DDBlocks.isShelterBlock(DDBlocks.STORM_DRAIN.get()));
    }
}

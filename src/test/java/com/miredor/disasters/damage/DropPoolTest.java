package com.miredor.disasters.damage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Broken blocks' drops gather per cell in the pool and spawn through the level a few at a time. */
class DropPoolTest {

    private final ServerLevel level = TestGame.get().level();

    private List<ItemEntity> items(int x, int z) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(x - 40, -64, z - 40, x + 40, 320, z + 40));
    }

    @AfterEach
    void clear() {
        for (ItemEntity e : items(3008, 3008)) e.discard();
        for (ItemEntity e : items(3200, 3000)) e.discard();
    }

    @Test
    void dropsOfACellMergeIntoStacksAndPartialOnesWaitToFill() {
        BlockPos at = new BlockPos(3008, 70, 3008);
        // 100 broken dirt blocks in one 16x16 cell: one full stack and 36 waiting.
        for (int i = 0; i < 100; i++) DropPool.add(level, at.offset(i % 10, 0, i / 10), Blocks.DIRT.defaultBlockState());
        DropPool.flush(level);
        List<ItemEntity> now = items(3008, 3008);
        assertEquals(1, now.size());
        assertEquals(64, now.get(0).getItem().getCount());
        // The partial stack spawns once it has waited long enough.
        TestGame.get().tick(101);
        DropPool.flush(level);
        assertEquals(List.of(64, 36), items(3008, 3008).stream().map(e -> e.getItem().getCount()).sorted((a, b) -> b - a).toList());
    }

    @Test
    void atMostTwentyFourStacksSpawnPerTick() {
        BlockPos at = new BlockPos(3200, 70, 3000);
        for (int i = 0; i < 30; i++) DropPool.add(level, at, new ItemStack(Items.PAPER, 64));
        DropPool.flush(level);
        assertEquals(24, items(3200, 3000).size());
        DropPool.flush(level);
        assertEquals(30, items(3200, 3000).size());
    }
}

package com.miredor.disasters.damage;

import com.miredor.disasters.block.InstrumentBlock;
import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.registry.DDBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.common.Tags;

/**
 * How much wind a block can withstand before being broken. The base threshold
 * comes from the block's class (tags and known blocks), falling back to its
 * hardness for anything unknown; the effective threshold is then adjusted by
 * how well the block is attached to its neighbours and by the configured scale.
 */
public final class WindResistance {
    /** Unbreakable by any wind (bedrock, barriers, shelter blocks). */
    public static final double NEVER = 9999.0;

    private WindResistance() {}

    /** Open-ground threshold from the block's own class: air, source fluids,
     *  unbreakable and shelter blocks never break; soft blocks break early,
     *  stone and metal late, and unknown blocks follow their hardness. */
    public static double base(BlockState s) {
        Block b = s.getBlock();
        // Only source fluid counts as unbreakable here; a flowing fluid block falls through to the
        // classes below.
        if (s.isAir() || (b instanceof LiquidBlock && s.getFluidState().isSource())) {
            return NEVER;
        }
        // Negative default hardness marks unbreakable blocks. The same value drives the final
        // fallback, 30 + 26.4 * sqrt(hardness): hardness 1.5 gives about 62.3, and anything above
        // about 8.07 reaches the 105 cap.
        float hardness = s.getBlock().defaultDestroyTime();
        if (hardness < 0f || b == Blocks.BEDROCK || b == Blocks.BARRIER || b == Blocks.OBSIDIAN
            || b == Blocks.CRYING_OBSIDIAN || b == Blocks.REINFORCED_DEEPSLATE
            || b == Blocks.END_PORTAL_FRAME || b == Blocks.NETHERITE_BLOCK
            || DDBlocks.isShelterBlock(b)
            || (b instanceof InstrumentBlock tp
                && tp.type() == InstrumentType.TORNADO_PROBE)) {
            return NEVER;
        }
        // Soft classes by tags.
        if (s.is(BlockTags.LEAVES)) return 26.0;
        if (s.is(BlockTags.CROPS) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)
            || b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN
            || b == Blocks.LARGE_FERN || b == Blocks.DEAD_BUSH || b == Blocks.SNOW
            || s.is(BlockTags.WOOL_CARPETS) || b == Blocks.SUGAR_CANE
            || b == Blocks.VINE || b == Blocks.CACTUS) {
            return 24.0;
        }
        if (s.is(BlockTags.IMPERMEABLE) || b == Blocks.GLASS_PANE
            || s.is(Tags.Blocks.GLASS_PANES) || s.is(Tags.Blocks.GLASS_BLOCKS)) {
            return 31.0;
        }
        if (b == Blocks.TORCH || b == Blocks.WALL_TORCH || b == Blocks.LANTERN
            || b == Blocks.FLOWER_POT || s.is(BlockTags.FLOWER_POTS) || b == Blocks.LADDER
            || b == Blocks.SCAFFOLDING || s.is(BlockTags.BUTTONS) || b == Blocks.LEVER) {
            return 33.0;
        }
        if (s.is(BlockTags.WOOL) || b == Blocks.HAY_BLOCK || s.is(BlockTags.WOODEN_FENCES)
            || s.is(BlockTags.FENCE_GATES) || b == Blocks.BAMBOO || b == Blocks.MELON
            || b == Blocks.PUMPKIN) {
            return 40.0;
        }
        // Wooden stairs, slabs and the like also carry the generic STAIRS and SLABS tags, so this
        // check must stay ahead of the 72.0 class to keep them at 46.
        if (s.is(BlockTags.PLANKS) || s.is(BlockTags.WOODEN_STAIRS) || s.is(BlockTags.WOODEN_SLABS)
            || s.is(BlockTags.WOODEN_DOORS) || s.is(BlockTags.WOODEN_TRAPDOORS)
            || s.is(BlockTags.WOODEN_PRESSURE_PLATES)) {
            return 46.0;
        }
        if (s.is(BlockTags.LOGS)) return 56.0;
        // Surface substrate.
        if (b == Blocks.GRASS_BLOCK || b == Blocks.MYCELIUM || b == Blocks.PODZOL
            || b == Blocks.FARMLAND || b == Blocks.DIRT_PATH) {
            return 62.0;
        }
        if (s.is(BlockTags.SAND) || b == Blocks.GRAVEL || b == Blocks.DIRT
            || b == Blocks.COARSE_DIRT || b == Blocks.ROOTED_DIRT || b == Blocks.MUD
            || b == Blocks.CLAY || b == Blocks.SNOW_BLOCK || b == Blocks.POWDER_SNOW
            || b == Blocks.MOSS_BLOCK) {
            return 78.0;
        }
        // Solid rock by tags and families.
        if (s.is(BlockTags.TERRACOTTA) || b == Blocks.BRICKS || b == Blocks.COBBLESTONE
            || b == Blocks.MOSSY_COBBLESTONE || s.is(BlockTags.STAIRS) || s.is(BlockTags.SLABS)
            || s.is(BlockTags.WALLS)) {
            return 72.0;
        }
        // Stone brick stairs and slabs never reach this class, because the STAIRS and SLABS tags
        // above already return 72 for them.
        if (s.is(Tags.Blocks.CONCRETES) || b == Blocks.STONE_BRICKS
            || b == Blocks.DEEPSLATE_BRICKS || b == Blocks.POLISHED_DEEPSLATE
            || b == Blocks.QUARTZ_BLOCK || b == Blocks.PRISMARINE_BRICKS) {
            return 84.0;
        }
        if (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Tags.Blocks.ORES)) {
            return 98.0;
        }
        // Checked after every named class, so a metal-coloured block that matched earlier keeps
        // that earlier value.
        if (s.getMapColor(null, BlockPos.ZERO) == MapColor.METAL || b == Blocks.IRON_BARS
            || b == Blocks.ANVIL) {
            return 110.0;
        }
        // Unknown solid (modded blocks included): hardness-inferred, clamped
        // to 30..105.
        return Math.max(30.0, Math.min(105.0, 30.0 + 12.0 * Math.sqrt(Math.max(0f, hardness)) * 2.2));
    }

    /** Threshold for a specific position: base, scaled by how many neighbours
     *  present a sturdy face, lowered when the upwind side or the block below
     *  is open, then multiplied by the configured resistance scale. */
    public static double effective(ServerLevel level, BlockPos pos, BlockState s,
                                   double windDirX, double windDirZ) {
        double base = base(s);
        // Returning before the neighbour scan keeps unbreakable blocks at NEVER whatever the
        // shelter or the configured scale.
        if (base >= NEVER) return NEVER;
        int shelter = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            probe.setWithOffset(pos, d);
            BlockState ns = level.getBlockState(probe);
            // The neighbour's face pointing back at pos must be sturdy, so shelter ends between 0
            // and 6.
            if (ns.isFaceSturdy(level, probe, d.getOpposite())) shelter++;
        }
        // Ranges from 0.82 with no sturdy neighbours to 1.24 with all six; three sturdy neighbours
        // give 1.03.
        double mult = 0.82 + 0.07 * shelter;
        // Exposed to the wind: nothing on the upwind side.
        probe.set(pos.getX() - (int) Math.signum(Math.round(windDirX)), pos.getY(),
            pos.getZ() - (int) Math.signum(Math.round(windDirZ)));
        // Rounding makes components under 0.5 in magnitude count as zero: a wind of (0.7, 0.7)
        // probes the diagonal neighbour, (0.9, 0.3) only the X neighbour. Subtracting steps to the
        // side the wind comes from.
        if (level.getBlockState(probe).isAir()) mult *= 0.90;
        // Unsupported from below.
        if (level.getBlockState(pos.below()).isAir()) mult *= 0.85;
        // The lowest multiplier before scaling is 0.82 * 0.90 * 0.85, about 0.63, so a plank at 46
        // then breaks from about 28.9 times the scale.
        return base * mult * DDConfig.SERVER.blockResistanceScale.get();
    }

    /** Whether this surface substrate can be scoured by wind. */
    public static boolean scourable(BlockState s) {
        // Narrower than the substrate classes in base: clay and powder snow get 78.0 there but are
        // not scourable.
        Block b = s.getBlock();
        return b == Blocks.GRASS_BLOCK || b == Blocks.DIRT || b == Blocks.COARSE_DIRT
            || b == Blocks.PODZOL || b == Blocks.MYCELIUM || b == Blocks.FARMLAND
            || b == Blocks.DIRT_PATH || b == Blocks.ROOTED_DIRT || s.is(BlockTags.SAND)
            || b == Blocks.GRAVEL || b == Blocks.MUD || b == Blocks.SNOW_BLOCK
            || b == Blocks.MOSS_BLOCK;
    }
}

// Stand-in of the host (Minecraft): the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public String toString() {
            return "empty";
        }
    };
    public static final FlowingFluid WATER = new FlowingFluid("water", () -> Blocks.WATER);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("flowing_water", () -> Blocks.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", () -> Blocks.LAVA);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("flowing_lava", () -> Blocks.LAVA);

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
        WATER.tags().add(FluidTags.WATER);
        FLOWING_WATER.tags().add(FluidTags.WATER);
        LAVA.tags().add(FluidTags.LAVA);
        FLOWING_LAVA.tags().add(FluidTags.LAVA);
    }
}

// Stand-in of the host (Minecraft): a fluid with sources and flowing levels.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {

    private final String name;
    private final java.util.function.Supplier<Block> block;
    private FlowingFluid flowing;
    private FlowingFluid source;
    private final FluidState[] states = new FluidState[18];

    FlowingFluid(String name, java.util.function.Supplier<Block> block) {
        this.name = name;
        this.block = block;
    }

    static void pair(FlowingFluid source, FlowingFluid flowing) {
        source.source = source;
        source.flowing = flowing;
        flowing.source = source;
        flowing.flowing = flowing;
    }

    public FlowingFluid getSource() {
        return source;
    }

    public FlowingFluid getFlowing() {
        return flowing;
    }

    public FluidState getSource(boolean falling) {
        int i = falling ? 17 : 16;
        if (source.states[i] == null) source.states[i] = new FluidState(source, 8, true, falling);
        return source.states[i];
    }

    public FluidState getFlowing(int amount, boolean falling) {
        // Amounts outside 1 to 8 are clamped here; Minecraft throws instead, since its level
        // property allows only 1 to 8.
        int a = Math.max(1, Math.min(8, amount));
        int i = (a - 1) + (falling ? 8 : 0);
        if (flowing.states[i] == null) flowing.states[i] = new FluidState(flowing, a, false, falling);
        return flowing.states[i];
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == source || other == flowing;
    }

    /** The block that holds this fluid state. */
    BlockState legacyBlock(FluidState s) {
        int level = s.isSource() ? 0 : s.isFalling() ? 8 : 8 - s.getAmount();
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }

    @Override
    public String toString() {
        return name;
    }
}

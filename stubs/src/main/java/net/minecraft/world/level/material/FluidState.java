// Stand-in of the host (Minecraft): the fluid in a block space (kind, amount 0..8, source or flowing).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {

    private final Fluid type;
    private final int amount;
    private final boolean source;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean source, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.source = source;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return source;
    }

    public boolean isFalling() {
        return falling;
    }

    public int getAmount() {
        return amount;
    }

    public float getOwnHeight() {
        return amount / 9.0f;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        // A null level gives the own height here, whereas Minecraft reads the block above without
        // such a check.
        if (!isEmpty() && level != null && level.getFluidState(pos.above()).getType().isSame(type)) return 1.0f;
        return getOwnHeight();
    }

    public boolean is(Fluid f) {
        return type == f;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.tags().contains(tag);
    }

    public Holder<Fluid> holder() {
        return type.builtInRegistryHolder();
    }

    public BlockState createLegacyBlock() {
        return type instanceof FlowingFluid f ? f.legacyBlock(this) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return type + "{amount=" + amount + (source ? ",source" : "") + (falling ? ",falling" : "") + "}";
    }
}

// Stand-in of the host (Minecraft): a block falling under gravity; it lands as a block where it can.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class FallingBlockEntity extends Entity {

    private BlockState blockState = Blocks.SAND.defaultBlockState();
    private int time;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block out of the world at pos and lets it fall from there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityTypes.FALLING_BLOCK, level);
        e.blockState = state;
        e.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return blockState; }

    public void setHurtsEntities(float perBlock, int max) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = perBlock;
        this.fallDamageMax = max;
    }

    /** On landing, where set to hurt entities: the living ones in its box take the damage per block fallen (capped). */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        int blocks = (int) Math.ceil(fallDistance - 1.0);
        if (!hurtEntities || blocks <= 0 || !(level() instanceof ServerLevel level)) return false;
        float damage = Math.min((float) Math.floor(blocks * fallDamagePerDistance), fallDamageMax);
        for (Entity e : level.getEntities(this, getBoundingBox(), Entity::isAlive)) {
            if (e instanceof net.minecraft.world.entity.LivingEntity) e.hurtServer(level, damageSources().fallingBlock(this), damage);
        }
        return false;
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        super.tick();
        time++;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (!(level() instanceof ServerLevel level)) return;
        if (onGround()) {
            BlockPos p = blockPosition();
            if (level.getBlockState(p).canBeReplaced()) level.setBlock(p, blockState, Block.UPDATE_ALL);
            // Where the landing spot cannot be replaced the block is simply lost here, whereas the
            // game drops it as an item.
            discard();
        } else if (time > 600 || getY() < level.getMinY()) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        blockState = input.read("BlockState", BlockState.CODEC).orElse(blockState);
        time = input.getIntOr("Time", 0);
    }

    /**
     * Only the block and the fall time are saved, so the settings from setHurtsEntities are lost
     * on reload, unlike in the game, which saves them too.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("BlockState", BlockState.CODEC, blockState);
        output.putInt("Time", time);
    }
}

// Stand-in of the host (Minecraft): a lightning bolt; unless visual only, it lights a fire and strikes the entities beside it once.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LightningBolt extends Entity {

    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public boolean isVisualOnly() {
        return visualOnly;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Entities are struck once here, on the second tick. The game's bolt strikes each one on
        // every tick it lives, and may flash again before it goes.
        if (tickCount == 1 && !visualOnly) {
            // It lights a fire where it strikes, where fire can burn.
            net.minecraft.core.BlockPos at = blockPosition();
            // This places one fire without checking the fire-tick game rule or the difficulty,
            // both of which the game's bolt checks.
            net.minecraft.world.level.block.state.BlockState fire = net.minecraft.world.level.block.BaseFireBlock.getState(level, at);
            if (level.getBlockState(at).isAir() && fire.canSurvive(level, at)) level.setBlockAndUpdate(at, fire);
            for (Entity e : level.getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive)) {
                e.thunderHit(level, this);
            }
        }
        if (--life < 0) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}

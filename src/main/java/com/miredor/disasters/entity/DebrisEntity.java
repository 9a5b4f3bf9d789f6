/*
 * Simulates a loose block flying through the world as a server-side entity. spawn prepares the
 * block state, position, velocity and lifetime, and the add and remove hooks keep the shared LIVE
 * count that canSpawnMore compares with the configured cap. Each server tick pulls the velocity
 * toward the local wind, adds gravity, clamps and moves it, bounces on collisions and damages
 * living entities touched. Once the debris rests, outlives maxAge or falls below the world, land
 * either places it, drops it as an item or just removes it, depending on the configured mode. The
 * block state is synced to clients and saved together with age and maxAge.
 */
package com.miredor.disasters.entity;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.DropPool;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.damage.Shelter;
import com.miredor.disasters.registry.DDRegistries;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Flying debris: a block turned loose by a storm. It flies with the wind,
 * hurts living entities it strikes, and on landing settles as a block or
 * drops as an item, depending on the configured debris mode.
 */
public class DebrisEntity extends Entity {

    /**
     * Synced block state carried by the debris; it starts as oak planks until spawn or loading
     * sets it.
     */
    private static final EntityDataAccessor<BlockState> STATE =
            SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.BLOCK_STATE);
    /**
     * Number of server-side debris currently in a level; static, so it is shared by every level.
     */
    public static final AtomicInteger LIVE = new AtomicInteger();

    private int age;
    /**
     * Default lifetime in ticks, replaced by the configured value in spawn and by the saved value
     * on load.
     */
    private int maxAge = 400;
    /**
     * Makes each entity add to LIVE at most once and subtract only what it added, so client copies
     * never touch the count.
     */
    private boolean counted;
    public float spinX;
    public float spinZ;
    public float spinSpeed;
    /** Multiplier on the damage this debris deals to entities it hits. */
    public float impact = 1F;

    public DebrisEntity(EntityType<? extends DebrisEntity> type, Level level) {
        super(type, level);
        // Gives a random spin rate between 4 and 18.
        this.spinSpeed = 4F + random.nextFloat() * 14F;
    }

    /**
     * For example, with a cap of 200 and 200 live debris this returns false.
     */
    public static boolean canSpawnMore() {
        return LIVE.get() < DDConfig.SERVER.maxPhysicalDebris.get();
    }

    public static DebrisEntity spawn(
            ServerLevel level, BlockPos from, BlockState state, Vec3 velocity
    ) {
        DebrisEntity e = new DebrisEntity(DDRegistries.DEBRIS.get(), level);
        // Airborne debris never carries water: a settled waterlogged block
        // would become a water source
        BlockState clean = state.hasProperty(BlockStateProperties.WATERLOGGED)
                ? state.setValue(BlockStateProperties.WATERLOGGED, false) : state;
        e.setBlockState(clean);
        // Centred on the block in X and Z but kept at the block's bottom face in Y.
        e.setPos(from.getX() + 0.5, from.getY(), from.getZ() + 0.5);
        e.setDeltaMovement(velocity);
        e.maxAge = DDConfig.SERVER.debrisLifetimeTicks.get();
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() {
        return entityData.get(STATE);
    }

    public void setBlockState(BlockState state) {
        entityData.set(STATE, state);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, Blocks.OAK_PLANKS.defaultBlockState());
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide() && !counted) {
            counted = true;
            LIVE.incrementAndGet();
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) {
            counted = false;
            LIVE.decrementAndGet();
        }
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Debris cannot be damaged
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.045;
    }

    @Override
    public void tick() {
        super.tick();
        // Spin grows with the current speed on both sides; the Z axis turns at 70% of the X rate.
        this.spinX += this.spinSpeed * (float) getDeltaMovement().length();
        this.spinZ += this.spinSpeed * 0.7F * (float) getDeltaMovement().length();

        // Everything below runs on the server only; clients just advance the spin.
        if (!(level() instanceof ServerLevel level)) return;
        age++;

        Vec3 v = getDeltaMovement();
        // Above 12 m/s of local wind, the debris is dragged toward the wind;
        // blocks with a lower destroy time follow it faster
        WeatherManager m = WeatherManager.get(level);
        if (m.enabled()) {
            double ground = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING,
                    getBlockX(), getBlockZ()
            );
            Fields.Wind w = Fields.wind(m, getX(), getY() + 0.5, getZ(), ground, new Fields.Wind());
            double speed = w.speed();
            if (speed > 12) {
                // Softer blocks get more drag: destroy time is capped at 3, so 0 gives 0.055, 1.5
                // gives 0.045 and 3 or more gives 0.035.
                double drag = 0.035 + 0.02 * (1 - Math.min(1, getBlockState()
                        .getBlock().defaultDestroyTime() / 3.0));
                // The wind is scaled by 0.05, and each tick the velocity closes the drag fraction
                // of its gap to that wind vector.
                Vec3 wind = new Vec3(w.u, w.w, w.v).scale(0.05);
                v = v.add(wind.subtract(v).scale(drag));
            }
        }
        // Gravity, plus clamped velocity
        v = v.add(0, -getGravity(), 0);
        // Caps horizontal speed at 2.2 blocks per tick each way and vertical speed between -2.5
        // and 1.3.
        v = new Vec3(clampAbs(v.x, 2.2), Math.max(-2.5, Math.min(1.3, v.y)), clampAbs(v.z, 2.2));
        setDeltaMovement(v);
        move(MoverType.SELF, v);

        if (horizontalCollision) {
            // A wall hit reverses horizontal motion at 30% and keeps 80% of the vertical.
            setDeltaMovement(getDeltaMovement().multiply(-0.3, 0.8, -0.3));
        }
        if (onGround()) {
            // On the ground, horizontal speed keeps 60% and vertical motion reverses at 30%,
            // giving a small bounce.
            setDeltaMovement(getDeltaMovement().multiply(0.6, -0.3, 0.6));
        }

        // Damage uses the velocity from before the collision response.
        hitEntities(level, v);
        // Resting means a horizontal speed below about 0.063 blocks per tick; the age check keeps
        // debris that spawns on the ground from landing at once.
        boolean resting = onGround() && getDeltaMovement().horizontalDistanceSqr() < 0.004 && age > 20;
        if (resting || age > maxAge || getY() < level.getMinY()) {
            land(level);
        }
    }

    private static double clampAbs(double v, double max) {
        return Math.max(-max, Math.min(max, v));
    }

    private void hitEntities(ServerLevel level, Vec3 v) {
        double speed = v.length();
        // Slower debris, under 0.45 blocks per tick, hurts no one.
        if (speed < 0.45) return;
        List<Entity> hits = level.getEntities(
                this, getBoundingBox().inflate(0.2),
                e -> e instanceof LivingEntity le && le.isAlive() && !le.isSpectator()
        );
        for (Entity e : hits) {
            if (Shelter.exposure(level, e) < 0.03F) continue; // the shelter worked
            float hardness = Math.max(0.3F, Math.min(3.0F, getBlockState().getBlock().defaultDestroyTime()));
            // Example: speed 1.0, hardness 2, config factor 1 and impact 1 give 7.0 damage; speed
            // 0.45 with hardness 0.3 gives about 0.47, which is under 0.5 and deals nothing.
            float dmg = (float) (speed * 3.5 * hardness * DDConfig.SERVER.debrisImpactDamage.get() * impact);
            if (dmg > 0.5F) {
                e.hurtServer(
                        level,
                        level.damageSources().source(DDRegistries.FLYING_DEBRIS, this),
                        dmg
                );
                e.push(v.x * 0.4, 0.1, v.z * 0.4);
                // Each hit halves the stored velocity, but the damage for later targets in this
                // loop still uses the original speed.
                setDeltaMovement(getDeltaMovement().scale(0.5));
            }
        }
    }

    private void land(ServerLevel level) {
        BlockState state = getBlockState();
        switch (DDConfig.SERVER.debrisMode.get()) {
            case SETTLE -> {
                BlockPos p = blockPosition();
                BlockState there = level.getBlockState(p);
                // Checks run in order, so setBlock is only attempted once the spot is replaceable,
                // dry, unprotected and able to support the block; a failed setBlock also drops.
                if (!there.canBeReplaced()
                        || !there.getFluidState().isEmpty()
                        || Protection.areaProtected(level, p)
                        || !state.canSurvive(level, p)
                        || !level.setBlock(p, state, Block.UPDATE_ALL)) {
                    // Settling only where the block can legitimately be placed;
                    // everywhere else it drops as an item instead
                    drop(level, state);
                }
            }
            case DROPS -> drop(level, state);
            // Any other mode leaves neither block nor item.
            default -> {
            }
        }
        // Removal runs onRemovedFromLevel, which lowers LIVE.
        discard();
    }

    private void drop(ServerLevel level, BlockState state) {
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        // A block with no item form gives an empty stack, and nothing is dropped.
        if (!stack.isEmpty()) {
            DropPool.add(level, blockPosition(), stack);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("BlockState", BlockState.CODEC, getBlockState());
        output.putInt("Age", age);
        output.putInt("MaxAge", maxAge);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing values fall back to oak planks, age 0 and a 400 tick lifetime; counted is not
        // saved, so a loaded entity is counted again when added.
        setBlockState(input.read("BlockState", BlockState.CODEC)
                .orElse(Blocks.OAK_PLANKS.defaultBlockState()));
        age = input.getIntOr("Age", 0);
        maxAge = input.getIntOr("MaxAge", 400);
    }
}

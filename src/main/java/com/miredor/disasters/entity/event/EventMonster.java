package com.miredor.disasters.entity.event;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.event.EventMob;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Base for all Dynamic Disasters event-spawned monsters. Event mobs share a
 * common life cycle:
 * <ul>
 *   <li>they carry a synced animation state (melee swing, special move),</li>
 *   <li>they scale stats with the configurable {@code eventMobDifficulty},</li>
 *   <li>and when their event ends, unnamed non-persistent instances despawn
 *       <b>visibly</b>: they enter a leaving state (particles)
 *       for {@link #leaveDuration} ticks and are only then discarded, so nothing
 *       ever simply pops out of existence.</li>
 * </ul>
 */
public abstract class EventMonster extends Monster implements EventMob {

    /** Animation states shared across event mobs — each mob maps these to its own visuals. */
    public static final int ANIM_IDLE = 0;
    /** Committed melee swing. */
    public static final int ANIM_ATTACK = 1;
    /** A telegraphed special (howl, charge, slam). */
    public static final int ANIM_SPECIAL = 2;
    /** Crouched or winded state, e.g. a pounce wind-up. */
    public static final int ANIM_TIRED = 3;

    /**
     * Synced so clients can drive animations from anim().
     */
    private static final EntityDataAccessor<Integer> ANIM =
            SynchedEntityData.defineId(EventMonster.class, EntityDataSerializers.INT);
    /**
     * Synced so clients see leaving(). It is also saved as DDLeaving.
     */
    private static final EntityDataAccessor<Boolean> LEAVING =
            SynchedEntityData.defineId(EventMonster.class, EntityDataSerializers.BOOLEAN);

    private static final Identifier DIFFICULTY = DynamicDisasters.id("event_difficulty");

    protected int animTicks;
    /**
     * Counts up while leaving and is not saved, so a reloaded leaving mob waits the full duration
     * again.
     */
    protected int leaveTicks;

    protected EventMonster(final EntityType<? extends Monster> type, final Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ANIM, ANIM_IDLE);
        builder.define(LEAVING, false);
    }

    /** Current animation state, readable client-side for {@code AnimationState}s. */
    public int anim() {
        return this.entityData.get(ANIM);
    }

    /** Start {@code anim} for {@code ticks} ticks; reverts to idle afterwards. */
    public void setAnim(final int anim, final int ticks) {
        this.entityData.set(ANIM, anim);
        this.animTicks = ticks;
    }

    public boolean leaving() {
        return this.entityData.get(LEAVING);
    }

    // ---- Despawn life cycle --------------------------------------------

    @Override
    public void onEventEnd() {
        // named or persistent mobs stay; anonymous event spawns leave visibly
        if (this.hasCustomName() || this.isPersistenceRequired()) return;
        this.entityData.set(LEAVING, true);
        // Resetting here means a repeated call restarts the full leave duration.
        this.leaveTicks = 0;
    }

    /** Ticks the leaving particles last before the mob is discarded. Override per mob. */
    protected int leaveDuration() {
        return 60;
    }

    /** Particle used while leaving — defaults to large smoke. */
    protected ParticleOptions leaveParticle() {
        return ParticleTypes.LARGE_SMOKE;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Timers and discarding run only on the server. Clients just read the synced data.
        if (!(this.level() instanceof ServerLevel server)) return;

        // Only a positive count ever resets to idle. A count of 0 leaves the state set until the
        // next setAnim.
        if (this.animTicks > 0 && --this.animTicks == 0) {
            this.entityData.set(ANIM, ANIM_IDLE);
        }

        if (this.leaving()) {
            this.leaveTicks++;
            // A burst of 6 particles every 4th tick gives 15 bursts over the default 60 ticks.
            if (this.leaveTicks % 4 == 0) {
                server.sendParticles(this.leaveParticle(),
                        this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(),
                        6, this.getBbWidth() * 0.4D, this.getBbHeight() * 0.4D, this.getBbWidth() * 0.4D, 0.01D);
            }
            if (this.leaveTicks >= this.leaveDuration()) {
                this.discard();
            }
        }
    }

    // ---- Difficulty scaling --------------------------------------------

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(final ServerLevelAccessor level,
                                                  final DifficultyInstance difficulty,
                                                  final EntitySpawnReason reason,
                                                  @Nullable final SpawnGroupData groupData) {
        double mult = DDConfig.SERVER.eventMobDifficulty.get();
        // No modifier is added when the multiplier is within 0.001 of 1.
        if (Math.abs(mult - 1.0D) > 0.001D) {
            this.scale(Attributes.MAX_HEALTH, mult);
            this.scale(Attributes.ATTACK_DAMAGE, mult);
            // Health was filled at the unscaled maximum, so it is refilled to the new one. A
            // multiplier of 1.5 turns 22 max health into 33.
            this.setHealth(this.getMaxHealth());
        }
        return super.finalizeSpawn(level, difficulty, reason, groupData);
    }

    private void scale(final Holder<Attribute> attr, final double mult) {
        AttributeInstance inst = this.getAttribute(attr);
        if (inst == null) return;
        // ADD_MULTIPLIED_TOTAL with mult − 1 multiplies the final value by mult, so 0.5 halves it.
        // The fixed id with addOrReplace keeps repeated calls from stacking.
        inst.addOrReplacePermanentModifier(new AttributeModifier(DIFFICULTY, mult - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // ---- Persistence ----------------------------------------------------

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("DDLeaving", this.leaving());
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key reads as not leaving.
        this.entityData.set(LEAVING, input.getBooleanOr("DDLeaving", false));
    }

    @Override
    public void checkDespawn() {
        // A leaving mob with no player within 64 blocks is removed at once, since no one can see
        // its particles.
        if (this.leaving() && !this.hasCustomName() && this.level().getNearestPlayer(this, 64.0D) == null) {
            this.discard();
            return;
        }
        super.checkDespawn();
    }

    @Override
    public boolean removeWhenFarAway(final double distSqr) {
        // Unnamed ones may despawn by distance even outside an event. A custom name keeps them.
        return !this.hasCustomName();
    }
}

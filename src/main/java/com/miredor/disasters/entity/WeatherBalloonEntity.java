package com.miredor.disasters.entity;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The radiosonde balloon released from an instrument's launcher. It climbs
 * from the launch height to a burst height, reporting sounding levels to the
 * launcher on the way, then bursts (or pops early) and the sonde falls back
 * to the ground.
 */
public class WeatherBalloonEntity extends Entity {

    /**
     * Phase values as stored in the synced PHASE byte.
     */
    public static final int RISING = 0;
    public static final int FALLING = 1;
    private static final EntityDataAccessor<Byte> PHASE =
            SynchedEntityData.defineId(WeatherBalloonEntity.class, EntityDataSerializers.BYTE);
    /**
     * Launch height and burst height, synced so the client can scale the
     * balloon's swell with its climb.
     */
    private static final EntityDataAccessor<Float> LAUNCH_Y =
            SynchedEntityData.defineId(WeatherBalloonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BURST_Y =
            SynchedEntityData.defineId(WeatherBalloonEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDimensions TRAIN = EntityDimensions.fixed(1.4F, 9.0F);
    private static final EntityDimensions SONDE = EntityDimensions.fixed(0.6F, 0.9F);

    /** Balloon geometry in block units. */
    public static final double NECK = 5.525;
    public static final double DIAMETER = 2.2;
    public static final double SWELL = 0.55;
    public static final double TALL = 1.3125;

    /** Free-drift wind scale and horizontal speed cap (blocks per tick). */
    private static final double DRIFT = 0.2;
    private static final double MAX_DRIFT = 0.065;
    private static final double CHUTE_FALL = 0.3;
    private static final int MAX_FALL_TICKS = 1800;
    private static final int MAX_RISE_TICKS = 3600;

    /**
     * One scratch object shared by every balloon and overwritten by each windHere call; read its
     * fields before the next call.
     */
    private static final Fields.Wind WIND = new Fields.Wind();

    private BlockPos launcher = BlockPos.ZERO;
    private long launchId;
    /** Target climb rate in blocks per tick. */
    private double climb = 0.2;
    private int levelsSent;
    private int phaseAge;
    /**
     * Set once the launcher has been told the sounding ended, so this balloon sends endSounding at
     * most once.
     */
    private boolean reported;
    /** Cached ground height under the balloon, refreshed once a second. */
    private double ground;
    private int groundTimer;

    /** Client-side pendulum state of the hanging rig. */
    public float swayX;
    public float swayZ;
    public float swayXo;
    public float swayZo;
    private float swayVX;
    private float swayVZ;
    private double lastVX;
    private double lastVZ;
    /** Random per-entity phase for the idle sway. */
    public final float spinOffset = random.nextFloat() * 360F;

    public WeatherBalloonEntity(EntityType<? extends WeatherBalloonEntity> type, Level level) {
        super(type, level);
    }

    /** Spawns a balloon for the launcher's current sounding. */
    public static WeatherBalloonEntity launch(ServerLevel level, InstrumentBlockEntity be) {
        WeatherBalloonEntity e = new WeatherBalloonEntity(DDEntities.WEATHER_BALLOON.get(), level);
        BlockPos p = be.getBlockPos();
        double y = p.getY() + 1.0;
        // The burst height is at least 48 above the build limit and 120 above the launch. With max
        // Y 319 and a launch at 65, it is 367.
        double burst = Math.max(level.getMaxY() + 48.0, y + 120.0);
        e.launcher = p.immutable();
        e.launchId = be.lastLaunch;
        // With that example, (367 - 65) / 1600 ≈ 0.189 blocks per tick, then a random ±5% is
        // applied.
        e.climb = Mth.clamp((burst - y) / 1600.0, 0.175, 0.25) * (0.95 + 0.1 * level.getRandom().nextDouble());
        e.setPos(p.getX() + 0.5, y, p.getZ() + 0.5);
        e.entityData.set(LAUNCH_Y, (float) y);
        e.entityData.set(BURST_Y, (float) burst);
        // Levels are numbered 1..12. Level n is sent once the climb fraction reaches n/12.
        e.levelsSent = 1;
        level.addFreshEntity(e);
        be.balloonEntityId = e.getId();
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PHASE, (byte) RISING);
        builder.define(LAUNCH_Y, 0F);
        builder.define(BURST_Y, 400F);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    /**
     * Climb fraction in 0..1 from the launch height to the burst height,
     * interpolated between {@link #yo} and {@link #getY()}.
     */
    public float climbFraction(float partialTicks) {
        float from = entityData.get(LAUNCH_Y);
        float to = entityData.get(BURST_Y);
        double y = Mth.lerp(partialTicks, yo, getY());
        // The max(1, ...) keeps the divisor positive if the burst height is not above the launch
        // height.
        return (float) Mth.clamp((y - from) / Math.max(1.0F, to - from), 0.0, 1.0);
    }

    /** The balloon's diameter for the current climb fraction, in block units. */
    public double diameter(float partialTicks) {
        return DIAMETER * (1.0 + SWELL * climbFraction(partialTicks));
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return LinearInterpolationHandler.create(this, 3);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The null check covers calls made before the synced data exists. A falling balloon uses
        // the small sonde box; otherwise the tall train box is used.
        return entityData != null && phase() == FALLING ? SONDE : TRAIN;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients resize when the phase syncs.
        if (PHASE.equals(accessor)) refreshDimensions();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** Any hit pops a rising balloon or brings a falling sonde down at once. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        if (phase() == RISING) pop(level, 1);
        else land(level);
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // Balloons are never saved. Unloading removes them, and onRemovedFromLevel then ends the
        // sounding with loss 4.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        double max = 720.0 * getViewScale();
        return distance < max * max;
    }

    // -- server tick ------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            clientSway();
            return;
        }
        phaseAge++;
        if (phase() == RISING) rise(level);
        else fall(level);
    }

    private Fields.Wind windHere(ServerLevel level, WeatherManager m, double height) {
        // The timer starts at 0, so the first call always samples the ground.
        if (--groundTimer <= 0) {
            ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, getBlockX(), getBlockZ());
            groundTimer = 20;
        }
        // The ground is capped at the balloon's own height, so a balloon below the heightmap top
        // is not placed underground.
        return Fields.wind(m, getX(), getY() + height, getZ(), Math.min(ground, getY()), WIND);
    }

    private void rise(ServerLevel level) {
        WeatherManager m = WeatherManager.get(level);
        Vec3 v = getDeltaMovement();
        double tx = 0;
        double tz = 0;
        double tw = 0;
        double relax = 0.06;

        if (m.enabled()) {
            Fields.Wind w = windHere(level, m, NECK);
            double hs = w.horizontal();
            boolean vortex = w.source == 2 || hs > 30;
            if (vortex) {
                // Caught by strong wind: follow it closely, vertical included,
                // and risk being torn apart in the most violent winds
                tx = w.u * 0.04;
                tz = w.v * 0.04;
                tw = w.w * 0.03;
                relax = 0.22;
                // Above 52 horizontal, each tick has an 8% chance of tearing the balloon (loss 3).
                if (hs > 52 && random.nextFloat() < 0.08F) {
                    pop(level, 3);
                    return;
                }
            } else {
                // Free drift: scaled-down horizontal wind
                tx = w.u * 0.05 * DRIFT;
                tz = w.v * 0.05 * DRIFT;
            }
        }
        double vx = v.x + (tx - v.x) * relax;
        double vz = v.z + (tz - v.z) * relax;
        double vy = v.y + (climb + tw - v.y) * 0.15;
        double hs = Math.sqrt(vx * vx + vz * vz);
        // Only the vortex case (relax 0.22) gets the 2.0 cap.
        double cap = relax > 0.1 ? 2.0 : MAX_DRIFT;
        if (hs > cap) {
            vx *= cap / hs;
            vz *= cap / hs;
        }
        vy = Mth.clamp(vy, -0.6, 1.2);
        setDeltaMovement(vx, vy, vz);
        // setPos ignores collisions while rising; snagged decides afterwards whether the balloon
        // hit something.
        setPos(getX() + vx, getY() + vy, getZ() + vz);

        if (snagged(level)) {
            pop(level, 2);
            return;
        }

        // Report each newly reached sounding level (12 in all); the launcher is
        // looked up every 10 ticks or whenever a level is due
        float f = climbFraction(1.0F);
        // The small epsilon lets exact fractions such as 0.5 reach their level despite float
        // rounding.
        int reached = Math.min(12, (int) java.lang.Math.floor(f * 12.0F + 1.0E-6));
        // Besides due levels, the launcher is looked up every 10 ticks so that height and drift
        // stay current.
        boolean toll = phaseAge % 10 == 0 | levelsSent <= reached;
        InstrumentBlockEntity be = toll ? launcherEntity(level) : null;
        while (levelsSent <= reached) {
            // The counter advances even without a launcher, so missed levels are never resent.
            if (be != null) be.receiveSoundingLevel(levelsSent);
            levelsSent++;
        }
        if (be != null) {
            be.balloonKm = f * 12F;
            be.balloonDriftX = (float) (getX() - launcher.getX() - 0.5);
            be.balloonDriftZ = (float) (getZ() - launcher.getZ() - 0.5);
        }
        if (f >= 1F) {
            burst(level);
        } else if (phaseAge > MAX_RISE_TICKS) {
            // Loss codes passed here: 1 hit, 2 snagged, 3 torn by wind, 4 timed out or removed.
            pop(level, 4);
        }
    }

    /**
     * Whether the payload, the balloon's top or four points around its widest
     * part are inside a solid block.
     */
    private boolean snagged(ServerLevel level) {
        double d = diameter(1.0F);
        double r = d * 0.45;
        double centre = NECK + d * TALL * 0.52;
        double top = NECK + d * TALL * 0.95;
        return solid(level, getX(), getY() + 0.3, getZ())
                || solid(level, getX(), getY() + top, getZ())
                || solid(level, getX() + r, getY() + centre, getZ())
                || solid(level, getX() - r, getY() + centre, getZ())
                || solid(level, getX(), getY() + centre, getZ() + r)
                || solid(level, getX(), getY() + centre, getZ() - r);
    }

    private static boolean solid(ServerLevel level, double x, double y, double z) {
        BlockPos p = BlockPos.containing(x, y, z);
        // Points outside the build height or in unloaded chunks count as clear, so the check never
        // loads chunks.
        if (y < level.getMinY() || y > level.getMaxY() || !level.isLoaded(p)) return false;
        BlockState s = level.getBlockState(p);
        return !s.isAir() && !s.getCollisionShape(level, p).isEmpty();
    }

    private void fall(ServerLevel level) {
        WeatherManager m = WeatherManager.get(level);
        Vec3 v = getDeltaMovement();
        double tx = 0;
        double tz = 0;
        if (m.enabled()) {
            Fields.Wind w = windHere(level, m, 2.0);
            boolean vortex = w.source == 2;
            double k = vortex ? 0.04 : DRIFT * 0.05;
            tx = w.u * k;
            tz = w.v * k;
            double ts = Math.sqrt(tx * tx + tz * tz);
            if (!vortex && ts > MAX_DRIFT) {
                tx *= MAX_DRIFT / ts;
                tz *= MAX_DRIFT / ts;
            }
        }
        // The sonde eases toward a descent of 0.3 blocks per tick, slowly for the first 15 ticks
        // and faster after.
        double vy = v.y + (-CHUTE_FALL - v.y) * (phaseAge < 15 ? 0.04 : 0.12);
        Vec3 nv = new Vec3(v.x + (tx - v.x) * 0.05, vy, v.z + (tz - v.z) * 0.05);
        setDeltaMovement(nv);
        move(MoverType.SELF, nv);
        if (onGround() || horizontalCollision || isInWater() || isInLava()
                || phaseAge > MAX_FALL_TICKS || getY() < level.getMinY()) {
            land(level);
        }
    }

    private void burst(ServerLevel level) {
        // Reached the burst height: report any remaining levels, end the
        // sounding, then fall
        InstrumentBlockEntity be = launcherEntity(level);
        if (be != null) {
            while (levelsSent < 13) be.receiveSoundingLevel(levelsSent++);
            be.balloonKm = 12F;
            be.endSounding(0);
        }
        reported = true;
        popEffects(level, 1.0F);
        startFalling();
    }

    private void pop(ServerLevel level, int loss) {
        if (!reported) {
            InstrumentBlockEntity be = launcherEntity(level);
            if (be != null) be.endSounding(loss);
            reported = true;
        }
        // A balloon torn apart by the wind pops at a lower pitch
        popEffects(level, loss == 3 ? 0.8F : 1.1F);
        startFalling();
    }

    private void startFalling() {
        entityData.set(PHASE, (byte) FALLING);
        refreshDimensions();
        phaseAge = 0;
        // Vertical motion stops and horizontal motion halves, so the fall starts from rest
        // vertically.
        setDeltaMovement(getDeltaMovement().x * 0.5, 0, getDeltaMovement().z * 0.5);
    }

    /**
     * Burst particles and sound at the balloon's centre; the particles are
     * forced so they show from far away.
     */
    private void popEffects(ServerLevel level, float pitch) {
        double d = diameter(1.0F);
        double cy = getY() + NECK + d * TALL * 0.5;
        float r = (float) (d * 0.35);
        level.sendParticles(ParticleTypes.POOF, true, true, getX(), cy, getZ(), 34, r, r, r, 0.09);
        level.sendParticles(ParticleTypes.CLOUD, true, true, getX(), cy, getZ(), 14, r, r, r, 0.05);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.PAPER),
                true, true, getX(), cy, getZ(), 26, r, r, r, 0.25);
        level.sendParticles(ParticleTypes.ITEM_SNOWBALL,
                true, true, getX(), cy, getZ(), 30, r, r, r, 0.2);
        level.playSound(null, getX(), cy, getZ(),
                DDSounds.BALLOON_POP.get(), SoundSource.NEUTRAL, 20F, pitch * (0.92F + random.nextFloat() * 0.16F));
    }

    private void land(ServerLevel level) {
        level.sendParticles(ParticleTypes.POOF,
                getX(), getY() + 0.3, getZ(), 10, 0.25, 0.15, 0.25, 0.02);
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 0.8F, 1.1F);
        discard();
    }

    /** The launcher that may still hear about this balloon — or null if it does not. */
    private InstrumentBlockEntity launcherEntity(ServerLevel level) {
        if (!level.isLoaded(launcher)
                || !(level.getBlockEntity(launcher) instanceof InstrumentBlockEntity be)) {
            return null;
        }
        // Only the launch that spawned this balloon, and only while its sounding state is 1, hears
        // from it. A relaunched launcher ignores older balloons.
        return be.type() == InstrumentType.BALLOON_LAUNCHER
                && be.lastLaunch == launchId && be.soundingState == 1
                ? be : null;
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Nothing happens on the client or once the end has already been reported.
        if (reported || !(level() instanceof ServerLevel level)) return;
        // Removed before the sounding was reported: the launcher must hear it ended
        reported = true;
        InstrumentBlockEntity be = launcherEntity(level);
        if (be != null) be.endSounding(4);
    }

    // -- client -----------------------------------------------------------------------

    /**
     * Client pendulum of the hanging rig, driven by the horizontal acceleration
     * sampled from the entity's own movement, plus a small idle wobble.
     */
    private void clientSway() {
        double vx = getX() - xo;
        double vz = getZ() - zo;
        double ax = vx - lastVX;
        double az = vz - lastVZ;
        lastVX = vx;
        lastVZ = vz;
        // The first ticks only prime lastVX and lastVZ, which avoids a false acceleration spike.
        if (tickCount < 3) return;
        swayXo = swayX;
        swayZo = swayZ;
        // Pendulum length: the rig below the rising balloon, or the short line
        // of the falling sonde
        double len = phase() == RISING ? NECK - 0.9 : 1.5;
        // Stiffness is about 0.0054 on the 4.625-block rising rig and about 0.0167 on the
        // 1.5-block sonde line.
        float k = (float) (0.025 / len);
        float idle = 0.0012F * Mth.sin(tickCount * 0.05F + spinOffset)
                + 0.0008F * Mth.sin(tickCount * 0.083F + spinOffset * 0.5F);
        swayVZ += -k * swayZ - 0.04F * swayVZ - (float) (ax / len) * 0.9F + idle;
        swayVX += -k * swayX - 0.04F * swayVX - (float) (az / len) * 0.9F + idle * 0.7F;
        // Sway is clamped to ±0.9 on each axis.
        swayX = Mth.clamp(swayX + swayVX, -0.9F, 0.9F);
        swayZ = Mth.clamp(swayZ + swayVZ, -0.9F, 0.9F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putLong("LaunchId", launchId);
        output.putInt("Phase", phase());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        launchId = input.getLongOr("LaunchId", 0L);
        entityData.set(PHASE, (byte) input.getIntOr("Phase", RISING));
    }
}

package com.miredor.disasters.entity;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDItems;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherAccess;
import com.miredor.disasters.sim.WeatherView;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

import org.jspecify.annotations.Nullable;

/**
 * A hot air balloon. Burner heat gives lift, the vent lets heat out, the wind carries it
 * sideways, and weather (hail, strong wind, lightning, tornadoes) can damage, ignite or tear
 * the envelope. A torn envelope falls and crashes on touchdown.
 */
public class HotAirBalloonEntity extends Entity {

	// ===== synced data =====

	private static final EntityDataAccessor<Integer> HEAT =
			SynchedEntityData.defineId(HotAirBalloonEntity.class, EntityDataSerializers.INT); // heat 0..1, in thousandths
	private static final EntityDataAccessor<Float> FUEL =
			SynchedEntityData.defineId(HotAirBalloonEntity.class, EntityDataSerializers.FLOAT); // burner seconds left, 0..MAX_FUEL
	private static final EntityDataAccessor<Float> HEALTH =
			SynchedEntityData.defineId(HotAirBalloonEntity.class, EntityDataSerializers.FLOAT); // envelope health, 0..100
	private static final EntityDataAccessor<Byte> FLAGS =
			SynchedEntityData.defineId(HotAirBalloonEntity.class, EntityDataSerializers.BYTE);

	public static final int F_BURNER = 1;  // burner lit
	public static final int F_VENT   = 2;  // vent open
	public static final int F_FIRE   = 4;  // envelope on fire
	public static final int F_TORN   = 8;  // envelope torn; falling, no controls
	public static final int F_THROWN = 16; // torn by tornado or wind, riders thrown out

	// ===== model constants =====

	/** Basket hitbox. */
	public static final EntityDimensions BASKET = EntityDimensions.fixed(1.6f, 1.2f);
	/** Height of the envelope mouth above the entity origin, blocks. */
	public static final double MOUTH_Y = 3.9;
	/** Envelope height, blocks. */
	public static final double ENVELOPE_HEIGHT = 9.0;
	/** Envelope radius, blocks. */
	public static final double ENVELOPE_RADIUS = 3.5;

	public static final float MAX_HEALTH = 100f;
	public static final float MAX_FUEL = 900f;          // 15 min of burner
	public static final float COAL_SECONDS = 90f;       // per coal or charcoal
	public static final float BLAZE_ROD_SECONDS = 180f; // 3 min
	public static final float COAL_BLOCK_SECONDS = 810f;// 13.5 min

	/** Heat (0..1) at which the balloon neither rises nor falls. */
	public static final double NEUTRAL = 0.55;
	/** Horizontal steering speed per unit of steer input. */
	public static final double STEER = 1.5;
	/** Horizontal wind speed above which the envelope starts to tear. */
	public static final double TEAR_WIND = 40;

	private static final double PULL = 0.6;         // share of tornado wind speed pulling toward the funnel
	private static final double WIND_GRIP = 0.85;   // share of the ambient wind the balloon follows
	private static final double MAX_CLIMB = 0.16999999999999998; // fastest climb, blocks/tick
	private static final double MAX_SINK = 0.16;        // fastest sink, blocks/tick
	private static final int TORN_COLLAPSE_TICKS = 70; // client collapse animation of a torn envelope

	/** Client steering input (x, z); null means no steering. */
	public static volatile Supplier<double[]> steerSource = () -> null;

	// ===== persistent state =====

	private static final Set<HotAirBalloonEntity> LIVE =
			Collections.newSetFromMap(new WeakHashMap<>());

	/** Balloons present on the client; weak, self-pruning. */
	public static Set<HotAirBalloonEntity> live() {
		return LIVE;
	}

	/** Wind sampled at the envelope. */
	public final Fields.Wind wind = new Fields.Wind();
	/** Horizontal distance to the nearest tornado, blocks (<0 = none). */
	public double tornadoDistance = -1;
	/** Wind speed of the nearest tornado at the envelope. */
	public double tornadoWind;
	/** Core radius of the nearest tornado at envelope height. */
	public double tornadoCore;

	/** Distance to the nearest storm edge, blocks; <0 = none in range. */
	public double stormDistance = -1;
	/** 0..1, smoothed roughness of the wind. */
	public double turbulence;
	private final Fields.Wind scratch = new Fields.Wind();

	/** Cached ground Y, refreshed every few ticks. */
	private double ground;
	private int groundTimer;

	private double pullX, pullZ;
	/** Builds up in tearing wind; the envelope tears at 10. */
	private int tearTimer;
	private int tornTicks;
	/** Why the envelope tore: 1 = tornado, 3 = wind. */
	private int lastTearReason;

	private float heatServer = 0.30f;
	private float fuelServer;
	private int burnTicks;

	private int dismountHint; // anti-spam for "land first"
	/** Last vertical speed, blocks/tick, used to size the crash damage. */
	private double lastVy;
	/** Position at the server's previous tick, and the movement since: the pilot's client moves it between ticks. */
	private Vec3 serverSeen, serverMoved = Vec3.ZERO;

	// test overrides for burner and vent; null = pilot input
	public Boolean testBurner, testVent;
	private boolean allowDismount; // crash / tear release bypass the land-first check
	private boolean broken;        // removed without crashing: no crash drop

	// sway — client-only pendulum
	public float swayX, swayZ, swayXo, swayZo;
	private float swayVX, swayVZ;
	private double lastVX, lastVZ;

	// animation — transient, recomputed client-side
	public float flame, flameO;
	public float collapse, collapseO; // 0..1 collapse of a torn envelope
	public int tornClientAge;         // client count of ticks since torn
	private float heatSmooth;
	public float heatSmoothO;
	public float climbRate;      // blocks/s, client
	/**
	 * Random per instance so balloons do not sway and wobble in step.
	 */
	public final float phase = random.nextFloat() * 360f;

	public HotAirBalloonEntity(EntityType<? extends HotAirBalloonEntity> type, Level level) {
		super(type, level);
		this.blocksBuilding = true;
		this.setNoGravity(true); // vertical motion is handled in fly()
	}

	// ===== data =====

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		b.define(HEAT, 300);
		b.define(FUEL, 0f);
		b.define(HEALTH, MAX_HEALTH);
		b.define(FLAGS, (byte) 0);
	}

	public float heat() {
		// The server keeps full precision; clients see the rounded synced value.
		return this.level().isClientSide() ? this.entityData.get(HEAT) / 1000f : this.heatServer;
	}

	public void setHeat(float h) {
		this.heatServer = Mth.clamp(h, 0, 1);
		// Synced as an integer in thousandths: heat 0.5537 becomes 554 and reads back on the
		// client as 0.554.
		this.entityData.set(HEAT, Math.round(this.heatServer * 1000f));
	}

	/** Heat for animation — smoothed so the stripe and envelope glide. */
	public float heatSmoothed(float partial) {
		return Mth.lerp(partial, this.heatSmoothO, this.heatSmooth);
	}

	public float fuel() {
		return this.level().isClientSide() ? this.entityData.get(FUEL) : this.fuelServer;
	}

	public void setFuel(float seconds) {
		this.fuelServer = Mth.clamp(seconds, 0, MAX_FUEL);
		// Sync only on changes of 0.1 s or more, or at empty/full
		if (Math.abs(this.fuelServer - this.entityData.get(FUEL)) >= 0.1f || this.fuelServer == 0 || this.fuelServer == MAX_FUEL) {
			// While burning, the synced fuel lags the server value by less than 0.1 s; empty and
			// full are always written so clients see the exact limits.
			this.entityData.set(FUEL, this.fuelServer);
		}
	}

	public float health() {
		return this.entityData.get(HEALTH);
	}

	public boolean flag(int bit) {
		return (this.entityData.get(FLAGS) & bit) != 0;
	}

	private void setFlag(int bit, boolean on) {
		int f = this.entityData.get(FLAGS);
		int nf = on ? f | bit : f & ~bit;
		if (nf != f) {
			this.entityData.set(FLAGS, (byte) nf);
		}
	}

	public boolean isTorn() {
		return flag(F_TORN);
	}

	/** Why the envelope tore (see field doc). */
	public int tearReason() {
		return this.lastTearReason;
	}

	/** Whether the burner uses fuel; off until the server config is loaded. */
	public boolean needsFuel() {
		return com.miredor.disasters.config.DDConfig.SERVER_SPEC.isLoaded()
				&& com.miredor.disasters.config.DDConfig.SERVER.hotAirBalloonNeedsFuel.get();
	}

	/** Whether the burner may light. */
	public boolean canFire() {
		return !isTorn() && !flag(F_FIRE) && (!needsFuel() || fuel() > 0f);
	}

	/** Blocks above the cached ground height — derived, never synced. */
	public double heightAboveGround() {
		return this.getY() - this.ground;
	}

	// ===== refueling =====

	/** Add burner seconds, capped at MAX_FUEL; returns what was actually added. */
	public float addFuel(float seconds) {
		float before = fuel();
		setFuel(before + seconds);
		// Returns the clamped difference: 850 s plus a 90 s coal adds 50.
		return fuel() - before;
	}

	@Override
	protected InterpolationHandler createInterpolationHandler() {
		return LinearInterpolationHandler.create(this, 3);
	}

	// ===== seat & exit =====

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return BASKET;
	}

	@Override public boolean isPickable() { return !isRemoved(); }
	@Override public boolean isPushable() { return false; }
	@Override public boolean canBeCollidedWith(@Nullable Entity other) { return true; }
	@Override protected Entity.MovementEmission getMovementEmission() { return Entity.MovementEmission.NONE; }

	@Override public boolean shouldRenderAtSqrDistance(double d) {
		// The envelope is visible from much farther than the basket
		double r = 480;
		r *= this.getViewScale();
		// Compares squared distances: 480 blocks times the view scale.
		return d < r * r;
	}

	@Override public boolean shouldRiderSit() { return false; }

	@Override protected boolean canAddPassenger(Entity p) { return getPassengers().size() < 2 && !isTorn(); }

	@Override
	public @Nullable LivingEntity getControllingPassenger() {
		Entity p = getFirstPassenger();
		return p instanceof Player pl ? pl : super.getControllingPassenger();
	}

	/** Two riders stand side by side at ±0.36; a lone rider stands in the middle. */
	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
		// The offset is rotated by the basket's yaw so riders turn with it.
		float side = getPassengers().size() > 1 ? (getPassengers().indexOf(passenger) == 0 ? 0.36f : -0.36f) : 0f;
		return new Vec3(side, 0.75, 0).yRot(-getYRot() * Mth.DEG_TO_RAD);
	}

	/** Look for a clear spot on rings around the basket, starting at the rider's yaw;
	 *  falls back to the default dismount location. */
	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
		// Eight directions 45 degrees apart from the rider's yaw, trying 1.5 then 2 blocks out;
		// the first spot that fits any dismount pose wins.
		for (int i = 0; i < 8; i++) {
			double a = (i * 45.0 + rider.getYRot()) * Mth.DEG_TO_RAD;
			for (double r : new double[]{1.5, 2.0}) {
				Vec3 c = new Vec3(this.getX() + Math.cos(a) * r, this.getY() + 0.05, this.getZ() + Math.sin(a) * r);
				for (Pose pose : rider.getDismountPoses()) {
					if (DismountHelper.canDismountTo(this.level(), c, rider, pose)) {
						rider.setPose(pose);
						return c;
					}
				}
			}
		}
		return super.getDismountLocationForPassenger(rider);
	}

	/** The balloon takes no fall damage. */
	@Override
	protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
		this.resetFallDistance();
	}

	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		// Only client instances are tracked, and the set holds them weakly.
		if (level().isClientSide()) LIVE.add(this);
	}

	@Override
	public void onRemovedFromLevel() {
		super.onRemovedFromLevel();
		if (level().isClientSide()) LIVE.remove(this);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> acc) {
		// Any flag change while intact zeroes the count, so the collapse animation starts from 0
		// when F_TORN arrives.
		super.onSyncedDataUpdated(acc);
		// Flags synced while intact: restart the collapse animation count
		if (FLAGS.equals(acc) && level().isClientSide() && !isTorn()) tornClientAge = 0;
	}

	/**
	 * Cancels a player's sneak-dismount while the balloon is still flying, with a
	 * "land first" hint. Dismounts forced by a tear or crash are allowed.
	 */
	public static void onMount(EntityMountEvent e) {
		if (e.isMounting() || !(e.getEntityBeingMounted() instanceof HotAirBalloonEntity be)) return;
		if (e.getLevel().isClientSide()) return;
		if (!(e.getEntityMounting() instanceof ServerPlayer sp)) return;
		// Only shift-dismounts by players on the server are checked; the hint repeats at most
		// every 60 ticks.
		if (sp.isShiftKeyDown() && !be.allowDismount && !be.isRemoved() && sp.isAlive()) {
			if (!be.canStepOut()) {
				e.setCanceled(true);
				if (be.dismountHint <= 0) {
					be.dismountHint = 60;
					sp.sendOverlayMessage(Component.translatable("message.dynamic_disasters.balloon_land_first"));
				}
			}
		}
	}

	/** Riders may step out only when the basket is on the ground and (unless torn) nearly still. */
	public boolean canStepOut() {
		// Horizontal movement per tick; 0.2 blocks/tick is 4 blocks/s. A torn basket on the ground
		// may be left at any speed.
		Vec3 m = tickMove();
		double hs = Math.sqrt(sq(m.x) + sq(m.z));
		return (onGround() && hs < 0.2) || (isTorn() && onGround());
	}

	// ===== interaction: board / pick up =====

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) {
		InteractionResult r = super.interact(player, hand, at);
		if (r != InteractionResult.PASS) return r;
		ItemStack held = player.getItemInHand(hand);
		// Fuel items refuel the burner, on the ground or in the air.
		float fuel = fuelSeconds(held);
		if (fuel > 0 && !isTorn()) {
			if (!this.level().isClientSide()) {
				float added = addFuel(fuel);
				if (added > 0) {
					// The whole item is used even when only part of it fits under MAX_FUEL.
					if (!player.getAbilities().instabuild) held.shrink(1);
					level().playSound(null, getX(), getY() + 1, getZ(),
							net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, net.minecraft.sounds.SoundSource.NEUTRAL,
							0.6f, 1.3f);
					if (player instanceof ServerPlayer sp)
						sp.sendOverlayMessage(Component.translatable("message.dynamic_disasters.balloon_fuel",
								Math.round(fuel()), Math.round(MAX_FUEL)));
				} else if (player instanceof ServerPlayer sp)
					sp.sendOverlayMessage(Component.translatable("message.dynamic_disasters.balloon_fuel_full"));
			}
			return InteractionResult.SUCCESS;
		}
		if (player.isSecondaryUseActive()) {
			// Pick up: only when empty and on the ground.
			if (getPassengers().isEmpty() && onGround()) {
				if (!this.level().isClientSide()) pickUp(player);
				return InteractionResult.SUCCESS;
			}
			return InteractionResult.PASS;
		}
		if (!isTorn() && getPassengers().size() < 2) {
			if (!this.level().isClientSide()) return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	/** How long one item of this burns. 0 = not fuel. */
	public static float fuelSeconds(ItemStack s) {
		if (s.is(Items.COAL) || s.is(Items.CHARCOAL)) return COAL_SECONDS;
		if (s.is(Items.BLAZE_ROD)) return BLAZE_ROD_SECONDS;
		if (s.is(Items.COAL_BLOCK)) return COAL_BLOCK_SECONDS;
		return 0f;
	}

	private void pickUp(Player player) {
		ItemStack stack = new ItemStack(DDItems.HOT_AIR_BALLOON.get());
		CompoundTag cd = new CompoundTag();
		cd.putFloat("Fuel", fuel());
		cd.putFloat("Health", health());
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(cd));
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
				SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 1f, 0.8f);
		// Creative players get no item; otherwise it drops at the balloon when the inventory is
		// full.
		if (!player.getAbilities().instabuild && !player.getInventory().add(stack))
			spawnAtLocation((ServerLevel) this.level(), stack);
		this.broken = true; // picked up, so no crash drop
		this.discard();
	}

	/** Item → entity: restores the saved fuel and health. */
	public void applyItem(ItemStack stack) {
		CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
		if (cd != null) {
			CompoundTag t = cd.copyTag();
			setFuel(t.getFloatOr("Fuel", 0f));
			// Health is kept between 1 and MAX_HEALTH.
			float h = Math.min(MAX_HEALTH, Math.max(1f, t.getFloatOr("Health", MAX_HEALTH)));
			this.entityData.set(HEALTH, h);
		}
	}

	// ===== damage: swat, burn, soak =====

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource src, float amount) {
		if (isRemoved() || isInvulnerableToBase(src)) return false;
		// Creative players break an empty balloon in one hit.
		if (src.getEntity() instanceof Player p && p.getAbilities().instabuild && !isVehicle()) {
			this.broken = true;
			this.discard();
			return true;
		}
		// Fire damage ignites instead of wearing the envelope; fire delivered by an arrow counts
		// as a normal hit.
		if (src.is(DamageTypeTags.IS_FIRE) && !(src.getDirectEntity() instanceof AbstractArrow)) {
			ignite();
			return true;
		}
		// Hits are tripled and capped at 40: 5 damage takes 15 health, anything from about 13.4
		// takes 40.
		damageEnvelope(Math.min(40f, amount * 3f));
		level.playSound(null, getX(), getY() + 1.5, getZ(), SoundEvents.WOOL_HIT, SoundSource.NEUTRAL,
				1f, 0.8f + random.nextFloat() * 0.3f);
		return true;
	}

	private void damageEnvelope(float dmg) {
		if (isTorn()) return;
		float h = health() - dmg;
		this.entityData.set(HEALTH, Math.max(0f, h));
		// A burst keeps the riders aboard and leaves lastTearReason as it was.
		if (h <= 0 && this.level() instanceof ServerLevel sl) tear(sl, 2); // burst, not thrown
	}

	public void ignite() {
		if (isTorn() || flag(F_FIRE)) return;
		setFlag(F_FIRE, true);
		burnTicks = 0;
	}

	@Override
	public void thunderHit(ServerLevel level, LightningBolt b) {
		super.thunderHit(level, b);
		damageEnvelope(20f);
		ignite();
	}

	// ===== tick =====

	@Override
	public void tick() {
		super.tick();
		boolean client = this.level().isClientSide();
		boolean auth = isLocalInstanceAuthoritative();

		// Ground scan every 6 ticks; if the heightmap lies above the basket, try without leaves,
		// then fall back to just below the basket.
		if (--groundTimer <= 0) {
			// groundTimer starts at 0, so the first tick scans.
			ground = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING, this.getBlockX(), this.getBlockZ());
			groundTimer = 6;
			if (ground > this.getY() + 1) ground = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, this.getBlockX(), this.getBlockZ());
			if (ground > this.getY() + 1) ground = this.getY() - 1;
		}

		// Wind is sampled on the server, on the authoritative instance, and while ridden.
		boolean needWind = !client || auth || isVehicle();
		if (needWind) sampleWind();

		if (this.level() instanceof ServerLevel sl) serverTick(sl);
		else clientTick();

		// serverTick may have crashed and discarded the balloon.
		if (isRemoved()) return;

		// Only the authoritative instance moves the balloon; others just follow the interpolation.
		if (auth) fly();
		else setDeltaMovement(Vec3.ZERO);

		if (isTorn()) tornTicks++;
	}

	/**
	 * This tick's movement, blocks/tick: on the instance that moves itself, the motion its last fly() left; on the
	 * server's copy that the pilot's client moves, the change since the previous server tick; elsewhere the change
	 * since the old position.
	 */
	private Vec3 tickMove() {
		if (isLocalInstanceAuthoritative()) return getDeltaMovement();
		return this.level().isClientSide() ? position().subtract(this.xo, this.yo, this.zo) : serverMoved;
	}

	private static double sq(double v) {
		return v * v;
	}

	/** Tornado pull weakens with height above ground, from full below 40 to 0.35 above 260. */
	private static double pullAt(double height) {
		// Height 40 or less gives 1.0, 260 or more gives 0.35, and 150 gives 0.675.
		return 0.35 + 0.65 * Noise.smoothstep(260, 40, height);
	}

	/**
	 * Sample wind at envelope mid-height, the pull toward nearby tornadoes, the distance
	 * to the nearest storm, and the turbulence.
	 */
	private void sampleWind() {
		WeatherView view = WeatherAccess.view(this.level());
		pullX = 0; pullZ = 0;
		tornadoDistance = -1; tornadoWind = 0;
		stormDistance = -1;
		if (view == null) {
			wind.u = 0; wind.v = 0; wind.w = 0; wind.source = 0;
			turbulence += (0 - turbulence) * 0.05;
			return;
		}

		double x = this.getX(), z = this.getZ();
		double midY = getY() + MOUTH_Y + ENVELOPE_HEIGHT * 0.5;
		Fields.wind(view, x, midY, z, Math.min(ground, getY()), wind);

		// ---- tornadoes within range pull the balloon toward them ----
		List<TornadoState> tornadoes = view.tornadoes();
		for (int i = 0; i < tornadoes.size(); i++) {
			TornadoState t = tornadoes.get(i);
			double gcx = Fields.centerX(t, midY, view.time()), gcz = Fields.centerZ(t, midY, view.time());
			double dx = gcx - x, dz = gcz - z;
			// The 0.001 keeps the direction division finite directly under a funnel centre. Pulls
			// from all tornadoes within 1500 blocks add up; only the nearest sets the distance,
			// wind, core and spin fields.
			double d = Math.sqrt(dx * dx + dz * dz) + 0.001;
			if (d > 1500.0) continue;
			scratch.u = 0; scratch.v = 0; scratch.w = 0;
			Fields.tornadoWind(view, t, x, midY, z, scratch);
			double vt = Math.sqrt(scratch.u * scratch.u + scratch.v * scratch.v);
			double pull = vt * PULL * pullAt(midY - ground);
			pullX += dx / d * pull;
			pullZ += dz / d * pull;
			if (tornadoDistance < 0 || d < tornadoDistance) {
				tornadoDistance = d; tornadoWind = vt; tornadoCore = Fields.radiusAt(t, midY);
				tornadoSpin = t.rotSign >= 0 ? 1 : -1;
			}
		}

		var systems = view.systems();
		for (int i = 0; i < systems.size(); i++) {
			SystemState s = systems.get(i);
			if (s.kind == SystemKind.STORM_CELL || s.kind == SystemKind.TROPICAL_CYCLONE) {
				// The storm edge sits at 80% of the radius; inside it the distance is 0.
				double edge = Math.sqrt(s.distSq(x, z)) - s.radius * 0.8;
				if (stormDistance < 0 || edge < stormDistance) {
					stormDistance = Math.max(0, edge);
				}
			}
		}

		// Turbulence: rises with wind speed, with a floor or maximum for some wind sources.
		double hs = Math.sqrt(wind.u * wind.u + wind.v * wind.v);
		// Wind of 6 m/s or less gives 0, 30 or more gives 1, 18 gives 0.5. The running value moves
		// 4% of the way each tick.
		double rough = Mth.clamp((hs - 6) / 24, 0, 1);
		if (wind.source == 1 || wind.source == 3) rough = Math.max(rough, 0.45);
		if (wind.source == 2) rough = 1;
		turbulence += (rough - turbulence) * 0.04;
	}

	/** Spin direction of the nearest tornado, ±1. */
	private int tornadoSpin = 1;

	private void serverTick(ServerLevel level) {
		if (dismountHint > 0) dismountHint--;
		boolean torn = isTorn();

		ServerPlayer pilot = getControllingPassenger() instanceof ServerPlayer sp ? sp : null;
		// Vertical speed for the crash damage when this instance does not move the balloon itself: the pilot's
		// client moves it between server ticks. A move that ends on the ground is cut short there, so the speed
		// before it stays.
		if (!isLocalInstanceAuthoritative()) {
			serverMoved = serverSeen == null ? Vec3.ZERO : position().subtract(serverSeen);
			if (!onGround()) lastVy = serverMoved.y;
		}
		serverSeen = position();
		boolean airborne = !onGround() && heightAboveGround() > 1.3;

		boolean burner = false, vent = false;
		if (testBurner == null && testVent == null) {
			if (pilot != null) {
				Input in = pilot.getLastClientInput(); // jump fires the burner, sneak opens the vent
				burner = in.jump();
				// The vent opens only off the ground and more than 1.3 blocks above the cached
				// ground.
				vent = in.shift() && airborne;
			}
		} else {
			// If either override is set, both replace pilot input, and an unset one reads as off.
			burner = testBurner != null && testBurner;
			vent = testVent != null && testVent;
		}

		WeatherView view = WeatherAccess.view(level);
		double px = this.getX(), pz = this.getZ();
		double top = this.getY() + MOUTH_Y + 8.1;

		boolean fire = burner && canFire() && getY() < level.getMaxY() - 6; // no burner near the build limit
		// The burner uses 0.05 burner seconds per tick, one per second at 20 ticks/s, so MAX_FUEL
		// lasts 15 minutes.
		if (fire && needsFuel()) setFuel(fuel() - 0.05f);
		boolean wasF = flag(F_BURNER);
		setFlag(F_BURNER, fire);
		// Vent sound only when the vent opens.
		if (vent && !torn && !flag(F_VENT)) {
			level.playSound(null, px, this.getY() + 4, pz,
					DDSounds.BALLOON_VENT.get(), SoundSource.NEUTRAL,
					1f, 0.9f + random.nextFloat() * 0.2f);
		}
		setFlag(F_VENT, vent && !torn);
		if (fire && !wasF) {
			level.playSound(null, px, this.getY() + 2.5, pz,
					DDSounds.BURNER_IGNITE.get(), SoundSource.NEUTRAL,
					1.4f, 0.95f + random.nextFloat() * 0.1f);
		}

		double precip = view == null ? 0 : Fields.precip(view, px, pz);
		double hail = view == null ? 0 : Fields.hail(view, px, pz);
		// Rain and hail only reach an envelope under open sky.
		boolean wet = level.canSeeSky(BlockPos.containing(px, this.getY() + MOUTH_Y + ENVELOPE_HEIGHT, pz)) && precip > 0.25;

		// ===== thermal =====
		float hp = health();
		// Heat leaks faster from a damaged, burning or torn envelope.
		double leak = 1 + (1 - hp / MAX_HEALTH) * 1.5 + (flag(F_FIRE) ? 3 : 0) + (torn ? 6 : 0);
		double h = heat();
		// Heat decays by 0.16% per tick times the leak factor, and the burner adds 0.8% of the gap
		// to 1.1. At full health a burner held on settles where 0.0016 h = 0.008 (1.1 - h), about
		// heat 0.92; damage, fire or a tear raise the leak and lower that point.
		h -= h * 0.0016 * leak; // cooling
		if (fire) h += 0.008 * Math.max(0, 1.1 - h);
		if (vent && !torn) h -= 0.0022;
		if (wet) h -= 0.0012 * Mth.clamp(precip, 0, 1.5); // rain cools the envelope
		this.setHeat((float) Mth.clamp(h, 0, 1));

		if (torn) {
			serverTorn(level);
			return;
		}

		if (view != null) {
			// Hail wears the envelope.
			if (hail > 0.12 && wet) {
				// Hail 0.5 wears 0.006 health per tick, 0.12 per second.
				float dmg = (float) (hail * 0.012);
				setHealthQuiet(health() - dmg);
				if (tickCount % 6 == 0 && random.nextDouble() < hail)
					level.playSound(null, px, top, pz, DDSounds.HAIL_HIT_SOFT.get(),
							net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 0.8f + random.nextFloat() * 0.4f);
			}
			// Very strong wind wears the envelope.
			double hs = Math.sqrt(wind.u * wind.u + wind.v * wind.v);

			if (hs > 32) {
				// Wind of 40 m/s wears 0.096 per tick, about 1.9 per second.
				float shred = (float) ((hs - 32) * 0.012);
				setHealthQuiet(health() - shred);
			}
			maybeLightning(level, view);
		}

		if (flag(F_FIRE)) {
			burnTicks++;
			// A burning envelope loses all its health in 260 ticks; heavy rain may put it out.
			setHealthQuiet(health() - MAX_HEALTH / 260f);
			// Heavy rain (precip above 0.6) can put the fire out after 60 burning ticks, with a 1
			// in 60 chance per tick.
			if (wet && precip > 0.6 && burnTicks > 60 && random.nextInt(60) == 0) setFlag(F_FIRE, false);
			if (tickCount % 8 == 0) level.playSound(null, px, top - 2, pz,
					SoundEvents.FIRE_AMBIENT, SoundSource.NEUTRAL, 1, 0.9f);
		}

		if (health() <= 0) {
			tear(level, 2); // burst
			return;
		}

		// ===== tear risk (grace window) =====
		// Near a tornado core or in wind above TEAR_WIND the tear timer builds up; elsewhere it drains.
		boolean inCore = tornadoDistance >= 0 && tornadoDistance < 1.6 * tornadoCore + 20;
		double hs = Math.sqrt(wind.u * wind.u + wind.v * wind.v);
		// The core zone reaches 1.6 core radii plus 20 blocks, e.g. 68 blocks for a 30-block core.
		if (hs > TEAR_WIND || inCore) {
			// A tornado core adds 4 per tick and tears on the third tick; wind alone adds 1 and
			// tears after 10 ticks. Each calm tick drains 2, so brief gusts do not add up.
			tearTimer += inCore ? 4 : 1;
			if (tearTimer >= 10) {
				lastTearReason = inCore ? 1 : 3;
				tear(level, 1);
				return;
			}
		} else if (tearTimer > 0) {
			tearTimer -= 2;
		}

		// Occasional basket creak in turbulence.
		if (turbulence > 0.15 && random.nextFloat() < turbulence * 0.045f) {
			level.playSound(null, px, this.getY() + 1.8, pz, DDSounds.BALLOON_CREAK.get(), SoundSource.NEUTRAL,
					0.5f + (float) turbulence * 0.6f, 0.85f + random.nextFloat() * 0.3f);
		}
	}

	private void setHealthQuiet(float v) {
		this.entityData.set(HEALTH, Math.max(0f, v)); // wear without a hit sound
	}

	/** A balloon high inside a storm cell may be struck by lightning. */
	private void maybeLightning(ServerLevel level, WeatherView view) {
		if (flag(F_FIRE) || heightAboveGround() < 25 || !DDConfig.SERVER.lightning.get()) return;
		double x = this.getX(), z = this.getZ();
		for (SystemState s : view.systems()) {
			if (s.lightning < 0.3 || s.kind != SystemKind.STORM_CELL) continue;
			double d2 = s.distSq(x, z);
			double reach = s.radius * 0.7;
			// Each storm cell with lightning of at least 0.3 is rolled every tick; at lightning
			// 1.0 a strike comes about once per 16,700 ticks, roughly 14 minutes. At most one
			// strike per tick.
			if (d2 > reach * reach || !(random.nextDouble() < s.lightning * 6e-5)) continue;
			LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
			if (bolt != null) {
				bolt.snapTo(x, this.getY() + MOUTH_Y + ENVELOPE_HEIGHT, z);
				// The bolt is only visual; damage and fire are applied directly below.
				bolt.setVisualOnly(true);
				level.addFreshEntity(bolt);
			}
			damageEnvelope(25f);
			ignite();
			return;
		}
	}

	/** Tear the envelope. Reason 1 throws the riders out with the wind; otherwise they stay aboard. */
	private void tear(ServerLevel level, int reason) {
		if (isTorn()) return;
		setFlag(F_TORN, true);
		setFlag(F_BURNER, false);
		setFlag(F_VENT, false);
		tornTicks = 0;
		level.playSound(null, this.getX(), this.getY() + 6, this.getZ(), DDSounds.BALLOON_TEAR.get(),
				SoundSource.NEUTRAL, 3f, 0.9f + random.nextFloat() * 0.2f);
		if (reason == 1) {
			setFlag(F_THROWN, true);
			// Wind in m/s scaled to blocks/tick: 40 m/s throws riders 1 block/tick downwind, plus
			// 0.35 up and up to 0.25 either way sideways.
			Vec3 v = new Vec3(wind.u, 0, wind.v).scale(0.025);
			// Lets onMount pass these forced dismounts.
			allowDismount = true;
			// The list is copied because stopRiding changes the passenger list while it is walked.
			for (Entity passenger : new ArrayList<>(getPassengers())) {
				passenger.stopRiding();
				passenger.setDeltaMovement(v.x + (random.nextDouble() - 0.5) * 0.5, 0.35,
						v.z + (random.nextDouble() - 0.5) * 0.5);
				// Marks the new velocity to be sent to clients.
				passenger.needsSync = true;
				if (passenger instanceof ServerPlayer sp)
					sp.sendOverlayMessage(Component.translatable("message.dynamic_disasters.balloon_torn"));
			}
			allowDismount = false;
		} else {
			for (Entity passenger : getPassengers()) {
				if (passenger instanceof ServerPlayer sp)
					sp.sendOverlayMessage(Component.translatable("message.dynamic_disasters.balloon_failed"));
			}
		}
	}

	private void serverTorn(ServerLevel level) {
		boolean thrown = flag(F_THROWN);
		// Touching ground in the first 8 ticks after a tear does not crash yet; after 700 ticks
		// (35 s) the wreck crashes wherever it is.
		if (tornTicks > 8 && (onGround() || verticalCollision) || tornTicks > 700) {
			crash(level);
			return;
		}
		if (tornTicks % 12 == 0) {
			level.playSound(null, this.getX(), this.getY() + 4, this.getZ(), DDSounds.BALLOON_TEAR.get(),
					SoundSource.NEUTRAL, 1.5f, 1.2f + random.nextFloat() * 0.4f);
		}
		// A thrown wreck spins with the nearest tornado.
		if (thrown && tornadoDistance >= 0) {
			// Spin grows by 0.6 degrees per tick each tick and caps at 14 degrees per tick from 24
			// ticks after the tear.
			setYRot(getYRot() + (float) Math.min(tornTicks * 0.6, 14.0) * tornadoSpin);
		}
	}

	/** Wreck the balloon: release riders with fall damage by impact speed, then drop materials. */
	private void crash(ServerLevel level) {
		// Guards against a second crash and its drops; pickUp and creative breaking set it too.
		if (broken) return;
		broken = true;
		double speed = Math.abs(lastVy) * 20.0;
		allowDismount = true;
		// Impact speed is in blocks/s. A torn wreck near its -0.5 blocks/tick fall hits at 10
		// blocks/s for 7.15 damage; an intact balloon sinking at MAX_SINK lands at 3.2 blocks/s
		// and deals none.
		float damage = (float) Mth.clamp((speed - 4.5) * 1.3, 0.0, 20.0);
		for (Entity passenger : new ArrayList<>(getPassengers())) {
			passenger.stopRiding();
			if (damage > 0 && passenger instanceof LivingEntity living)
				living.hurtServer(level, level.damageSources().fall(), damage);
		}
		level.playSound(null, this.getX(), this.getY(), this.getZ(), DDSounds.BALLOON_CRASH.get(), SoundSource.NEUTRAL,
				3f, 0.9f + random.nextFloat() * 0.2f);
		level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.6, getZ(), 24, 0.7, 0.4, 0.7, 0.05);
		level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.OAK_PLANKS), getX(), getY() + 0.6, getZ(),
				30, 0.6, 0.4, 0.6, 0.2);
		level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.WOOL.white()), getX(), getY() + 0.8,
				getZ(), 24, 0.9, 0.5, 0.9, 0.15);
		drop(level, new ItemStack(Items.WOOL.white(), 1 + random.nextInt(3)));
		drop(level, new ItemStack(Items.WOOL.red(), 1 + random.nextInt(2)));
		if (random.nextBoolean()) drop(level, new ItemStack(Items.WOOL.yellow(), 1));
		drop(level, new ItemStack(Items.STRING, 1 + random.nextInt(3)));
		drop(level, new ItemStack(Items.OAK_PLANKS, 1 + random.nextInt(3)));
		if (random.nextInt(4) == 0) drop(level, new ItemStack(Items.CAMPFIRE));
		discard();
	}

	private void drop(ServerLevel level, ItemStack stack) {
		spawnAtLocation(level, stack, new Vec3(0.0, 0.5, 0.0));
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// Removal ejects riders; this keeps onMount from cancelling that.
		allowDismount = true;
		super.remove(reason);
	}

	// ===== flight =====

	private void fly() {
		boolean torn = isTorn();
		double heat = this.level().isClientSide() ? this.heatSmooth : heat();
		Vec3 v = getDeltaMovement();
		// Wind is in m/s; 0.05 turns it into blocks/tick. relax is the share of the gap to the
		// target closed each tick.
		double k = 0.05;
		double tx, tz, relax;
		if (torn) {
			tx = (wind.u + pullX * 1.4) * k;
			tz = (wind.v + pullZ * 1.4) * k;
			relax = 0.08;
		} else {
			tx = (wind.u * WIND_GRIP + pullX) * k;
			tz = (wind.v * WIND_GRIP + pullZ) * k;
			relax = 0.04;
			// Steering comes only from the client supplier, at 0.075 blocks/tick per unit of
			// input.
			double[] steer = this.level().isClientSide() ? steerSource.get() : null;
			if (steer != null) {
				tx += steer[0] * STEER / 20.0;
				tz += steer[1] * STEER / 20.0;
			}
			// Turbulence wobble
			double t = (tickCount + phase) * 0.11;
			tx += Math.sin(t * 1.7) * turbulence * 0.012;
			tz += Math.cos(t * 1.3) * turbulence * 0.012;
		}
		// On the ground and not hot enough to lift off: hold still.
		if (onGround() && !torn) {
			relax = 0.5;
			// Held still below heat 0.59, so a warming balloon does not slide before lift-off.
			if (heat < NEUTRAL + 0.04) {
				tx = 0;
				tz = 0;
			}
		}
		double vx = v.x + (tx - v.x) * relax;
		double vz = v.z + (tz - v.z) * relax;
		double lift;
		if (torn) {
			double fall = Math.min(1.0, tornTicks / 50.0);
			lift = -0.5 * fall + Mth.clamp(wind.w * 0.05 * 0.25, -0.2, 0.25);
		} else {
			// Lift is 0.45 blocks/tick per unit of heat above NEUTRAL: heat 0.9 gives 0.1575, heat
			// 1.0 gives 0.2025 and is clamped to MAX_CLIMB (3.4 blocks/s). With the vent open,
			// heat at NEUTRAL gives -0.12, still within MAX_SINK.
			lift = (heat - NEUTRAL) * 9.0 / 20.0;
			if (flag(F_VENT)) lift -= 0.12;
			lift += wind.w * 0.05 * 0.8;
			lift = Mth.clamp(lift, -MAX_SINK, MAX_CLIMB);
			// Climb stops within 4 blocks of the build limit; the burner already stays off within
			// 6.
			if (getY() > level().getMaxY() - 4 && lift > 0) lift = 0; // no climbing past the build limit
		}
		// Vertical speed moves 5% (torn: 7%) toward the target each tick, so the burner acts
		// slowly.
		double vy = v.y + (lift - v.y) * (torn ? 0.07 : 0.05);
		setDeltaMovement(vx, vy, vz);
		lastVy = vy;
		move(MoverType.SELF, getDeltaMovement());
		// Horizontal speed drops to 40% after hitting a wall.
		if (horizontalCollision) setDeltaMovement(getDeltaMovement().multiply(0.4, 1.0, 0.4));
		if (onGround() && vy < 0) setDeltaMovement(getDeltaMovement().x, 0, getDeltaMovement().z);
	}

	private void clientTick() {
		this.heatSmoothO = this.heatSmooth;
		this.heatSmooth += (heat() - this.heatSmooth) * 0.25f;
		this.flameO = this.flame;
		float target = flag(F_BURNER) ? 1f : 0f;
		// The flame flares up at 30% per tick and dies down at 12%.
		this.flame += (target - this.flame) * (target > this.flame ? 0.3f : 0.12f);

		this.collapseO = this.collapse;
		if (isTorn()) {
			this.tornClientAge++; // reset in onSyncedDataUpdated
			// Fully collapsed 70 ticks after the client sees the tear.
			this.collapse = Math.min(1, this.tornClientAge / (float) TORN_COLLAPSE_TICKS);
		} else this.collapse = 0;

		Vec3 m = tickMove();
		double vxz = m.x, vzz = m.z;
		double ax = vxz - this.lastVX, az = vzz - this.lastVZ;
		this.lastVX = vxz; this.lastVZ = vzz;
		// Climb readout: smoothed blocks/s
		this.climbRate += (float) ((m.y * 20 - this.climbRate) * 0.1);

		// The first ticks only prime lastVX and lastVZ, so the first acceleration reading has a
		// previous velocity to compare with.
		if (this.tickCount < 3) return;
		this.swayXo = this.swayX; this.swayZo = this.swayZ;
		// Damped pendulum driven by horizontal acceleration, an idle drift and turbulence gusts
		float k = 0.012f;
		float shake = (float) turbulence;
		float idle = 0.001f * Mth.sin(this.tickCount * 0.045f + this.phase)
				+ 0.0007f * Mth.sin(this.tickCount * 0.081f + this.phase * 0.5f);
		float gust = shake * (0.006f * Mth.sin(this.tickCount * 0.67f + this.phase)
				+ 0.004f * Mth.sin(this.tickCount * 1.31f));
		// Acceleration along x tilts around z and the other way round; spring 0.012 and 5% damping
		// per tick, clamped to ±0.45.
		this.swayVZ += -k * this.swayZ - 0.05f * this.swayVZ - (float) (ax * 0.5) + idle + gust;
		this.swayVX += -k * this.swayX - 0.05f * this.swayVX - (float) (az * 0.5) + idle * 0.7f - gust * 0.8f;
		this.swayX = Mth.clamp(this.swayX + this.swayVX, -0.45f, 0.45f);
		this.swayZ = Mth.clamp(this.swayZ + this.swayVZ, -0.45f, 0.45f);
	}

	/**
	 * Envelope inflation for the renderer: slack-to-full with heat, scaled by health.
	 */
	public float inflation(float partialTicks) {
		float heat = heatSmoothed(partialTicks);
		// Heat 0 gives 0.9 and heat 0.4 or more gives 1.0; health scales from 0.8 at 0 to 1.0 at
		// full. Heat 0.2 at health 50 gives 0.95 × 0.9 = 0.855.
		float base = 0.9f + 0.1f * Math.min(1f, heat / 0.4f); // full from heat 0.4 upward
		float healthF = 0.8f + 0.2f * (health() / MAX_HEALTH);
		return base * healthF;
	}

	// ===== persistence =====

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		out.putFloat("Fuel", fuel());
		out.putFloat("Health", health());
		out.putFloat("Heat", heat());
		out.putBoolean("Fire", flag(F_FIRE));
		out.putBoolean("Torn", flag(F_TORN));
		out.putBoolean("Thrown", flag(F_THROWN));
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		setFuel(in.getFloatOr("Fuel", 0f));
		// Loaded health is at least 1, so loading never starts at 0 health.
		this.entityData.set(HEALTH, Math.max(1f, in.getFloatOr("Health", MAX_HEALTH)));
		setHeat(in.getFloatOr("Heat", 0.3f));
		setFlag(F_FIRE, in.getBooleanOr("Fire", false));
		setFlag(F_TORN, in.getBooleanOr("Torn", false));
		setFlag(F_THROWN, in.getBooleanOr("Thrown", false));
		// Snaps the smoothed heat so the envelope does not glide up from 0 after loading.
		this.heatSmooth = heat();
		this.heatSmoothO = this.heatSmooth;
	}

	@Override
	public @Nullable ItemStack getPickResult() {
		return new ItemStack(DDItems.HOT_AIR_BALLOON.get()); // pick-block yields the plain item
	}

	// ===== util =====

	public static @Nullable HotAirBalloonEntity create(Level level, double x, double y, double z, float yaw) {
		HotAirBalloonEntity e = DDEntities.HOT_AIR_BALLOON.get().create(level, EntitySpawnReason.TRIGGERED);
		if (e != null) {
			e.snapTo(x, y, z, yaw, 0);
			e.heatSmooth = e.heat();
			e.heatSmoothO = e.heatSmooth;
		}
		return e;
	}

	/** Horizontal wind speed at the envelope. */
	public double windSpeed() {
		return Math.sqrt(wind.u * wind.u + wind.v * wind.v);
	}

	/** Wind heading in radians, atan2(-u, v). */
	public double windHeading() {
		// Same convention as Minecraft yaw: wind toward +z gives 0, toward +x gives -π/2.
		return Math.atan2(-wind.u, wind.v);
	}

	public static double msToBps(double m) { return m * 0.05 * 20; }
}

// Stand-in of the host (Minecraft): anything that lives in a level; moves by its velocity against the blocks.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.extensions.IEntityExtension;

public abstract class Entity implements IEntityExtension {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }

    public enum MovementEmission { NONE, SOUNDS, EVENTS, ALL }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean needsSync;
    public boolean blocksBuilding;
    public double fallDistance;
    public int tickCount;
    public float walkDist;
    private boolean noGravity;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean sprinting;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /** The fluids the entity is in this tick (renewed by updateFluidInteraction). */
    private EntityFluidInteraction fluidInteraction = new EntityFluidInteraction();
    /** A client copy's steps toward its server entity's position (made on first use; null: it jumps there). */
    private InterpolationHandler interpolation;
    private boolean interpolationMade;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.fixed(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.dimensions = getDimensions(Pose.STANDING);
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    // ---- identity ----

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    /** The client copy takes its server entity's id. */
    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return level.damageSources(); }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type == null ? "entity" : type.getDescriptionId());
    }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomName(Component name) { this.customName = name; }

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    public SynchedEntityData getEntityData() { return entityData; }

    // ---- position ----

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return Mth.floor(x); }

    public int getBlockY() { return Mth.floor(y); }

    public int getBlockZ() { return Mth.floor(z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public double getRandomX(double scale) { return x + (2.0 * random.nextDouble() - 1.0) * getBbWidth() * scale; }

    public double getRandomY() { return y + getBbHeight() * random.nextDouble(); }

    public double getRandomZ(double scale) { return z + (2.0 * random.nextDouble() - 1.0) * getBbWidth() * scale; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }

    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }

    public void teleportTo(double x, double y, double z) { snapTo(x, y, z); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    /**
     * Stored as given; Minecraft's setXRot keeps the pitch within -90 to 90 degrees.
     */
    public void setXRot(float xRot) { this.xRot = xRot; }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB bb) { this.bb = bb; }

    public AABB getInterpolatedBoundingBox(float partialTicks) {
        return bb.move(Mth.lerp(partialTicks, xo, x) - x, Mth.lerp(partialTicks, yo, y) - y, Mth.lerp(partialTicks, zo, z) - z);
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type == null ? dimensions : type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /**
     * partialTicks is ignored and the current eye position is returned, whereas Minecraft blends
     * the previous and current positions by it.
     */
    public Vec3 getEyePosition(float partialTicks) { return getEyePosition(); }

    /**
     * partialTicks is ignored here too; Minecraft blends the old and new rotations, while this
     * uses the current ones.
     */
    public Vec3 getViewVector(float partialTicks) { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        double cosYaw = Math.cos(yaw), sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch), sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.getX(), e.getY(), e.getZ()); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double getViewScale() { return 1.0; }

    public float getPickRadius() { return 0.0F; }

    // ---- motion ----

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    public void addDeltaMovement(Vec3 v) { this.deltaMovement = deltaMovement.add(v); }

    public void push(double dx, double dy, double dz) {
        this.deltaMovement = deltaMovement.add(dx, dy, dz);
        this.needsSync = true;
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return noGravity ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0, -g, 0));
    }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }

    /** Moves by the given offset, stopped by the collision boxes of the blocks (one axis at a time: y, x, z). */
    public void move(MoverType mover, Vec3 movement) {
        // The mover type is ignored, nothing steps up a ledge, and the axes always go y, x, z,
        // whereas Minecraft may step an entity up by its step height and clips z before x when the
        // z movement is larger.
        double dx = movement.x, dy = movement.y, dz = movement.z;
        AABB box = bb;
        List<AABB> solids = blockBoxes(box.expandTowards(dx, dy, dz).inflate(1.0E-7));
        double ody = dy, odx = dx, odz = dz;
        dy = clip(solids, box, 1, dy);
        box = box.move(0, dy, 0);
        dx = clip(solids, box, 0, dx);
        box = box.move(dx, 0, 0);
        dz = clip(solids, box, 2, dz);
        box = box.move(0, 0, dz);
        this.bb = box;
        this.x = (box.minX + box.maxX) / 2.0;
        this.y = box.minY;
        this.z = (box.minZ + box.maxZ) / 2.0;
        this.horizontalCollision = dx != odx || dz != odz;
        this.verticalCollision = dy != ody;
        boolean landed = verticalCollision && ody < 0;
        this.onGround = landed;
        if (landed) {
            BlockPos below = BlockPos.containing(x, y - 0.2, z);
            checkFallDamage(dy, true, level.getBlockState(below), below);
        } else if (dy < 0) {
            fallDistance -= dy;
        } else if (dy > 0) {
            fallDistance = 0;
        }
        if (dx != odx) setDeltaMovement(0, deltaMovement.y, deltaMovement.z);
        if (dz != odz) setDeltaMovement(deltaMovement.x, deltaMovement.y, 0);
        if (dy != ody) setDeltaMovement(deltaMovement.x, 0, deltaMovement.z);
        walkDist += (float) Math.sqrt(dx * dx + dz * dz);
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = Mth.floor(area.minX), x1 = Mth.floor(area.maxX);
        int y0 = Mth.floor(area.minY), y1 = Mth.floor(area.maxY);
        int z0 = Mth.floor(area.minZ), z1 = Mth.floor(area.maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    p.set(bx, by, bz);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir() || s.getCollisionShape(level, p).isEmpty()) continue;
                    // Any block with a non-empty collision shape counts as a full cube here;
                    // Minecraft collides with the real shapes, so slabs, fences and the like stop
                    // entities at other heights.
                    out.add(new AABB(bx, by, bz, bx + 1, by + 1, bz + 1));
                }
        return out;
    }

    /** The offset along one axis (0 x, 1 y, 2 z) that the box may move before touching one of the solids. */
    private static double clip(List<AABB> solids, AABB box, int axis, double d) {
        if (d == 0) return 0;
        for (AABB s : solids) {
            boolean overlapX = s.maxX > box.minX && s.minX < box.maxX;
            boolean overlapY = s.maxY > box.minY && s.minY < box.maxY;
            boolean overlapZ = s.maxZ > box.minZ && s.minZ < box.maxZ;
            if (axis == 0 && overlapY && overlapZ) {
                if (d > 0 && s.minX >= box.maxX - 1.0E-7) d = Math.min(d, s.minX - box.maxX);
                else if (d < 0 && s.maxX <= box.minX + 1.0E-7) d = Math.max(d, s.maxX - box.minX);
            } else if (axis == 1 && overlapX && overlapZ) {
                if (d > 0 && s.minY >= box.maxY - 1.0E-7) d = Math.min(d, s.minY - box.maxY);
                else if (d < 0 && s.maxY <= box.minY + 1.0E-7) d = Math.max(d, s.maxY - box.minY);
            } else if (axis == 2 && overlapX && overlapY) {
                if (d > 0 && s.minZ >= box.maxZ - 1.0E-7) d = Math.min(d, s.minZ - box.maxZ);
                else if (d < 0 && s.maxZ <= box.minZ + 1.0E-7) d = Math.max(d, s.maxZ - box.minZ);
            }
        }
        return d;
    }

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround && fallDistance > 0) {
            // The block below is not consulted: Minecraft passes the landing through Block.fallOn
            // so blocks such as hay or slime can change it, while here the whole distance always
            // goes in with a factor of 1.
            causeFallDamage(fallDistance, 1.0F, level.damageSources().fall());
            resetFallDistance();
        }
    }

    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() { this.fallDistance = 0; }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.yRotO = yRot;
        this.xRotO = xRot;
        if (level.isClientSide() && !isLocalInstanceAuthoritative() && getInterpolation() != null) interpolation.interpolate();
        tickCount++;
        updateFluidInteraction();
        updateSwimming();
        if (remainingFireTicks > 0 && isInWater()) clearFire();
        if (remainingFireTicks > 0) {
            // Damage is dealt even while the entity stands in lava, which Minecraft skips here and
            // leaves to the lava itself.
            if (level instanceof ServerLevel sl && remainingFireTicks % 20 == 0 && !fireImmune()) {
                hurtServer(sl, damageSources().onFire(), 1.0F);
            }
            remainingFireTicks--;
        }
        if (y < level.getMinY() - 64 && level instanceof ServerLevel) discard();
    }

    /** Ticks a passenger: it follows its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        resetFallDistance();
        if (vehicle != null) vehicle.positionRider(this);
    }

    protected void positionRider(Entity passenger) {
        Vec3 at = getPassengerAttachmentPoint(passenger, dimensions, 1.0F);
        passenger.setPos(x + at.x, y + at.y, z + at.z);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        return new Vec3(0, dims.height(), 0);
    }

    /**
     * Whether this side moves the entity: one that a player controls (a vehicle) on that player's own client, any
     * other on the server.
     */
    public boolean isLocalInstanceAuthoritative() {
        return getControllingPassenger() instanceof Player p ? p.isLocalPlayer() : !level.isClientSide();
    }

    protected InterpolationHandler createInterpolationHandler() { return null; }

    public InterpolationHandler getInterpolation() {
        if (!interpolationMade) {
            interpolationMade = true;
            interpolation = createInterpolationHandler();
        }
        return interpolation;
    }

    public void onAddedToLevel() {}

    public void onRemovedFromLevel() {}

    public boolean isRemoved() { return removalReason != null; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        // The entity always leaves its vehicle here, while Minecraft does that only for reasons
        // that destroy it, such as KILLED or DISCARDED.
        if (removalReason != null) return;
        this.removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isSpectator() { return false; }

    /**
     * Any removed entity is skipped and passengers are saved here; Minecraft still saves an entity
     * unloaded to its chunk and leaves passengers for their vehicle to save.
     */
    public boolean shouldBeSaved() { return !isRemoved() && (type == null || type.canSerialize()); }

    public boolean shouldRenderAtSqrDistance(double distance) { return true; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith(Entity other) { return false; }

    public boolean isInvulnerableToBase(DamageSource source) {
        // Only removal counts here; Minecraft also honours the invulnerable flag and makes fire
        // damage miss a fire-immune entity.
        return isRemoved();
    }

    public boolean fireImmune() { return type != null && type.fireImmune(); }

    public ItemStack getPickResult() { return ItemStack.EMPTY; }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) { return InteractionResult.PASS; }

    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8.0F);
        hurtServer(level, damageSources().lightningBolt(), 5.0F);
    }

    // ---- fire, freezing, air, fluids ----

    public void igniteForSeconds(float seconds) {
        int ticks = Mth.floor(seconds * 20.0F);
        if (!fireImmune() && remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void clearFire() { remainingFireTicks = 0; }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    public int getTicksRequiredToFreeze() { return 140; }

    public boolean canFreeze() { return true; }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    /** The fluid states read back from the trackers of the last fluid update. */
    public boolean isInWater() { return fluidInteraction.getFluidHeight(FluidTags.WATER) > 0; }

    public boolean isUnderWater() { return isEyeInFluid(FluidTags.WATER); }

    public boolean isInLava() { return fluidInteraction.getFluidHeight(FluidTags.LAVA) > 0; }

    public boolean isInWaterOrRain() { return isInWater() || level.isRainingAt(blockPosition()); }

    public boolean isEyeInFluid(TagKey<Fluid> tag) { return fluidInteraction.isEyeInFluid(tag); }

    /**
     * The per-tick fluid update: the trackers start afresh, one a fluid the box touches (how high it stands over the
     * feet, whether it covers the eyes); mixins add to them.
     */
    protected void updateFluidInteraction() {
        EntityFluidInteraction fluids = new EntityFluidInteraction();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double eye = getEyeY() - 0.11;
        for (int bx = Mth.floor(bb.minX + 0.001); bx <= Mth.floor(bb.maxX - 0.001); bx++)
            for (int by = Mth.floor(bb.minY + 0.001); by <= Mth.floor(bb.maxY - 0.001); by++)
                for (int bz = Mth.floor(bb.minZ + 0.001); bz <= Mth.floor(bb.maxZ - 0.001); bz++) {
                    var fluid = level.getFluidState(p.set(bx, by, bz));
                    if (fluid.isEmpty()) continue;
                    double top = by + fluid.getHeight(level, p);
                    if (top <= bb.minY) continue;
                    EntityFluidInteraction.Tracker t = fluids.getOrCreateTrackerFor(fluid.holder());
                    t.height = Math.max(t.height, top - bb.minY);
                    if (bx == getBlockX() && bz == getBlockZ() && by == Mth.floor(eye) && eye < top) t.eyesInside = true;
                }
        fluidInteraction = fluids;
    }

    public boolean isPushedByFluid() { return true; }

    /** Keeps swimming while sprinting in water; starts when sprinting under water where it can start swimming. */
    protected void updateSwimming() {
        if (swimming) swimming = isSprinting() && isInWater() && !isPassenger();
        else swimming = isSprinting() && isUnderWater() && !isPassenger() && canStartSwimming();
    }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }


    // ---- sound, drops ----

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    protected void playStepSound(BlockPos pos, BlockState state) {}

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, Vec3.ZERO);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, Vec3 offset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x + offset.x, y + offset.y, z + offset.z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- saving ----

    /** Writes what every entity keeps (position, motion, rotation, fall, fire, air, flags, id, name), then its own fields. */
    public void saveWithoutId(ValueOutput out) {
        // Each value gets its own key here (PosX, Yaw, a UUID string); Minecraft writes Pos,
        // Motion and Rotation as lists and the UUID as an int array, so these saves don't match
        // vanilla ones.
        out.putDouble("PosX", x);
        out.putDouble("PosY", y);
        out.putDouble("PosZ", z);
        out.putDouble("MotionX", deltaMovement.x);
        out.putDouble("MotionY", deltaMovement.y);
        out.putDouble("MotionZ", deltaMovement.z);
        out.putFloat("Yaw", yRot);
        out.putFloat("Pitch", xRot);
        out.putDouble("FallDistance", fallDistance);
        out.putInt("Fire", remainingFireTicks);
        out.putInt("Air", airSupply);
        out.putBoolean("OnGround", onGround);
        out.putBoolean("NoGravity", noGravity);
        out.putBoolean("Silent", silent);
        out.putString("UUID", uuid.toString());
        // Only the plain text of the name is kept, so formatting and translations are lost, unlike
        // Minecraft, which stores the whole component.
        if (customName != null) out.putString("CustomName", customName.getString());
        addAdditionalSaveData(out);
    }

    /** Reads what {@link #saveWithoutId} wrote, then its own fields. */
    public void load(ValueInput in) {
        snapTo(in.getDoubleOr("PosX", x), in.getDoubleOr("PosY", y), in.getDoubleOr("PosZ", z),
                in.getFloatOr("Yaw", yRot), in.getFloatOr("Pitch", xRot));
        setDeltaMovement(in.getDoubleOr("MotionX", 0), in.getDoubleOr("MotionY", 0), in.getDoubleOr("MotionZ", 0));
        fallDistance = in.getDoubleOr("FallDistance", 0);
        remainingFireTicks = in.getIntOr("Fire", 0);
        airSupply = in.getIntOr("Air", getMaxAirSupply());
        onGround = in.getBooleanOr("OnGround", false);
        noGravity = in.getBooleanOr("NoGravity", false);
        silent = in.getBooleanOr("Silent", false);
        uuid = UUID.fromString(in.getStringOr("UUID", uuid.toString()));
        String name = in.getStringOr("CustomName", null);
        if (name != null) customName = Component.literal(name);
        readAdditionalSaveData(in);
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) {
        // No check stops an entity from riding one of its own passengers, which Minecraft refuses
        // by walking up the vehicle chain.
        if (vehicle == this || this.vehicle == vehicle || !vehicle.canAddPassenger(this)) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    /** Leaves the vehicle, unless a listener of the mount event cancels it. */
    public void stopRiding() {
        Entity v = vehicle;
        if (v == null) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, v, level, false)).isCanceled()) return;
        this.vehicle = null;
        v.passengers.remove(this);
        if (this instanceof LivingEntity living && !v.isRemoved()) {
            Vec3 at = v.getDismountLocationForPassenger(living);
            setPos(at.x, at.y, at.z);
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public List<Entity> getPassengers() { return passengers; }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public LivingEntity getControllingPassenger() { return null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }

    public boolean shouldRiderSit() { return true; }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, bb.maxY, z);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}

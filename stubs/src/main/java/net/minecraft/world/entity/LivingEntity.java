// Stand-in of the host (Minecraft): an entity with health, attributes, effects and equipment that walks, falls and breathes.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

public abstract class LivingEntity extends Entity {

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    public int deathTime;
    public int hurtTime;
    public int damageCooldownTime;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    public float yBodyRot;
    public float yHeadRot;
    /** Walking input: forward (zza) and sideways (xxa), with the speed set for it. */
    public float zza, xxa;
    private float speed;
    protected boolean jumping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type).createMap();
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.STEP_HEIGHT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.tag().getCompound("attributes").ifPresent(attributes::load);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.tag().put("attributes", attributes.save());
        output.putFloat("Health", health);
    }

    // ---- attributes ----

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    // ---- health ----

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    /** Damage after invulnerability frames, armour and resistance; knocks back from the attacker; dies at 0 health. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableToBase(source) || isDeadOrDying()) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && (fireImmune() || hasEffect(MobEffects.FIRE_RESISTANCE))) return false;
        float dealt = amount;
        if (damageCooldownTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            lastHurt = amount;
            damageCooldownTime = 20;
            hurtTime = 10;
        }
        // The game also weighs armour toughness and the size of the hit, cutting by armour minus
        // damage divided by two plus a quarter of the toughness, held between a fifth of the
        // armour and 20. Here a flat min(20, armour)/25 is used: with 10 armour, 8 damage becomes
        // 4.8 whatever the hit or the toughness. Protection enchantments and absorption hearts are
        // not counted either.
        if (armourApplies(source)) dealt *= 1.0F - Math.min(20.0F, getArmorValue()) / 25.0F;
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null) dealt *= Math.max(0.0F, 1.0F - 0.2F * (resistance.getAmplifier() + 1));
        setHealth(health - dealt);
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ());
        }
        if (isDeadOrDying()) {
            die(source);
        } else {
            SoundEvent hurt = getHurtSound(source);
            if (hurt != null) playSound(hurt, 1.0F, 1.0F);
        }
        return true;
    }

    private static boolean armourApplies(DamageSource source) {
        // The game decides this with the bypasses-armour damage type tag rather than a fixed list
        // of types.
        return !(source.is(DamageTypes.MAGIC) || source.is(DamageTypes.FALL) || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FREEZE)
                || source.is(DamageTypes.GENERIC) || source.is(DamageTypes.GENERIC_KILL));
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) return;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2.0 - x / len * strength, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y,
                v.z / 2.0 - z / len * strength);
        needsSync = true;
    }

    /**
     * Only sound and loot here. The game's death also credits the killer, sets the dying pose,
     * tells clients, and drops equipment and experience.
     */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        SoundEvent death = getDeathSound();
        if (death != null) playSound(death, 1.0F, 1.0F);
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
    }

    /** What its type's loot table gives, dropped where it died. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        var id = getType() == null ? null : getType().getDefaultLootTable();
        var table = id == null ? null : net.minecraft.world.level.storage.loot.LootTable.get(id);
        if (table == null) return;
        for (ItemStack s : table.getRandomItems(null, getRandom())) spawnAtLocation(level, s);
    }

    /** /kill: dies as from damage that nothing withstands. */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        // The safe distance is fixed at 3 and jump boost is ignored here. The game reads the
        // safe-fall-distance and fall-damage-multiplier attributes and plays a landing sound.
        int dmg = Mth.ceil((fallDistance - 3.0) * damageModifier);
        if (dmg <= 0 || !(level() instanceof ServerLevel sl)) return false;
        hurtServer(sl, source, dmg);
        return true;
    }

    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /** Adds the effect, or replaces a weaker or shorter one of the same kind. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // A stronger or longer effect simply replaces the old one here. The game merges it into
        // the old instance, keeping the weaker one hidden so that it resumes when the stronger one
        // ends.
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    protected void tickEffects() {
        var it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance e = it.next();
            // Regeneration is the only effect that acts here. Poison, wither and the others only
            // count down, while the game applies every effect's tick.
            if (e.is(MobEffects.REGENERATION)) {
                int every = Math.max(1, 50 >> e.getAmplifier());
                if (e.getDuration() % every == 0) heal(1.0F);
            }
            if (!e.tick()) it.remove();
        }
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /**
     * Never blocks here, so shields stop nothing, and swing shows no arm movement.
     */
    public boolean isBlocking() { return false; }

    public void swing(InteractionHand hand) {}

    // ---- senses ----

    /** No block stands between the eyes of the two. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (from.distanceTo(to) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    public List<Pose> getDismountPoses() { return List.of(Pose.STANDING); }

    /** Moves to the spot (dropping to the floor below it) if the box fits there. */
    public boolean randomTeleport(double x, double y, double z, boolean effects, Predicate<BlockPos> unused) {
        BlockPos p = BlockPos.containing(x, y, z);
        int floor = level().getMinY();
        while (p.getY() > floor && level().getBlockState(p.below()).getCollisionShape(level(), p.below()).isEmpty()) p = p.below();
        if (p.getY() <= floor) return false;
        double ox = getX(), oy = getY(), oz = getZ();
        teleportTo(x, p.getY(), z);
        // The effects flag is ignored and a spot in liquid is accepted here. The game refuses any
        // box that holds liquid and, when asked, shows the teleport particles.
        if (!level().noCollision(this, getBoundingBox())) {
            teleportTo(ox, oy, oz);
            return false;
        }
        return true;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            aiStep();
            return;
        }
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        breathe();
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
            return;
        }
        aiStep();
    }

    /** Air runs out while the eyes are under water (NeoForge's breathe event may change the amounts); drowning at -20. */
    private void breathe() {
        // Only the eyes being in water decide this here. The game also lets the water-breathing
        // effect, conduit power and respiration keep the air from running out.
        boolean canBreathe = !isEyeInFluid(FluidTags.WATER);
        LivingBreatheEvent e = NeoForge.EVENT_BUS.post(new LivingBreatheEvent(this, canBreathe, 1, 4));
        if (e.canBreathe()) {
            setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + e.getRefillAirAmount()));
        } else {
            setAirSupply(getAirSupply() - e.getConsumeAirAmount());
            if (getAirSupply() <= -20 && level() instanceof ServerLevel sl) {
                setAirSupply(0);
                hurtServer(sl, damageSources().drown(), 2.0F);
            }
        }
    }

    /** The server runs the AI (mobs), then the body moves by its velocity (a client copy follows its server entity). */
    public void aiStep() {
        if (level() instanceof ServerLevel) serverAiStep();
        if (!isLocalInstanceAuthoritative()) return;
        if (jumping && onGround()) jumpFromGround();
        else if (jumping && isInWater()) setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
        travel();
    }

    protected void serverAiStep() {}

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /**
     * The jump is a fixed 0.42 here. The game reads the jump-strength attribute and scales it by
     * the block's jump factor and by jump boost.
     */
    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, 0.42, v.z);
    }

    public void setSpeed(float speed) { this.speed = speed; }

    /** Walks along its heading at its speed (on the ground) or drifts (in the air); gravity and drag; no drag without gravity. */
    protected void travel() {
        if (isPassenger()) return;
        Vec3 v = getDeltaMovement();
        if (zza != 0 || xxa != 0) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double wx = fx * zza + fz * xxa, wz = fz * zza - fx * xxa;
            double len = Math.sqrt(wx * wx + wz * wz);
            double s = speed / Math.max(1.0, len);
            if (onGround() || isInWater() || isNoGravity()) v = new Vec3(wx * s, v.y, wz * s);
            else v = v.add(wx * s * 0.1, 0, wz * s * 0.1);
            // A walker that hits a wall while on the ground is pushed up by 0.42. In the game a
            // walking body does not jump on its own, and low edges are climbed by step height.
            if (horizontalCollision && onGround()) v = new Vec3(v.x, 0.42, v.z);
        }
        if (isNoGravity()) {
            move(MoverType.SELF, v);
            return;
        }
        double gravity = isInWater() ? 0.02 : 0.08;
        v = v.add(0, -gravity, 0);
        setDeltaMovement(v);
        move(MoverType.SELF, getDeltaMovement());
        // Ground drag is fixed at 0.546 (0.6 times 0.91), so ice acts like any other block. The
        // game reads each block's friction and scales walking power by it.
        double drag = isInWater() ? 0.8 : onGround() ? 0.546 : 0.91;
        Vec3 after = getDeltaMovement();
        setDeltaMovement(after.x * drag, after.y * (isInWater() ? 0.8 : 0.98), after.z * drag);
    }
}

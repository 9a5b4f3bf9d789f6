// Stand-in of the host (Minecraft): a living entity run by goals, with target, navigation and move/look controls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity {

    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private LivingEntity target;
    private boolean aggressive;
    private boolean persistenceRequired;
    private boolean noAi;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = new PathNavigation(this);
        registerGoals();
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}

    public MoveControl getMoveControl() { return moveControl; }

    public LookControl getLookControl() { return lookControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public PathNavigation getNavigation() { return navigation; }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean isAggressive() { return aggressive; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    /** A mob without AI runs no goals, navigation or controls (its body still moves by its velocity). */
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean removeWhenFarAway(double distSqr) { return true; }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, SpawnGroupData groupData) {
        // Returns the data unchanged. The game's mobs also get a small random follow-range bonus
        // here and a small chance to be left-handed.
        return groupData;
    }

    /** Monsters leave a peaceful world; unneeded mobs with no player within 128 blocks leave too. */
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && getType().getCategory() == MobCategory.MONSTER) {
            discard();
            return;
        }
        // Only the 128-block removal is kept here. The game also despawns idle mobs beyond 32
        // blocks by chance and reads these distances from the spawn category.
        if (persistenceRequired || level().players().isEmpty()) return;
        Entity nearest = level().getNearestPlayer(this, -1.0);
        if (nearest != null && removeWhenFarAway(nearest.distanceToSqr(this)) && nearest.distanceToSqr(this) > 128.0 * 128.0) {
            discard();
        }
    }

    // ---- combat ----

    /** Within reach: the mob's box grown by about 0.83 blocks sideways touches the target's box. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = Math.sqrt(2.04) - 0.6;
        return getBoundingBox().inflate(reach, 0.0, reach).intersects(target.getBoundingBox());
    }

    /** Hits the target with the attack damage and knockback attributes. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) {
            double kb = getAttribute(Attributes.ATTACK_KNOCKBACK) == null ? 0.0 : getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            // The game also slows the attacker to 0.6 of its horizontal speed after knockback,
            // adds enchantment damage and records the target as its last hurt mob.
            if (kb > 0 && target instanceof LivingEntity le) {
                float yaw = getYRot() * Mth.DEG_TO_RAD;
                le.knockback(kb * 0.5, Math.sin(yaw), -Math.cos(yaw));
            }
        }
        return hurt;
    }

    // ---- sounds ----

    protected SoundEvent getAmbientSound() { return null; }

    public int getAmbientSoundInterval() { return 80; }

    public void playAmbientSound() {
        SoundEvent s = getAmbientSound();
        if (s != null) playSound(s, 1.0F, 1.0F);
    }

    // ---- ticking ----

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    /** Despawn check, target goals, goals, then navigation and the controls. */
    @Override
    protected void serverAiStep() {
        // The game runs the despawn check from the level's entity loop before each tick, not from
        // here. It also runs full target and goal selection only every other tick.
        checkDespawn();
        if (isRemoved() || noAi) return;
        if (target != null && !target.isAlive()) target = null;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}

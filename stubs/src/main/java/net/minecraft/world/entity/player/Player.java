// Stand-in of the host (Minecraft): a player on either side: inventory, abilities, game mode.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final String name;
    private GameType gameMode = GameType.SURVIVAL;
    private float exhaustion;

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    @Override
    public Component getName() { return Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public void onUpdateAbilities() {}

    public GameType gameMode() { return gameMode; }

    /** Sets the game mode and the abilities that go with it. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        this.gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        if (!abilities.mayfly) abilities.flying = false;
        if (mode == GameType.SPECTATOR) abilities.flying = true;
        onUpdateAbilities();
        return true;
    }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    /** Whether this is the player of this client (its own player on the client side). */
    public boolean isLocalPlayer() { return false; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /**
     * These reaches are fixed here, whereas the game reads them from the interaction range
     * attributes.
     */
    public double blockInteractionRange() { return 4.5; }

    public double entityInteractionRange() { return 3.0; }

    /**
     * Statistics are not counted here.
     */
    public void awardStat(Stat<?> stat) {}

    /**
     * Exhaustion only adds up in this field; unlike in the game, nothing uses it to drain food.
     */
    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) exhaustion += amount;
    }

    /**
     * Never sleeping here.
     */
    public boolean isSleeping() { return false; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack);
        else super.setItemSlot(slot, stack);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public boolean isPushedByFluid() { return !abilities.flying; }

    /** A rider holding sneak gets off (a mount event listener may hold it on). */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown()) stopRiding();
        super.rideTick();
    }

    /** Players are not run by AI: they fall and walk by their input keys only; flying ones float. */
    @Override
    protected void travel() {
        if (isPassenger()) return;
        if (abilities.flying) {
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.6));
            return;
        }
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED) * 2.0F);
        super.travel();
    }

    /** Each tick on the server the carried stacks get their inventoryTick (the held ones name their hand). */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty()) s.getItem().inventoryTick(s, sl, this, i == inventory.selected ? EquipmentSlot.MAINHAND : null);
        }
        ItemStack off = getItemBySlot(EquipmentSlot.OFFHAND);
        if (!off.isEmpty()) off.getItem().inventoryTick(off, sl, this, EquipmentSlot.OFFHAND);
    }

    /** A plain melee hit: attack damage plus the held weapon's; on a hit the weapon's after-hit hook runs. */
    public void attack(net.minecraft.world.entity.Entity target) {
        // There are no critical hits, sweeps, knockback or attack cooldown here, unlike in the
        // game.
        if (!(level() instanceof ServerLevel sl)) return;
        ItemStack weapon = getMainHandItem();
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + weapon.getItem().getAttackDamage();
        DamageSource source = sl.damageSources().source(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK, this);
        if (target.hurtServer(sl, source, damage) && target instanceof LivingEntity le) weapon.postHurtEnemy(le, this);
    }

    /**
     * All three message methods do nothing here.
     */
    public void sendSystemMessage(Component message) {}

    public void sendOverlayMessage(Component message) {}

    public void displayClientMessage(Component message, boolean overlay) {}
}

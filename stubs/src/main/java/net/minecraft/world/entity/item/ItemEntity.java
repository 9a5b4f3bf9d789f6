// Stand-in of the host (Minecraft): an item stack lying or falling in the world.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    /** Named after the item it carries. */
    @Override
    public net.minecraft.network.chat.Component getName() { return item.getHoverName(); }

    public void setItem(ItemStack stack) { this.item = stack; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        // Ground friction is fixed at 0.6 here, whereas the game uses the friction of the block
        // underneath.
        double f = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(getDeltaMovement().multiply(f, 0.98, f));
        if (!level().isClientSide() && (++age >= 6000 || item.isEmpty())) discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Never damaged here; in the game, fire, lava or explosions destroy items.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getIntOr("Age", 0);
        item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.Identifier.parse(input.getStringOr("Item", "minecraft:air")))
                .map(i -> new ItemStack(i, input.getIntOr("Count", 1))).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Age", age);
        if (item.isEmpty()) return;
        // Only the item id and the count are saved, so the stack's components are lost on reload,
        // unlike in the game.
        output.putString("Item", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
        output.putInt("Count", item.getCount());
    }
}

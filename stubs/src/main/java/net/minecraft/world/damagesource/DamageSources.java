// Stand-in of the host (Minecraft): makes damage sources of a level's damage types.
package net.minecraft.world.damagesource;

import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Function<ResourceKey<DamageType>, Holder<DamageType>> types;

    /** types: the level's damage type of each key (vanilla's and the mod's data files). */
    public DamageSources(Function<ResourceKey<DamageType>, Holder<DamageType>> types) {
        this.types = types;
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(types.apply(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(types.apply(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(types.apply(key), direct, causing);
    }

    /**
     * Each call builds a new DamageSource, whereas Minecraft's DamageSources makes fixed sources
     * such as generic, fall and onFire once and returns that same object every time.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource fall() { return source(DamageTypes.FALL); }

    public DamageSource fallingBlock(Entity block) { return source(DamageTypes.FALLING_BLOCK, block); }

    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }

    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }

    public DamageSource drown() { return source(DamageTypes.DROWN); }

    public DamageSource freeze() { return source(DamageTypes.FREEZE); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource mobProjectile(Entity projectile, LivingEntity thrower) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, thrower);
    }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
}

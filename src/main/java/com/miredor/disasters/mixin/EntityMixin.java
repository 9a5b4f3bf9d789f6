package com.miredor.disasters.mixin;

import com.miredor.disasters.disaster.FloodWater;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.extensions.IEntityExtension;

import org.spongepowered.asm.mixin.Mixin;

/** Also allows swimming when the eyes are in water and the entity is submerged in flood water. */
@Mixin(Entity.class)
public abstract class EntityMixin implements IEntityExtension {

    @Override
    public boolean canStartSwimming() {
        // The default check goes first; flood water can only add swimming, never remove it.
        if (IEntityExtension.super.canStartSwimming()) return true;
        Entity self = (Entity) (Object) this;
        // The eyes must be in water and the entity must be submerged at 0.1 in flood water.
        return self.isEyeInFluid(FluidTags.WATER)
                && FloodWater.submergedAt(self, 0.1);
    }
}

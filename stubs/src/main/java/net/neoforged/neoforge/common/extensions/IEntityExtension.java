// Stand-in of the host (NeoForge): extra entity behaviour NeoForge adds; here whether it may start swimming.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;

public interface IEntityExtension {

    /** The eyes are in water and the entity is in water. */
    default boolean canStartSwimming() {
        Entity self = (Entity) this;
        return self.isEyeInFluid(FluidTags.WATER) && self.isInWater();
    }
}

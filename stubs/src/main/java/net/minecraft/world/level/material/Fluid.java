// Stand-in of the host (Minecraft): a kind of fluid (water, lava, none).
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;

public abstract class Fluid {

    private final Set<TagKey<Fluid>> tags = new HashSet<>();
    private Holder.Reference<Fluid> holder;
    private final FluidState defaultState = new FluidState(this, 0, false, false);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    /** Stand-in: the fluid tags this fluid is in. */
    public Set<TagKey<Fluid>> tags() {
        return tags;
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        if (holder == null) holder = new Holder.Reference<>(null, this, tags);
        return holder;
    }

    public boolean isEmpty() {
        return false;
    }
}

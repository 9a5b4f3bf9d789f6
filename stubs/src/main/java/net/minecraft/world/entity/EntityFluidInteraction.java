// Stand-in of the host (Minecraft): the fluids an entity is in, one tracker per fluid.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public class EntityFluidInteraction {

    public static class Tracker {
        public double height;
        public boolean eyesInside;
    }

    private final Map<Holder<Fluid>, Tracker> trackers = new HashMap<>();

    public Tracker getOrCreateTrackerFor(Holder<Fluid> fluid) {
        return trackers.computeIfAbsent(fluid, f -> new Tracker());
    }

    /** How high the fluids of the tag stand over the entity's feet (0: it is not in them). */
    public double getFluidHeight(TagKey<Fluid> tag) {
        double height = 0;
        for (Map.Entry<Holder<Fluid>, Tracker> e : trackers.entrySet()) {
            if (e.getKey().is(tag)) height = Math.max(height, e.getValue().height);
        }
        return height;
    }

    /** Whether fluids of the tag cover the entity's eyes. */
    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        for (Map.Entry<Holder<Fluid>, Tracker> e : trackers.entrySet()) {
            if (e.getKey().is(tag) && e.getValue().eyesInside) return true;
        }
        return false;
    }
}

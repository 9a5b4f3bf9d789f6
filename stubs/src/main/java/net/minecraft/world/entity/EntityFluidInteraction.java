// Stand-in of the host (Minecraft): the fluids an entity is in, one tracker per fluid.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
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
}

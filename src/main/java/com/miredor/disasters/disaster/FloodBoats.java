package com.miredor.disasters.disaster;

import com.miredor.disasters.sim.WeatherView;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Boat placement on flood water: when the player aims a boat at the flood
 * surface, the boat is spawned on that surface directly.
 */
public final class FloodBoats {
    private static final double STEP = 0.2;

    private FloodBoats() {}

    /**
     * Places a boat of {@code type} on the flood surface the player is aiming at.
     * Returns null when there is no flood water to place on (or no room for the
     * boat), and PASS when another entity is in the way.
     */
    public static @Nullable InteractionResult use(Level level, Player player, InteractionHand hand,
                                                  EntityType<? extends AbstractBoat> type) {
        WeatherView view = FloodWater.view(level);
        if (view == null || !view.hasWater()) return null;
        Vec3 eye = player.getEyePosition();
        // With the eyes already under the flood surface, return null so normal boat placement
        // handles the use instead.
        if (!Double.isNaN(FloodWater.surfaceOver(level, eye.x, eye.y, eye.z))) return null; // eyes already under the flood

        Vec3 dir = player.getViewVector(1.0F);
        double reach = player.blockInteractionRange();
        // Only water in front of the first block hit counts.
        BlockHitResult terrain = level.clip(new ClipContext(eye, eye.add(dir.scale(reach)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        // Water samples stop at the first block along the look ray, so water behind a wall is
        // never chosen. With no block hit, the full interaction reach is scanned.
        double limit = terrain.getType() == HitResult.Type.MISS ? reach : terrain.getLocation().distanceTo(eye);

        Vec3 where = null;
        // Samples every 0.2 blocks from just in front of the eye, and the first point under a
        // surface wins. A reach of 4.5 gives at most 22 samples.
        for (double t = STEP; t <= limit; t += STEP) {
            Vec3 p = eye.add(dir.scale(t));
            double surface = FloodWater.surfaceOver(level, p.x, p.y, p.z);
            if (!Double.isNaN(surface)) {
                where = new Vec3(p.x, surface, p.z);
                break;
            }
        }
        if (where == null) return null;

        // Something is in the way.
        for (Entity e : level.getEntities(player, player.getBoundingBox().expandTowards(dir.scale(5.0)).inflate(1.0),
                EntitySelector.CAN_BE_PICKED)) {
            // PASS only when the eye lies inside a pickable entity's box, inflated by its pick
            // radius. The search box reaches 5 blocks along the look direction and 1 block around.
            if (e.getBoundingBox().inflate(e.getPickRadius()).contains(eye)) return InteractionResult.PASS;
        }

        ItemStack stack = player.getItemInHand(hand);
        AbstractBoat boat = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (boat == null) return null;
        // Just under the surface.
        boat.setInitialPos(where.x, where.y - 0.1, where.z);
        if (level instanceof ServerLevel serverLevel) {
            // Only the server applies the item stack's spawn configuration.
            EntityType.createDefaultStackConfig(serverLevel, stack, player).apply(boat);
        }
        boat.setYRot(player.getYRot());
        if (!level.noCollision(boat, boat.getBoundingBox())) {
            // Nudge ahead along the horizontal look direction in case the spot itself is occupied.
            boolean placed = false;
            // The 0.001 floor avoids dividing by zero when looking straight up or down.
            double flatLen = Math.max(0.001, Math.hypot(dir.x, dir.z));
            double dx = dir.x / flatLen;
            double dz = dir.z / flatLen;
            for (double t = 0.3; t <= 1.5 && !placed; t += 0.3) {
                double x = where.x + dx * t;
                double z = where.z + dz * t;
                // Sampled 0.3 below the first surface, so a slightly lower surface ahead still
                // counts.
                double surface = FloodWater.surfaceOver(level, x, where.y - 0.3, z);
                if (Double.isNaN(surface)) break; // left the water: stop looking
                boat.setInitialPos(x, surface - 0.1, z);
                placed = level.noCollision(boat, boat.getBoundingBox());
            }
            if (!placed) return null; // no room
        }
        // The client reports SUCCESS without spawning. Only the server adds the boat, emits the
        // event and takes one item.
        if (!level.isClientSide()) {
            level.addFreshEntity(boat);
            level.gameEvent(player, GameEvent.ENTITY_PLACE, where);
            stack.consume(1, player);
        }
        player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
        return InteractionResult.SUCCESS;
    }

    /** The flood surface the player is aiming at (terrain aside), or null. */
    public static @Nullable Vec3 aimedWater(Level level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getViewVector(1.0F);
        double reach = player.blockInteractionRange();
        // Unlike use, terrain does not limit this scan, and a point already under water at the eye
        // is not rejected.
        for (double t = STEP; t <= reach; t += STEP) {
            Vec3 p = eye.add(dir.scale(t));
            double surface = FloodWater.surfaceOver(level, p.x, p.y, p.z);
            if (!Double.isNaN(surface)) return new Vec3(p.x, surface, p.z);
        }
        return null;
    }
}

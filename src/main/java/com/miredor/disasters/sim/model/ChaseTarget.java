/*
 * Holds where a storm should head, either tracking a player or a fixed point, built through follow
 * or pass and round-tripped through a CompoundTag by save and load. Load trusts the stored mode
 * only when a valid player UUID is present; otherwise the target comes back as PASS.
 */
package com.miredor.disasters.sim.model;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jspecify.annotations.Nullable;

/** Where a storm is heading, in world coordinates. */
public final class ChaseTarget {

    /** Head for a player. */
    public static final int FOLLOW = 1;
    /** Head for a fixed point. */
    public static final int PASS = 2;

    /**
     * Starts as FOLLOW, but load overrides a stored FOLLOW with PASS whenever no parseable player
     * is present.
     */
    public int mode = FOLLOW;

    /** The tracked player, only for {@link #FOLLOW}. */
    public @Nullable UUID player;

    /**
     * For FOLLOW these start as the coordinates given to follow; load restores them with 0 as the
     * default.
     */
    public double x;
    public double z;
    /** Ticks to keep holding the storm still. */
    public int rest;
    /**
     * Defaults to -1 both here and in load, so a tag without this key reads back the same value.
     */
    public int ref = -1;
    public boolean auto;
    /** Not persisted by {@link #save()}. */
    public int quick;

    public static ChaseTarget follow(UUID player, double x, double z) {
        ChaseTarget c = new ChaseTarget();
        c.mode = FOLLOW;
        c.player = player;
        c.x = x;
        c.z = z;
        return c;
    }

    public static ChaseTarget pass(double x, double z) {
        ChaseTarget c = new ChaseTarget();
        c.mode = PASS;
        c.x = x;
        c.z = z;
        return c;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("mode", mode);
        // A PASS target has no player, so the key is skipped; load then sees an empty string.
        if (player != null) t.putString("player", player.toString());
        t.putDouble("x", x);
        t.putDouble("z", z);
        t.putInt("rest", rest);
        t.putInt("ref", ref);
        t.putBoolean("auto", auto);
        return t;
    }

    public static ChaseTarget load(CompoundTag t) {
        ChaseTarget c = new ChaseTarget();
        c.mode = t.getIntOr("mode", FOLLOW);
        // An empty or malformed UUID string both force PASS. For example, a FOLLOW tag whose
        // player string is not a valid UUID reloads as PASS with only x and z kept.
        String p = t.getStringOr("player", "");
        if (!p.isEmpty()) {
            try {
                c.player = UUID.fromString(p);
            } catch (IllegalArgumentException e) {
                c.mode = PASS;
            }
        } else {
            c.mode = PASS;
        }
        c.x = t.getDoubleOr("x", 0D);
        c.z = t.getDoubleOr("z", 0D);
        c.rest = t.getIntOr("rest", 0);
        c.ref = t.getIntOr("ref", -1);
        c.auto = t.getBooleanOr("auto", false);
        return c;
    }
}

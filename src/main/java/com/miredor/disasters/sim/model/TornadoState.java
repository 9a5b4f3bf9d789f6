package com.miredor.disasters.sim.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import org.jspecify.annotations.Nullable;

/**
 * Mutable state of a single tornado, synced to clients over the wire and
 * persisted as NBT.
 */
public final class TornadoState {

    /**
     * Phase values go over the wire as a single byte, so any new phase must fit in a signed byte.
     */
    public static final int PHASE_FORMING = 0;   // wall cloud descends, cone grows
    public static final int PHASE_MATURE = 1;    // full width, peak activity
    public static final int PHASE_ROPE_OUT = 2;  // contracting to a rope
    public static final int PHASE_DISSIPATING = 3; // lifting, collapsing

    // legendary / event profiles. 0 = plain supercell tornado.
    public static final int KIND_NORMAL = 0;
    /**
     * Kind values are synced as a byte too. FIRENADO sits below EL_RENO, so isLegendary leaves it
     * out.
     */
    public static final int KIND_FIRENADO = 1;
    public static final int KIND_EL_RENO = 2;
    public static final int KIND_MOORE = 3;
    public static final int KIND_JARRELL = 4;
    public static final int KIND_JOPLIN = 5;
    public static final int KIND_PILGER = 6;
    public static final int KIND_TRI_STATE = 7;
    /**
     * Upper bound checked by isLegendary, so any new kind must go below it and this count must
     * rise with it.
     */
    public static final int KIND_COUNT = 8;

    public int id;
    public int parent = -1;          // id this vortex split from, -1 if none
    public long seed;

    // ---- position & motion ----
    public double x, z;
    public double vx, vz;

    // ---- lifecycle ----
    public int phase;
    public int age;
    public int lifetime;             // baseline ticks

    // ---- geometry (blocks) ----
    public float coreRadius;         // ground funnel radius
    public float targetRadius;       // mature ground-contact radius
    public float topRadius;          // funnel radius at the cloud base
    public float maxWind;            // peak tangential wind
    public float peakWind;           // lifetime high-water mark of maxWind

    // ---- appearance drivers ----
    public float condensation;       // 0..1 funnel condensation
    public float dust;               // 0..1 debris accumulation at the base
    public float rainWrap;           // 0..1 precip curtain wrapping the funnel
    public float tiltX, tiltZ;       // funnel tilt
    public int rotSign = 1;          // +/-1 cyclonic vs anticyclonic
    public int subvortices;          // suction vortices at the base
    public int satelliteOf = -1;     // id of the tornado this one is a satellite of, -1 if none
    public TornadoOrigin origin = TornadoOrigin.SUPERCELL;
    public int efEstimate = -1;
    public float indicatedWind;      // estimated gust (m/s)
    public float debris;             // debris-cloud intensity
    public float groundY = 64;       // local ground level under this funnel
    public float cloudBaseY = 160;   // funnel stretches from ground up to this
    public boolean overWater;        // waterspout / water tornado
    public int formTicks;            // how long the funnel takes to descend from the wall cloud
    public float rope;               // 0 = wide funnel .. 1 = rope
    public float breakup;            // > 0 = shredding into ragged suction vortices

    // ---- legendary profile ----
    public int kind = KIND_NORMAL;
    public float burn;               // firenado burn intensity
    public float widening;           // widening progress

    // ---- per-storm signature ----
    public float p_condTarget = 0.8f;  // how fully it condenses into a funnel
    public float tiltFraction;       // how strongly the funnel leans
    public float leanX = 1f, leanZ;  // direction the funnel leans
    public boolean onshoreAllowed = true; // whether it may move onto land
    public float orbitAngle;         // satellite orbit phase
    public float orbitRadius;        // satellite orbit distance (blocks)
    public int ropeStart;            // age at which this storm roped out
    public int dissipateStart;       // age at which this storm started dissipating
    public float p_baseHeading;      // base travel heading
    public float p_speed;            // storm forward speed
    public float p_fullRadius;       // full radius (blocks)
    public int p_satellites;         // number of satellite vortices
    public float p_fuel = 1f;        // remaining fuel
    public int p_firesStarted;       // how many fires this storm started
    public int p_blocksBurned;       // how many blocks this storm burned
    public int p_twin = -1;          // sibling id, -1 if none
    public float p_finalWind;        // strength at dissipation
    public @Nullable ChaseTarget chase;
    /**
     * NaN by default. It is neither written to the wire nor saved, so a loaded or synced state
     * always starts at NaN.
     */
    public float chaseHeading = Float.NaN;

    // ---- client-interp bookkeeping (not persisted) ----
    public double baseX, baseZ;
    /**
     * Client-side interpolation fields, like baseX/baseZ and receivedAt. Neither write nor save
     * touches them.
     */
    public double prevX, prevZ;
    public long receivedAt;

    public TornadoState() {
    }

    public boolean isFirenado() {
        return kind == KIND_FIRENADO;
    }

    public boolean isElReno() {
        return kind == KIND_EL_RENO;
    }

    public boolean isLegendary() {
        // True only for kinds 2..7. NORMAL, FIRENADO and any out-of-range value from a bad save or
        // packet fall outside.
        return kind >= KIND_EL_RENO && kind < KIND_COUNT;
    }

    public @Nullable String legendName() {
        return switch (kind) {
            case KIND_EL_RENO -> "El Reno";
            case KIND_MOORE -> "Bridge Creek-Moore";
            case KIND_JOPLIN -> "Joplin";
            case KIND_JARRELL -> "Jarrell";
            case KIND_PILGER -> "Pilger";
            case KIND_TRI_STATE -> "Tri-State";
            // NORMAL, FIRENADO and any unknown kind have no legend name.
            default -> null;
        };
    }

    /**
     * Horizontal distance only. It is squared so callers can compare against radius * radius
     * without a sqrt.
     */
    public double distSq(double px, double pz) {
        double dx = px - x, dz = pz - z;
        return dx * dx + dz * dz;
    }

    /** Tick the funnel finishes descending from the wall cloud. */
    public int formEnd() {
        // An explicit formTicks wins. Otherwise lifetime / 8 is clamped to 160..600: lifetime 3000
        // gives 375, 800 gives 160, and 8000 gives 600. The result is never below 1, so formFrac
        // never divides by zero.
        return formTicks > 0 ? formTicks : Math.min(600, Math.max(160, lifetime / 8));
    }

    /** 0 -> 1 through the funnel's descent. */
    public double formFrac() {
        // Clamped, so a negative age reads 0 and any age past formEnd reads 1. Age 150 with
        // formEnd 375 gives 0.4.
        return Math.max(0, Math.min(1, (double) age / formEnd()));
    }

    /** 0 -> 1 wall-cloud strength, eased over the first part of PHASE_FORMING;
     *  1 in every later phase. */
    public float wallCloud() {
        if (phase != PHASE_FORMING) return 1f;
        // Smoothstep over the first 40% of the descent. formFrac 0.2 gives f = 0.5 and a strength
        // of 0.5, and from 0.4 on the strength is 1.
        double f = Math.max(0, Math.min(1, formFrac() / 0.4));
        return (float) (f * f * (3 - 2 * f));
    }

    /** Whether the rotating funnel currently reaches the ground (else a wall cloud). */
    public boolean onGround() {
        // Past FORMING it always counts as grounded. During FORMING, either enough condensation or
        // enough dust means touchdown.
        return phase != PHASE_FORMING || condensation > 0.6f || dust > 0.3f;
    }

    // ---- wire sync ----

    public void write(FriendlyByteBuf buf) {
        // Field order must match read exactly. There is no version or tag, so adding or reordering
        // a field means changing both methods together. Only part of the state is synced: the
        // per-storm signature fields and chase are not sent.
        buf.writeVarInt(id);
        // Shifted by one so the -1 "none" sentinel goes out as 0 rather than a five-byte negative
        // varint. read subtracts the one again.
        buf.writeVarInt(parent + 1);
        buf.writeLong(seed);
        buf.writeDouble(x);
        buf.writeDouble(z);
        // Velocity is narrowed to float on the wire, so clients only see float precision.
        buf.writeFloat((float) vx);
        buf.writeFloat((float) vz);
        buf.writeByte(phase);
        buf.writeVarInt(age);
        buf.writeVarInt(lifetime);
        buf.writeFloat(coreRadius);
        buf.writeFloat(targetRadius);
        buf.writeFloat(topRadius);
        buf.writeFloat(maxWind);
        buf.writeFloat(peakWind);
        buf.writeFloat(condensation);
        buf.writeFloat(dust);
        buf.writeFloat(rainWrap);
        buf.writeFloat(tiltX);
        buf.writeFloat(tiltZ);
        // rotSign and subvortices travel as bytes and readByte is signed, so they must stay within
        // -128..127 to round-trip.
        buf.writeByte(rotSign);
        buf.writeByte(subvortices);
        buf.writeVarInt(satelliteOf + 1);
        // Sent by ordinal, so reordering TornadoOrigin changes what the other side decodes. save
        // stores the name instead.
        buf.writeByte(origin.ordinal());
        buf.writeByte(efEstimate + 1); // -1..5 -> 0..6
        buf.writeFloat(indicatedWind);
        buf.writeFloat(debris);
        buf.writeFloat(groundY);
        buf.writeFloat(cloudBaseY);
        buf.writeBoolean(overWater);
        buf.writeVarInt(formTicks);
        buf.writeFloat(rope);
        buf.writeFloat(breakup);
        buf.writeByte(kind);
        buf.writeFloat(burn);
        buf.writeFloat(widening);
    }

    public static TornadoState read(FriendlyByteBuf buf) {
        TornadoState t = new TornadoState();
        t.id = buf.readVarInt();
        t.parent = buf.readVarInt() - 1;
        t.seed = buf.readLong();
        t.x = buf.readDouble();
        t.z = buf.readDouble();
        t.vx = buf.readFloat();
        t.vz = buf.readFloat();
        t.phase = buf.readByte();
        t.age = buf.readVarInt();
        t.lifetime = buf.readVarInt();
        t.coreRadius = buf.readFloat();
        t.targetRadius = buf.readFloat();
        t.topRadius = buf.readFloat();
        t.maxWind = buf.readFloat();
        t.peakWind = buf.readFloat();
        t.condensation = buf.readFloat();
        t.dust = buf.readFloat();
        t.rainWrap = buf.readFloat();
        t.tiltX = buf.readFloat();
        t.tiltZ = buf.readFloat();
        t.rotSign = buf.readByte();
        t.subvortices = buf.readByte();
        t.satelliteOf = buf.readVarInt() - 1;
        // An ordinal outside VALUES throws here, so both sides must share the same enum order.
        t.origin = TornadoOrigin.VALUES[buf.readByte()];
        t.efEstimate = buf.readByte() - 1;
        t.indicatedWind = buf.readFloat();
        t.debris = buf.readFloat();
        t.groundY = buf.readFloat();
        t.cloudBaseY = buf.readFloat();
        t.overWater = buf.readBoolean();
        t.formTicks = buf.readVarInt();
        t.rope = buf.readFloat();
        t.breakup = buf.readFloat();
        t.kind = buf.readByte();
        t.burn = buf.readFloat();
        t.widening = buf.readFloat();
        return t;
    }

    // ---- persistence ----

    public CompoundTag save() {
        // Keys don't depend on order, unlike the wire format. origin is stored by name, so
        // reordering the enum does not affect saves.
        CompoundTag c = new CompoundTag();
        c.putInt("id", id);
        c.putInt("parent", parent);
        c.putLong("seed", seed);
        c.putDouble("x", x);
        c.putDouble("z", z);
        c.putDouble("vx", vx);
        c.putDouble("vz", vz);
        c.putInt("phase", phase);
        c.putInt("age", age);
        c.putInt("lifetime", lifetime);
        c.putFloat("core", coreRadius);
        c.putFloat("target", targetRadius);
        c.putFloat("top", topRadius);
        c.putFloat("wind", maxWind);
        c.putFloat("peak", peakWind);
        c.putFloat("cond", condensation);
        c.putFloat("dust", dust);
        c.putFloat("rain", rainWrap);
        c.putFloat("tiltX", tiltX);
        c.putFloat("tiltZ", tiltZ);
        c.putInt("rotSign", rotSign);
        c.putInt("sub", subvortices);
        c.putInt("satOf", satelliteOf);
        c.putString("origin", origin.name());
        c.putInt("ef", efEstimate);
        c.putFloat("indicated", indicatedWind);
        c.putFloat("debris", debris);
        c.putFloat("ground", groundY);
        c.putFloat("cloudBase", cloudBaseY);
        c.putBoolean("water", overWater);
        c.putInt("formTicks", formTicks);
        c.putFloat("rope", rope);
        c.putFloat("breakup", breakup);
        c.putFloat("condTarget", p_condTarget);
        c.putFloat("tiltFrac", tiltFraction);
        c.putFloat("leanX", leanX);
        c.putFloat("leanZ", leanZ);
        c.putBoolean("onshore", onshoreAllowed);
        c.putFloat("orbitA", orbitAngle);
        c.putFloat("orbitR", orbitRadius);
        c.putInt("ropeStart", ropeStart);
        c.putInt("dissStart", dissipateStart);
        c.putInt("kind", kind);
        c.putFloat("burn", burn);
        c.putFloat("widening", widening);
        c.putFloat("baseHeading", p_baseHeading);
        c.putFloat("speed", p_speed);
        c.putFloat("fullRadius", p_fullRadius);
        c.putInt("satellites", p_satellites);
        c.putFloat("fuel", p_fuel);
        c.putInt("firesStarted", p_firesStarted);
        c.putInt("blocksBurned", p_blocksBurned);
        c.putInt("twin", p_twin);
        c.putFloat("finalWind", p_finalWind);
        // The key is left out entirely when there is no chase target. load turns its absence back
        // into null.
        if (chase != null) c.put("chase", chase.save());
        return c;
    }

    public static TornadoState load(CompoundTag c) {
        // Every missing key gets its own default. Several of these (core, top, wind, peak, cond,
        // lifetime) differ from the field initializers of a fresh instance.
        TornadoState t = new TornadoState();
        t.id = c.getIntOr("id", 0);
        t.parent = c.getIntOr("parent", -1);
        t.seed = c.getLongOr("seed", 0L);
        t.x = c.getDoubleOr("x", 0);
        t.z = c.getDoubleOr("z", 0);
        t.vx = c.getDoubleOr("vx", 0);
        t.vz = c.getDoubleOr("vz", 0);
        t.phase = c.getIntOr("phase", PHASE_FORMING);
        t.age = c.getIntOr("age", 0);
        t.lifetime = c.getIntOr("lifetime", 3000);
        t.coreRadius = c.getFloatOr("core", 10f);
        t.targetRadius = c.getFloatOr("target", 10f);
        t.topRadius = c.getFloatOr("top", 40f);
        t.maxWind = c.getFloatOr("wind", 30f);
        t.peakWind = c.getFloatOr("peak", 40f);
        t.condensation = c.getFloatOr("cond", 0.5f);
        t.dust = c.getFloatOr("dust", 0f);
        t.rainWrap = c.getFloatOr("rain", 0f);
        t.tiltX = c.getFloatOr("tiltX", 0f);
        t.tiltZ = c.getFloatOr("tiltZ", 0f);
        t.rotSign = c.getIntOr("rotSign", 1);
        t.subvortices = c.getIntOr("sub", 0);
        t.satelliteOf = c.getIntOr("satOf", -1);
        // A stored origin name that no longer matches a constant falls back to SUPERCELL instead
        // of failing the load.
        try {
            t.origin = TornadoOrigin.valueOf(c.getStringOr("origin", "SUPERCELL"));
        } catch (IllegalArgumentException e) {
            t.origin = TornadoOrigin.SUPERCELL;
        }
        t.efEstimate = c.getIntOr("ef", -1);
        t.indicatedWind = c.getFloatOr("indicated", 0f);
        t.debris = c.getFloatOr("debris", 0f);
        t.groundY = c.getFloatOr("ground", 64f);
        t.cloudBaseY = c.getFloatOr("cloudBase", 160f);
        t.overWater = c.getBooleanOr("water", false);
        t.formTicks = c.getIntOr("formTicks", 0);
        t.rope = c.getFloatOr("rope", 0f);
        t.breakup = c.getFloatOr("breakup", 0f);
        t.p_condTarget = c.getFloatOr("condTarget", 0.8f);
        t.tiltFraction = c.getFloatOr("tiltFrac", 0f);
        t.leanX = c.getFloatOr("leanX", 1f);
        t.leanZ = c.getFloatOr("leanZ", 0f);
        t.onshoreAllowed = c.getBooleanOr("onshore", true);
        t.orbitAngle = c.getFloatOr("orbitA", 0f);
        t.orbitRadius = c.getFloatOr("orbitR", 0f);
        t.ropeStart = c.getIntOr("ropeStart", 0);
        t.dissipateStart = c.getIntOr("dissStart", 0);
        t.kind = c.getIntOr("kind", KIND_NORMAL);
        t.burn = c.getFloatOr("burn", 0f);
        t.widening = c.getFloatOr("widening", 0f);
        t.p_baseHeading = c.getFloatOr("baseHeading", 0f);
        t.p_speed = c.getFloatOr("speed", 0f);
        t.p_fullRadius = c.getFloatOr("fullRadius", 0f);
        t.p_satellites = c.getIntOr("satellites", 0);
        t.p_fuel = c.getFloatOr("fuel", 1f);
        t.p_firesStarted = c.getIntOr("firesStarted", 0);
        t.p_blocksBurned = c.getIntOr("blocksBurned", 0);
        t.p_twin = c.getIntOr("twin", -1);
        t.p_finalWind = c.getFloatOr("finalWind", 0f);
        t.chase = c.getCompound("chase").map(ChaseTarget::load).orElse(null);
        return t;
    }
}

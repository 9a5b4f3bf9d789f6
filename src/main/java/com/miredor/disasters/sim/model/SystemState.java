/*
 * Holds the mutable state of one weather system and converts it two ways: write and read stream
 * fields in a fixed positional order over the network, while save and load use named NBT keys with
 * fallback defaults. Boolean traits share the flags bitmask through has and set. The packet omits
 * chase, prevX, prevZ, baseX and baseZ; the NBT form omits the last four of those but keeps chase.
 * Both read and load build a fresh instance, so omitted fields keep their initial values.
 */
package com.miredor.disasters.sim.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import org.jspecify.annotations.Nullable;

/**
 * A weather system drifting over the world, with its network and NBT serialisation.
 */
public final class SystemState {

    /**
     * Each flag is a distinct power of two, so they combine in the flags bitmask; a new flag needs
     * the next unused bit, 4096.
     */
    public static final int FLAG_HAIL = 1;
    public static final int FLAG_CYCLIC = 2;
    public static final int FLAG_HIGH_PRECIP = 4;
    public static final int FLAG_LOW_PRECIP = 8;
    public static final int FLAG_BOW_ECHO = 16;
    public static final int FLAG_DERECHO = 32;
    public static final int FLAG_OVER_WATER = 64;
    /** Snow rather than rain on the ground. */
    public static final int FLAG_SNOW = 128;
    public static final int FLAG_RAPID_INTENSIFICATION = 256;
    public static final int FLAG_EYEWALL_REPLACEMENT = 512;
    public static final int FLAG_UNDERSEA = 1024;
    public static final int FLAG_COMMAND = 2048;

    public int id;
    public SystemKind kind = SystemKind.STORM_CELL;
    public CellType cellType = CellType.CUMULUS;
    public long seed;

    public double x;
    public double z; // block-plane position
    /**
     * Neither write nor save includes prevX and prevZ, so they keep their initial value after read
     * or load.
     */
    public double prevX;
    public double prevZ;
    public double vx;
    public double vz; // block-plane velocity

    public float radius; // horizontal half-width, blocks
    public float intensity; // 0..1 current state
    public float peak; // 0..1 ceiling it grows toward
    public int age;
    public int lifetime; // ticks

    // cloud vertical extent
    public float cloudBase = 165F; // world-ish Y of cloud base
    public float cloudTop = 230F; // world-ish Y of anvil top

    public float precip; // 0..1 falling precipitation
    public float hail; // 0..1 hail share of the precipitation
    public float lightning; // 0..1 thunderstorm flash intensity
    public float rotation; // 0..1 rotation / organisation
    public int rotSign = 1; // spiral direction
    public float dirX = 1F;
    public float dirZ; // heading unit vector
    public float length; // squall / bow-echo length along heading
    /**
     * RainStyle.of rounds p2 and uses it as the rain style index.
     */
    public float p1, p2, p3, p4; // kind-specific parameters

    public int flags;
    /**
     * Sent as group + 1 so the default -1 goes out as 0.
     */
    public int group = -1;
    public int stage;
    public @Nullable ChaseTarget chase;
    /**
     * baseX and baseZ are neither sent nor saved.
     */
    public double baseX;
    public double baseZ;

    // Not in the network packet or the saved data.
    public long receivedAt;

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Example: with flags 5 (HAIL and HIGH_PRECIP), set(FLAG_HAIL, false) clears bit 1 and leaves
     * 4.
     */
    public void set(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    /** 2D distance², horizontal plane. */
    public double distSq(double px, double pz) {
        // Skips the square root so the result can be compared against a squared distance; a point
        // 3 blocks off in x and 4 in z gives 25.
        double dx = px - x;
        double dz = pz - z;
        return dx * dx + dz * dz;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        // Enum constants travel as ordinals, so both sides must declare them in the same order for
        // read to decode them.
        buf.writeByte(kind.ordinal());
        buf.writeByte(cellType.ordinal());
        buf.writeLong(seed);
        buf.writeDouble(x);
        buf.writeDouble(z);
        // Velocity is narrowed to float here, but position is sent as double, so the receiver gets
        // a less precise velocity than the sender holds.
        buf.writeFloat((float) vx);
        buf.writeFloat((float) vz);
        buf.writeFloat(radius);
        buf.writeFloat(intensity);
        buf.writeFloat(peak);
        buf.writeVarInt(age);
        buf.writeVarInt(lifetime);
        buf.writeFloat(cloudBase);
        buf.writeFloat(cloudTop);
        buf.writeFloat(precip);
        buf.writeFloat(hail);
        buf.writeFloat(lightning);
        buf.writeFloat(rotation);
        // Written as one byte; readByte is signed, so -1 comes back as -1.
        buf.writeByte(rotSign);
        buf.writeFloat(dirX);
        buf.writeFloat(dirZ);
        buf.writeFloat(length);
        buf.writeFloat(p1);
        buf.writeFloat(p2);
        buf.writeFloat(p3);
        buf.writeFloat(p4);
        buf.writeVarInt(flags);
        // Shifting by one keeps the default -1 non-negative; read subtracts it again.
        buf.writeVarInt(group + 1);
        // Only values from -128 to 127 read back unchanged, because readByte returns a signed
        // byte.
        buf.writeByte(stage);
    }

    /**
     * Must read the same fields in the same order and types as write, or every later field is
     * misread.
     */
    public static SystemState read(FriendlyByteBuf buf) {
        SystemState s = new SystemState();
        s.id = buf.readVarInt();
        // An ordinal outside the array throws ArrayIndexOutOfBoundsException rather than falling
        // back to a default.
        s.kind = SystemKind.VALUES[buf.readByte()];
        s.cellType = CellType.VALUES[buf.readByte()];
        s.seed = buf.readLong();
        s.x = buf.readDouble();
        s.z = buf.readDouble();
        s.vx = buf.readFloat();
        s.vz = buf.readFloat();
        s.radius = buf.readFloat();
        s.intensity = buf.readFloat();
        s.peak = buf.readFloat();
        s.age = buf.readVarInt();
        s.lifetime = buf.readVarInt();
        s.cloudBase = buf.readFloat();
        s.cloudTop = buf.readFloat();
        s.precip = buf.readFloat();
        s.hail = buf.readFloat();
        s.lightning = buf.readFloat();
        s.rotation = buf.readFloat();
        s.rotSign = buf.readByte();
        s.dirX = buf.readFloat();
        s.dirZ = buf.readFloat();
        s.length = buf.readFloat();
        s.p1 = buf.readFloat();
        s.p2 = buf.readFloat();
        s.p3 = buf.readFloat();
        s.p4 = buf.readFloat();
        s.flags = buf.readVarInt();
        s.group = buf.readVarInt() - 1;
        s.stage = buf.readByte();
        return s;
    }

    /**
     * Enums are stored by name, so reordering constants does not affect saved data, and velocity
     * keeps full double precision here.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putString("kind", kind.name());
        t.putString("cell", cellType.name());
        t.putLong("seed", seed);
        t.putDouble("x", x);
        t.putDouble("z", z);
        t.putDouble("vx", vx);
        t.putDouble("vz", vz);
        t.putFloat("radius", radius);
        t.putFloat("intensity", intensity);
        t.putFloat("peak", peak);
        t.putInt("age", age);
        t.putInt("lifetime", lifetime);
        t.putFloat("base", cloudBase);
        t.putFloat("top", cloudTop);
        t.putFloat("precip", precip);
        t.putFloat("hail", hail);
        t.putFloat("lightning", lightning);
        t.putFloat("rotation", rotation);
        t.putInt("rotSign", rotSign);
        t.putFloat("dirX", dirX);
        t.putFloat("dirZ", dirZ);
        t.putFloat("length", length);
        t.putFloat("p1", p1);
        t.putFloat("p2", p2);
        t.putFloat("p3", p3);
        t.putFloat("p4", p4);
        t.putInt("flags", flags);
        t.putInt("group", group);
        t.putInt("stage", stage);
        // The chase target persists only through NBT; write never sends it.
        if (chase != null) t.put("chase", chase.save());
        return t;
    }

    public static SystemState load(CompoundTag t) {
        SystemState s = new SystemState();
        s.id = t.getIntOr("id", 0);
        // Both names are parsed in one try, so one bad name resets both. For example, kind
        // "BLIZZARD" with an unknown cell name loads as STORM_CELL and CUMULUS.
        try {
            s.kind = SystemKind.valueOf(t.getStringOr("kind", "STORM_CELL"));
            s.cellType = CellType.valueOf(t.getStringOr("cell", "CUMULUS"));
        } catch (IllegalArgumentException e) {
            s.kind = SystemKind.STORM_CELL;
            s.cellType = CellType.CUMULUS;
        }
        s.seed = t.getLongOr("seed", 0L);
        s.x = t.getDoubleOr("x", 0D);
        s.z = t.getDoubleOr("z", 0D);
        s.vx = t.getDoubleOr("vx", 0D);
        s.vz = t.getDoubleOr("vz", 0D);
        // These fallbacks differ from the field initialisers: radius 200, peak 0.5 and lifetime
        // 6000 versus 0 on a new instance.
        s.radius = t.getFloatOr("radius", 200F);
        s.intensity = t.getFloatOr("intensity", 0F);
        s.peak = t.getFloatOr("peak", 0.5F);
        s.age = t.getIntOr("age", 0);
        s.lifetime = t.getIntOr("lifetime", 6000);
        s.cloudBase = t.getFloatOr("base", 165F);
        s.cloudTop = t.getFloatOr("top", 230F);
        s.precip = t.getFloatOr("precip", 0F);
        s.hail = t.getFloatOr("hail", 0F);
        s.lightning = t.getFloatOr("lightning", 0F);
        s.rotation = t.getFloatOr("rotation", 0F);
        s.rotSign = t.getIntOr("rotSign", 1);
        s.dirX = t.getFloatOr("dirX", 1F);
        s.dirZ = t.getFloatOr("dirZ", 0F);
        s.length = t.getFloatOr("length", 0F);
        s.p1 = t.getFloatOr("p1", 0F);
        s.p2 = t.getFloatOr("p2", 0F);
        s.p3 = t.getFloatOr("p3", 0F);
        s.p4 = t.getFloatOr("p4", 0F);
        s.flags = t.getIntOr("flags", 0);
        s.group = t.getIntOr("group", -1);
        s.stage = t.getIntOr("stage", 0);
        // A missing chase compound leaves chase null.
        s.chase = t.getCompound("chase").map(ChaseTarget::load).orElse(null);
        return s;
    }
}

package com.miredor.disasters.block.entity;

import com.miredor.disasters.block.InstrumentBlock;
import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.client.ClientHooks;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.instrument.Instruments;
import com.miredor.disasters.instrument.Radar;
import com.miredor.disasters.instrument.StationLogic;
import com.miredor.disasters.instrument.Warnings;
import com.miredor.disasters.registry.DDBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Backing store for the instrument family: live/derived readings, a ring of
 * history for scrolling trace displays, station status, and upper-air
 * soundings received from incoming balloons.
 */
public class InstrumentBlockEntity extends BlockEntity {
    /**
     * Ring length: the newest 120 samples, one per sample interval.
     */
    public static final int HISTORY = 120;
    /** Live values, meaning depends on {@link InstrumentType}. */
    public final float[] values = new float[8];
    /** True rolling history for the traces; wraps via {@link #historyHead}. */
    public final float[] historyA = new float[HISTORY];
    public final float[] historyB = new float[HISTORY];
    public int historyCount;
    public int historyHead;

    /**
     * 3 is also the load default, so a fresh and a reloaded station agree.
     */
    public int status = 3;
    public float accum;
    public float maxA;
    public float minB;

    public int redstone;
    public int threshold = 1;
    public boolean active;
    public String display = "";

    /** Upper-air profile: 13 levels of 5 values each, followed by 6 index values. */
    public float[] profile = new float[0];

    // Sounding lifecycle, all client visible: IDLE (never flown) → RISING (balloon in the
    // air, profile drip-feeding) → COMPLETE (a sounding to interpret) | LOST (a busted
    // flight, no usable data).
    public long lastLaunch;
    public static final int SOUNDING_NONE = 0;
    public static final int SOUNDING_RISING = 1;
    public static final int SOUNDING_COMPLETE = 2;
    public static final int SOUNDING_LOST = 3;
    /** Why a flight stopped. */
    public static final int LOST_NONE = 0, LOST_POPPED = 1, LOST_SNAGGED = 2,
            LOST_TORNADO = 3, LOST_SIGNAL = 4;
    /** Sampling levels needed before a sounding is usable for indices. */
    public static final int INDEX_LEVELS = 7;
    /** Full profile staged while RISING; dribbled into {@link #profile} level by level. */
    public float[] pendingProfile = new float[0];
    public int soundingLevels;
    public int soundingState = SOUNDING_NONE;
    public int soundingLoss = LOST_NONE;
    /** Balloon altitude in km while RISING (drives the instrument screen's ascent readout). */
    public float balloonKm;
    /** Climb-leg drift accumulated by the balloon. */
    public float balloonDriftX, balloonDriftZ;
    /** The in-flight balloon entity while this station is waiting on it, or -1. */
    public int balloonEntityId = -1;

    /** Most recent weather-radar scan (null until one runs). */
    public com.miredor.disasters.instrument.Radar.Image radarImage;
    public long radarImageTime;

    /** Cached report lines and extra geometry. */
    public List<String> cachedLines = List.of();
    public float[] cachedExtra = new float[0];

    private int sampleTimer;

    public InstrumentBlockEntity(BlockPos pos, BlockState state) {
        super(DDBlocks.INSTRUMENT_BE.get(), pos, state);
    }

    public InstrumentType type() {
        return getBlockState().getBlock() instanceof InstrumentBlock b ? b.type() : InstrumentType.ANEMOMETER;
    }

    public int intervalTicks() {
        // Scales the type's interval by the configured ticks over 20; e.g. interval 40 with config
        // 10 gives 20 ticks, and interval 1 with config 10 would divide down to 0, so it is
        // clamped to 1.
        return Math.max(1, type().interval
                * com.miredor.disasters.config.DDConfig.SERVER.instrumentUpdateTicks.get() / 20);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, InstrumentBlockEntity be) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Flights are watched every tick; readings still run at their sample cadence below.
        if (be.soundingState == SOUNDING_RISING) {
            StationLogic.watchBalloon(server, be);
        }
        // sampleTimer is not saved, so the cadence restarts from 0 after a load.
        if (++be.sampleTimer < be.intervalTicks()) {
            return;
        }
        be.sampleTimer = 0;
        // Snapshot before sampling so only real changes trigger neighbour or client updates.
        int oldRedstone = be.redstone;
        boolean oldActive = be.active;
        String oldDisplay = be.display;
        InstrumentType type = be.type();
        if (type.isSensor()) {
            be.status = Instruments.read(server, be);
            be.push(be.values[0], be.values[1]);
            Warnings.fromSensor(server, be);
        } else {
            StationLogic.tick(server, be);
        }
        be.setChanged();
        if (oldRedstone != be.redstone) {
            level.updateNeighborsAt(pos, state.getBlock());
        }
        // only push a block-entity packet when what clients render actually changed
        if (oldActive != be.active || !oldDisplay.equals(be.display)) {
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    // ---- sounding lifecycle --------------------------------------------------------

    /** A balloon has been released; the profile is staged for a slow drip-feed. */
    public void startSounding(float[] full, long now) {
        // profile is sized to match the staged array; receiveSoundingLevel refuses to copy when
        // the lengths differ.
        pendingProfile = full;
        profile = new float[full.length];
        soundingLevels = 0;
        soundingState = SOUNDING_RISING;
        soundingLoss = LOST_NONE;
        balloonKm = 0f;
        balloonDriftX = 0f;
        balloonDriftZ = 0f;
        lastLaunch = now;
        // Level 0 reaches the screen the moment the balloon is released.
        receiveSoundingLevel(0);
    }

    /** Dribble one level of the staged profile down the line to the screen. */
    public void receiveSoundingLevel(int i) {
        int stride = 5;
        int indices = 13 * stride;
        // Needs 13 levels of 5 floats plus 6 index values, so at least 71 floats staged.
        if (soundingState != SOUNDING_RISING || i < 0 || i >= 13
                || pendingProfile.length < indices + 6
                || profile.length != pendingProfile.length) {
            return;
        }
        System.arraycopy(pendingProfile, i * stride, profile, i * stride, stride);
        // max keeps the count from dropping when a level is repeated or arrives out of order.
        soundingLevels = Math.max(soundingLevels, i + 1);
        // The 6 index values at offset 65 appear only once 7 levels are in, and are re-copied with
        // each later level.
        if (soundingLevels >= INDEX_LEVELS) {
            System.arraycopy(pendingProfile, indices, profile, indices, 6);
        }
        setChanged();
    }

    /** Close the flight: complete (data usable) or lost (a busted ascent, no data). */
    public void endSounding(int loss) {
        if (soundingState != SOUNDING_RISING) {
            return;
        }
        // only a flight without loss that reached all 13 levels counts as complete;
        // a lost flight with no given reason is recorded as a lost signal
        soundingState = loss == LOST_NONE && soundingLevels >= 13 ? SOUNDING_COMPLETE : SOUNDING_LOST;
        soundingLoss = soundingState == SOUNDING_COMPLETE ? LOST_NONE
                : (loss == LOST_NONE ? LOST_SIGNAL : loss);
        // The staged profile is dropped; profile keeps whatever levels already arrived, even for a
        // lost flight.
        pendingProfile = new float[0];
        setChanged();
    }

    /** True once enough levels have arrived to trust for indices and advice. */
    public boolean usableSounding() {
        // A lost flight with at least 7 levels still counts as usable.
        return profile.length > 0 && soundingLevels >= INDEX_LEVELS;
    }

    public void push(float a, float b) {
        historyA[historyHead] = a;
        historyB[historyHead] = b;
        // historyHead is the next slot to write, so the newest sample sits at head - 1.
        historyHead = (historyHead + 1) % HISTORY;
        // Saturates at 120 once the ring has wrapped.
        historyCount = Math.min(HISTORY, historyCount + 1);
    }

    /** Sample {@code back} samples ago (0 = newest). 0 if not yet recorded. */
    public float history(float[] h, int back) {
        if (historyCount == 0) {
            return 0f;
        }
        int b = Math.min(back, historyCount - 1);
        // floorMod wraps negative indices; e.g. head 0, back 0 reads slot 119.
        return h[Math.floorMod(historyHead - 1 - b, HISTORY)];
    }

    /** Change of a live value against the history {@code samples} back. */
    public float trend(int slot, int samples) {
        // Needs two samples so there is an older value to compare against.
        if (historyCount < 2) {
            return 0f;
        }
        float now = values[slot];
        float then = history(slot == 1 ? historyB : historyA, Math.min(samples, historyCount - 1));
        return now - then;
    }

    /** Oldest-to-newest copy for display. */
    public float[] historyOrdered(float[] h) {
        // Empty when nothing has been recorded yet.
        float[] out = new float[historyCount];
        for (int i = 0; i < historyCount; i++) {
            out[i] = history(h, historyCount - 1 - i);
        }
        return out;
    }

    // ---- persistence ----------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        CompoundTag t = new CompoundTag();
        t.putInt("status", status);
        t.putFloat("accum", accum);
        t.putFloat("maxA", maxA);
        t.putFloat("minB", minB);
        t.putInt("redstone", redstone);
        t.putInt("threshold", threshold);
        t.putBoolean("active", active);
        t.putString("display", display);
        t.putInt("hCount", historyCount);
        t.putInt("hHead", historyHead);
        // Floats are stored as raw int bits, so every value round-trips exactly.
        t.putIntArray("hA", toBits(historyA));
        t.putIntArray("hB", toBits(historyB));
        t.putIntArray("vals", toBits(values));
        t.putIntArray("profile", toBits(profile));
        t.putLong("lastLaunch", lastLaunch);
        t.putInt("sLevels", soundingLevels);
        t.putInt("sState", soundingState);
        t.putInt("sLoss", soundingLoss);
        t.putFloat("sKm", balloonKm);
        // The staged profile, balloon drift and entity id are not stored, so a flight cannot
        // resume after a reload.
        out.store("dd", CompoundTag.CODEC, t);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        CompoundTag t = in.read("dd", CompoundTag.CODEC).orElse(new CompoundTag());
        status = t.getIntOr("status", 3);
        accum = t.getFloatOr("accum", 0f);
        maxA = t.getFloatOr("maxA", 0f);
        minB = t.getFloatOr("minB", 0f);
        redstone = t.getIntOr("redstone", 0);
        threshold = t.getIntOr("threshold", 1);
        active = t.getBooleanOr("active", false);
        display = t.getStringOr("display", "");
        // Clamped so a bad save can never index outside the ring.
        historyCount = Math.min(HISTORY, t.getIntOr("hCount", 0));
        historyHead = Math.floorMod(t.getIntOr("hHead", 0), HISTORY);
        // Only the overlapping length is copied; a shorter saved array leaves the remaining slots
        // as they were.
        fromBits(t.getIntArray("hA").orElse(new int[0]), historyA);
        fromBits(t.getIntArray("hB").orElse(new int[0]), historyB);
        fromBits(t.getIntArray("vals").orElse(new int[0]), values);
        int[] p = t.getIntArray("profile").orElse(new int[0]);
        // Unlike the fixed arrays, profile takes the saved length, possibly 0.
        profile = new float[p.length];
        fromBits(p, profile);
        lastLaunch = t.getLongOr("lastLaunch", 0L);
        // a flight can't outlive a reload: downgrade one caught mid-rise, and default
        // data without a saved state to a finished sounding or idle
        soundingState = t.getIntOr("sState", -1);
        soundingLevels = t.getIntOr("sLevels", 0);
        soundingLoss = t.getIntOr("sLoss", 0);
        balloonKm = t.getFloatOr("sKm", 0f);
        if (soundingState < 0) {
            // Saved profile data with no state is treated as a full 13-level sounding.
            soundingState = profile.length > 0 ? SOUNDING_COMPLETE : SOUNDING_NONE;
            soundingLevels = profile.length > 0 ? 13 : 0;
        } else if (soundingState == SOUNDING_RISING) {
            // The staged profile was not saved, so a mid-rise flight can only end as a lost
            // signal.
            soundingState = SOUNDING_LOST;
            soundingLoss = LOST_SIGNAL;
        }
    }

    private static int[] toBits(float[] f) {
        int[] out = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            out[i] = Float.floatToIntBits(f[i]);
        }
        return out;
    }

    private static void fromBits(int[] in, float[] out) {
        for (int i = 0; i < Math.min(in.length, out.length); i++) {
            out[i] = Float.intBitsToFloat(in[i]);
        }
    }

    // ---- client sync ------------------------------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        // resume the siren if it was already sounding when loaded
        if (level != null && level.isClientSide() && active && type() == InstrumentType.TORNADO_SIREN) {
            com.miredor.disasters.client.ClientHooks.sirenState(worldPosition, true);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries only what clients render: active, display and the live values.
        CompoundTag t = new CompoundTag();
        t.putBoolean("active", active);
        t.putString("display", display);
        t.putIntArray("vals", toBits(values));
        return t;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet body comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ValueInput in) {
        // Updates arriving later go through the same path as the initial tag.
        handleUpdateTag(in);
    }

    @Override
    public void handleUpdateTag(ValueInput in) {
        active = in.getBooleanOr("active", false);
        display = in.getStringOr("display", "");
        // A missing vals array leaves the current values untouched.
        fromBits(in.getIntArray("vals").orElse(new int[0]), values);
        // start/stop the siren loop on the client
        if (level != null && level.isClientSide() && type() == InstrumentType.TORNADO_SIREN) {
            // Every update re-syncs the siren loop with active, starting or stopping it.
            com.miredor.disasters.client.ClientHooks.sirenState(worldPosition, active);
        }
    }
}

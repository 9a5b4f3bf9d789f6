/*
 * Defines the custom packet payloads for the weather instruments and radar as records. Each record
 * has a type id built through the mod's id helper and a stream codec whose reader must consume
 * fields in exactly the order its writer emits them. Shared static helpers encode float arrays and
 * string lists as a varint count followed by the elements. Their readers limit the count before
 * reading, so a large or bad length from the other side does not drive allocation.
 */
package com.miredor.disasters.net;

import com.miredor.disasters.DynamicDisasters;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Network payloads for the weather instruments. */
public final class InstrumentPayloads {
    private InstrumentPayloads() {}

    /**
     * Generic so each record's TYPE field infers its own payload type from the assignment, without
     * a cast.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(DynamicDisasters.id(path));
    }

    /**
     * Writes the array length as a varint prefix, which readFloats reads back and checks.
     */
    static void writeFloats(FriendlyByteBuf buf, float[] values) {
        buf.writeVarInt(values.length);
        for (float v : values) buf.writeFloat(v);
    }

    /**
     * Throws before allocating when the count is negative or above max. For example, a View values
     * count of 100 against max 64 fails instead of creating the array. A negative count can appear
     * because a varint can decode to any int.
     */
    static float[] readFloats(FriendlyByteBuf buf, int max) {
        int n = buf.readVarInt();
        if (n < 0 || n > max) throw new IllegalArgumentException("Too many values: " + n);
        float[] values = new float[n];
        for (int i = 0; i < n; i++) values[i] = buf.readFloat();
        return values;
    }

    /**
     * Each string is written with the same 512 limit that readLines reads with, so the two sides
     * agree on the per-line bound.
     */
    static void writeLines(FriendlyByteBuf buf, List<String> lines) {
        buf.writeVarInt(lines.size());
        for (String s : lines) buf.writeUtf(s, 512);
    }

    static List<String> readLines(FriendlyByteBuf buf) {
        // Clamps the count to 256 instead of throwing as readFloats does. A sent count of 300
        // reads 256 strings and leaves the remaining entries in the buffer.
        int n = Math.min(buf.readVarInt(), 256);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf(512));
        return out;
    }

    /** An action on the instrument at {@code pos}, with one argument. */
    public record Action(BlockPos pos, int action, int arg) implements CustomPacketPayload {
        /**
         * Values for the action field; the codec sends the int unchanged and does not check it
         * against these codes.
         */
        public static final int REFRESH = 0;
        public static final int THRESHOLD = 1;
        public static final int RESET = 2;
        public static final int LAUNCH = 3;
        public static final int CREATIVE = 4;
        public static final int RADAR = 5;

        public static final CustomPacketPayload.Type<Action> TYPE =
                InstrumentPayloads.typeOf("instrument_action");
        /**
         * The writer order pos, action, arg must match the constructor argument order in the
         * reader below.
         */
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeBlockPos(value.pos);
                    buf.writeVarInt(value.action);
                    buf.writeVarInt(value.arg);
                },
                buf -> new Action(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Instrument readings, history series and settings for the instrument screen. */
    public record View(
            BlockPos pos, int instrument, int status, boolean open,
            float[] values, List<String> lines,
            float[] histA, float[] histB, String labelA, String labelB,
            int threshold, boolean active, float[] extra
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE =
                InstrumentPayloads.typeOf("instrument_view");
        /**
         * Per-field read limits are 64 values, 4096 points for each history series, 16384 extra
         * floats and 64 characters for each label. Writer order and reader order must stay
         * identical whenever a field is added.
         */
        public static final StreamCodec<FriendlyByteBuf, View> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeBlockPos(value.pos);
                    buf.writeVarInt(value.instrument);
                    buf.writeVarInt(value.status);
                    buf.writeBoolean(value.open);
                    writeFloats(buf, value.values);
                    writeLines(buf, value.lines);
                    writeFloats(buf, value.histA);
                    writeFloats(buf, value.histB);
                    buf.writeUtf(value.labelA, 64);
                    buf.writeUtf(value.labelB, 64);
                    buf.writeVarInt(value.threshold);
                    buf.writeBoolean(value.active);
                    writeFloats(buf, value.extra);
                },
                buf -> new View(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                        buf.readBoolean(), readFloats(buf, 64), readLines(buf),
                        readFloats(buf, 4096), readFloats(buf, 4096),
                        buf.readUtf(64), buf.readUtf(64), buf.readVarInt(), buf.readBoolean(),
                        readFloats(buf, 16384))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A weather alert; the level is sent shifted up by one. */
    public record Alert(int level, String title, String text, double x, double z)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Alert> TYPE =
                InstrumentPayloads.typeOf("weather_alert");
        public static final StreamCodec<FriendlyByteBuf, Alert> CODEC = StreamCodec.of(
                (buf, value) -> {
                    // Shifting by one maps level -1 to 0, and the reader subtracts one to restore
                    // -1. A varint holding a negative int always takes five bytes, while 0 takes
                    // one.
                    buf.writeVarInt(value.level + 1);
                    buf.writeUtf(value.title, 128);
                    buf.writeUtf(value.text, 512);
                    buf.writeDouble(value.x);
                    buf.writeDouble(value.z);
                },
                buf -> new Alert(buf.readVarInt() - 1, buf.readUtf(128), buf.readUtf(512),
                        buf.readDouble(), buf.readDouble())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Radar snapshot for the radar screen. */
    public record RadarView(
            BlockPos pos, BlockPos radarPos, boolean open, boolean dual,
            float range, int size, byte[] refl, byte[] vel, byte[] zdr, byte[] cc,
            float[] marks, List<String> lines
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RadarView> TYPE =
                InstrumentPayloads.typeOf("radar_view");
        /**
         * Each byte array is written with its own length prefix. The size value travels separately
         * as a varint.
         */
        public static final StreamCodec<FriendlyByteBuf, RadarView> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeBlockPos(value.pos);
                    buf.writeBlockPos(value.radarPos);
                    buf.writeBoolean(value.open);
                    buf.writeBoolean(value.dual);
                    buf.writeFloat(value.range);
                    buf.writeVarInt(value.size);
                    buf.writeByteArray(value.refl);
                    buf.writeByteArray(value.vel);
                    buf.writeByteArray(value.zdr);
                    buf.writeByteArray(value.cc);
                    writeFloats(buf, value.marks);
                    writeLines(buf, value.lines);
                },
                buf -> new RadarView(buf.readBlockPos(), buf.readBlockPos(),
                        buf.readBoolean(), buf.readBoolean(),
                        buf.readFloat(), buf.readVarInt(),
                        buf.readByteArray(65536), buf.readByteArray(65536),
                        buf.readByteArray(65536), buf.readByteArray(65536),
                        readFloats(buf, 6000), readLines(buf))
        );

        /**
         * Returns the shared TYPE, which is the id the codec is looked up by for this payload.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

/*
 * Defines the custom payload records exchanged between server and client, each with a Type id
 * under the mod's namespace and a StreamCodec. The larger payloads route their codec through write
 * and read methods that put fields in a fixed order, and nested SystemState or TornadoState
 * entries serialize themselves. Smaller records build their codec inline from two lambdas. Each
 * read must consume exactly the fields its write produced, in the same order, so any change has to
 * be made to both halves together.
 */
package com.miredor.disasters.net;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** All custom payloads, with hand-written stream codecs (see {@link SystemState}). */
public final class DDPayloads {

    private DDPayloads() {}

    /**
     * T is inferred from the field the result is assigned to. The path is turned into an
     * identifier by DynamicDisasters.id.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(DynamicDisasters.id(path));
    }

    // -------------------------------------------------------------------
    // Server -> client
    // -------------------------------------------------------------------

    /** Everything a client needs to render the atmosphere. Sent per player, near-field only. */
    public record StormSync(long gameTime, long seed,
                            float bgU, float bgV, float cloudiness,
                            float cumulusBase, float cumulusTop,
                            float overlayRain, float overlayThunder, float seasonWarmth,
                            List<SystemState> systems) implements CustomPacketPayload {

        public static final Type<StormSync> TYPE = typeOf("storm_sync");
        public static final StreamCodec<FriendlyByteBuf, StormSync> CODEC = StreamCodec.of(
                (buf, p) -> p.write(buf),
                StormSync::read);

        /**
         * Ten scalar fields come first in declaration order, then a varint count and the systems;
         * read mirrors this sequence exactly.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeLong(gameTime);
            buf.writeLong(seed);
            buf.writeFloat(bgU);
            buf.writeFloat(bgV);
            buf.writeFloat(cloudiness);
            buf.writeFloat(cumulusBase);
            buf.writeFloat(cumulusTop);
            buf.writeFloat(overlayRain);
            buf.writeFloat(overlayThunder);
            buf.writeFloat(seasonWarmth);
            buf.writeVarInt(systems.size());
            // Each SystemState writes its own fields, so the layout of this list is defined by
            // SystemState.write and SystemState.read.
            for (SystemState s : systems) s.write(buf);
        }

        static StormSync read(FriendlyByteBuf buf) {
            long gt = buf.readLong();
            long seed = buf.readLong();
            float u = buf.readFloat();
            float v = buf.readFloat();
            float cl = buf.readFloat();
            float cb = buf.readFloat();
            float ct = buf.readFloat();
            float or = buf.readFloat();
            float ot = buf.readFloat();
            float sw = buf.readFloat();
            // The count is clamped to 512 before it sizes the ArrayList, so a large varint cannot
            // force a large allocation.
            int n = Math.min(buf.readVarInt(), 512);
            List<SystemState> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(SystemState.read(buf));
            // Arguments are passed positionally and must line up with the record's component
            // order.
            return new StormSync(gt, seed, u, v, cl, cb, ct, or, ot, sw, list);
        }

        /**
         * Each record returns its own static TYPE, which must be the same instance that was
         * registered with the codec.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tornado snapshot for rendering. */
    public record TornadoSync(long gameTime, List<TornadoState> tornadoes) implements CustomPacketPayload {

        public static final Type<TornadoSync> TYPE = typeOf("tornado_sync");
        public static final StreamCodec<FriendlyByteBuf, TornadoSync> CODEC = StreamCodec.of(
                (buf, p) -> p.write(buf),
                TornadoSync::read);

        /**
         * The layout is the game time, a varint count, then each tornado's own encoding.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeLong(gameTime);
            buf.writeVarInt(tornadoes.size());
            for (TornadoState t : tornadoes) t.write(buf);
        }

        static TornadoSync read(FriendlyByteBuf buf) {
            long gt = buf.readLong();
            // The tornado count is clamped to 128 before allocation, the same way StormSync clamps
            // its systems.
            int n = Math.min(buf.readVarInt(), 128);
            List<TornadoState> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(TornadoState.read(buf));
            return new TornadoSync(gt, list);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A sky event of the given kind with its start and end times. */
    public record SkyEventSync(int kind, long start, long end, long gameTime) implements CustomPacketPayload {

        public static final Type<SkyEventSync> TYPE = typeOf("sky_event");
        public static final StreamCodec<FriendlyByteBuf, SkyEventSync> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Fields go out as kind, start, end and gameTime, and the reader's constructor
                    // call takes them in that same order.
                    buf.writeVarInt(p.kind);
                    buf.writeLong(p.start);
                    buf.writeLong(p.end);
                    buf.writeLong(p.gameTime);
                },
                buf -> new SkyEventSync(buf.readVarInt(), buf.readLong(), buf.readLong(), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Meteor command sent to the client. */
    public record MeteorCommand(int action, float minutes) implements CustomPacketPayload {

        public static final Type<MeteorCommand> TYPE = typeOf("meteor_command");
        public static final StreamCodec<FriendlyByteBuf, MeteorCommand> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The action is sent as a varint and minutes as a float; neither value is
                    // range-checked here.
                    buf.writeVarInt(p.action);
                    buf.writeFloat(p.minutes);
                },
                buf -> new MeteorCommand(buf.readVarInt(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client gameplay setting sent to the server. */
    public record GameplaySetting(String key, double value) implements CustomPacketPayload {

        public static final Type<GameplaySetting> TYPE = typeOf("gameplay_setting");
        public static final StreamCodec<FriendlyByteBuf, GameplaySetting> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The key is written and read with a 32-character limit on both sides, so
                    // longer setting keys cannot be sent.
                    buf.writeUtf(p.key, 32);
                    buf.writeDouble(p.value);
                },
                buf -> new GameplaySetting(buf.readUtf(32), buf.readDouble()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Pull exposure and damping sent to the client. */
    public record PullInfo(float exposure, float damp) implements CustomPacketPayload {

        public static final Type<PullInfo> TYPE = typeOf("pull_info");
        public static final StreamCodec<FriendlyByteBuf, PullInfo> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The two floats go in declaration order, exposure first.
                    buf.writeFloat(p.exposure);
                    buf.writeFloat(p.damp);
                },
                buf -> new PullInfo(buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries a tornado id, a world position and a list of block state ids for one debris burst.
     */
    public record DebrisBurst(int tornadoId, double x, double y, double z,
                              int[] stateIds) implements CustomPacketPayload {

        public static final Type<DebrisBurst> TYPE = typeOf("debris_burst");
        public static final StreamCodec<FriendlyByteBuf, DebrisBurst> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.tornadoId + 1);   // shifted by one so -1 is sent as 0
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    // The reader subtracts one to undo the id shift, and it reads back at most 256
                    // state ids.
                    buf.writeVarIntArray(p.stateIds);
                },
                buf -> new DebrisBurst(buf.readVarInt() - 1, buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readVarIntArray(256)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

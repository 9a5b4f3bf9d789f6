/*
 * Defines the flood replication payload: a FloodSync batch made of Tile records keyed by a long. A
 * removed tile sends only its key and flag. Other tiles also send a wet long, a cell count, then
 * the surface and floor shorts and the u and v bytes. read rebuilds each Tile in the same order,
 * clamping counts before it allocates.
 */
package com.miredor.disasters.net;

import com.miredor.disasters.DynamicDisasters;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Flood-simulation replication payloads. */
public final class FloodPayloads {

    private FloodPayloads() {}

    /**
     * One flood tile as the client sees it; removed tiles carry no cell data.
     */
    public record Tile(long key, boolean removed, long wet,
                       short[] surface, short[] floor, byte[] u, byte[] v) {

        public static final float SURFACE_SCALE = 32f;
        public static final float FLOW_SCALE = 24f;
    }

    /**
     * A batch of flood tile updates.
     */
    public record FloodSync(int id, int cell, List<Tile> tiles) implements CustomPacketPayload {

        public static final Type<FloodSync> TYPE =
                new Type<>(DynamicDisasters.id("flood_sync"));
        public static final StreamCodec<FriendlyByteBuf, FloodSync> CODEC = StreamCodec.of(
                (buf, p) -> p.write(buf),
                FloodSync::read);

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(id);
            // cell is sent as one byte and read back signed, so it survives the round trip only
            // within -128..127.
            buf.writeByte(cell);
            buf.writeVarInt(tiles.size());
            for (Tile t : tiles) {
                buf.writeLong(t.key);
                buf.writeBoolean(t.removed);
                // A removed tile stops after its flag, and the reader checks the same flag before
                // reading anything more.
                if (t.removed) continue;
                buf.writeLong(t.wet);
                // Only surface.length is sent, so floor, u and v must each have that many entries
                // or the reader loses its place in the stream.
                buf.writeByte(t.surface.length);
                for (short s : t.surface) buf.writeShort(s);
                for (short s : t.floor) buf.writeShort(s);
                buf.writeBytes(t.u);
                buf.writeBytes(t.v);
            }
        }

        private static FloodSync read(FriendlyByteBuf buf) {
            int id = buf.readVarInt();
            int cell = buf.readByte();
            // Tile count is clamped to 4096 before the list is allocated.
            int count = Math.min(buf.readVarInt(), 4096);
            List<Tile> tiles = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long key = buf.readLong();
                if (buf.readBoolean()) {
                    // Removed tiles come back with a wet value of zero and empty arrays, not null
                    // ones.
                    tiles.add(new Tile(key, true, 0, new short[0], new short[0],
                            new byte[0], new byte[0]));
                    continue;
                }
                long wet = buf.readLong();
                // The length is read unsigned, so 0..255 comes back as written, then clamped to 64
                // cells.
                int cells = Math.min(64, buf.readUnsignedByte());
                short[] s = new short[cells];
                for (int k = 0; k < cells; k++) s[k] = buf.readShort();
                short[] fl = new short[cells];
                for (int k = 0; k < cells; k++) fl[k] = buf.readShort();
                byte[] u = new byte[cells];
                byte[] v = new byte[cells];
                // readBytes fills the whole array, so it consumes exactly `cells` bytes for u and
                // then for v.
                buf.readBytes(u);
                buf.readBytes(v);
                tiles.add(new Tile(key, false, wet, s, fl, u, v));
            }
            return new FloodSync(id, cell, tiles);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

}

// Stand-in of the host (Minecraft): a range of a GPU buffer.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    public MappedView map(boolean read, boolean write) {
        ByteBuffer all = buffer.data().duplicate();
        all.position((int) offset).limit((int) (offset + length));
        return new MappedView(all.slice().order(ByteOrder.nativeOrder()));
    }

    /** A buffer range mapped into memory; writes land in the buffer's bytes. */
    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() { return data; }

        @Override
        public void close() {
        }
    }
}

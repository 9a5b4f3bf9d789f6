// Stand-in of the host (Minecraft): a GPU buffer, here plain memory on the heap.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {

    private final Supplier<String> label;
    private final int usage;
    private final long size;
    private ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.size = size;
    }

    public long size() { return size; }

    public boolean isClosed() { return closed; }

    /** The buffer's bytes, made on first use (a mapped view is always big enough). */
    ByteBuffer data() {
        if (data == null) data = ByteBuffer.allocate((int) Math.max(0, size)).order(ByteOrder.nativeOrder());
        return data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    @Override
    public void close() {
        closed = true;
    }
}

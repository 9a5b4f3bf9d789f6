// Stand-in of the host (Minecraft): a ring of GPU buffers, one written per frame.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

/**
 * Rotation moves to the next of three buffers without waiting on any GPU fence, unlike the game's
 * ring buffer.
 */
public class MappableRingBuffer implements AutoCloseable {

    private final GpuBuffer[] buffers = new GpuBuffer[3];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < buffers.length; i++) buffers[i] = new GpuBuffer(label, usage, size);
    }

    public GpuBuffer currentBuffer() { return buffers[current]; }

    public void rotate() {
        current = (current + 1) % buffers.length;
    }

    @Override
    public void close() {
        for (GpuBuffer b : buffers) b.close();
    }
}

// Stand-in of the host (Minecraft): per-frame data written for the GPU.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public final class DynamicGpuData {

    private DynamicGpuData() {
    }

    /** The terrain transform block. */
    public static final class TerrainTransform {
        public void write(ByteBuffer buffer) {
        }
    }
}

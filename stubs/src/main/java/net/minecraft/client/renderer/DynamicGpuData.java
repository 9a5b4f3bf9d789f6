// Stand-in of the host (Minecraft): per-frame data written for the GPU.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import org.joml.Vector3fc;

public final class DynamicGpuData {

    private DynamicGpuData() {
    }

    /** The terrain transform block: where the terrain is drawn from, relative to the camera. */
    public record TerrainTransform(Vector3fc modelOffset) {
        public void write(ByteBuffer buffer) {
            buffer.putFloat(modelOffset.x()).putFloat(modelOffset.y()).putFloat(modelOffset.z());
        }
    }
}

// Stand-in of the host (Minecraft): a view of a GPU texture.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {

    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    @Override
    public void close() {
        closed = true;
    }
}

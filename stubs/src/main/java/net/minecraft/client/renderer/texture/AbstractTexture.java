// Stand-in of the host (Minecraft): a texture the game knows by name.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {

    @Override
    public void close() {
    }
}

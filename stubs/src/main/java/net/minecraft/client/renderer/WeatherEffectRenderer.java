// Stand-in of the host (Minecraft): draws rain and snow columns (headless: nothing).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;

import org.jspecify.annotations.Nullable;

public class WeatherEffectRenderer {

    private final TextureManager textureManager;
    private @Nullable AbstractTexture rainTexture;

    public WeatherEffectRenderer(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /** One column of falling rain or snow. */
    public record ColumnInstance(int x, int z, int bottomY, int topY, float uOffset, float vOffset, int lightCoords) {
    }
}

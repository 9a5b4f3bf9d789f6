// Stand-in of the host (Minecraft): draws rain columns each frame: the columns around the camera where rain falls,
// the rain texture, four vertices a column (headless: the vertices go nowhere).
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Collects only rain columns, with fixed texture offsets, and sends their vertices nowhere, unlike
 * the game, which also builds snow columns and draws them.
 */
public class WeatherEffectRenderer {

    private static final Identifier RAIN_LOCATION = Identifier.withDefaultNamespace("textures/environment/rain.png");

    private final TextureManager textureManager;
    private @Nullable AbstractTexture rainTexture;

    public WeatherEffectRenderer(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /** One column of falling rain or snow. */
    public record ColumnInstance(int x, int z, int bottomY, int topY, float uOffset, float vOffset, int lightCoords) {
    }

    /** The frame's rain columns: each column within the weather radius where rain falls, from its ground up. */
    public void extractRenderState(ClientLevel level, float partialTickDuration, Vec3 cameraPos, WeatherRenderState weatherRenderState) {
        weatherRenderState.rainColumns.clear();
        if (level.getRainLevel(partialTickDuration) <= 0.0F) return;
        int radius = Minecraft.getInstance().options.weatherRadius().get();
        int cx = Mth.floor(cameraPos.x), cy = Mth.floor(cameraPos.y), cz = Mth.floor(cameraPos.z);
        for (int z = cz - radius; z <= cz + radius; z++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                int bottom = Math.max(cy - radius, ground), top = Math.max(cy + radius, ground);
                if (bottom == top) continue;
                BlockPos at = new BlockPos(x, Math.max(cy, ground), z);
                // Snow columns are dropped here, unlike the game, which keeps them in a separate
                // list.
                if (level.getPrecipitationAt(at) != Biome.Precipitation.RAIN) continue;
                // The texture offsets are always zero, unlike the game, where they scroll over
                // time and vary by column.
                weatherRenderState.rainColumns.add(new ColumnInstance(x, z, bottom, top, 0.0F, 0.0F,
                        LightCoordsUtil.getLightCoords(level, at)));
            }
        }
    }

    /** The rain texture, then the columns' vertices. */
    public void prepare(Vec3 cameraPos, WeatherRenderState weatherRenderState) {
        if (rainTexture == null) rainTexture = textureManager.getTexture(RAIN_LOCATION);
        prepareInstances(VertexConsumer.NONE, weatherRenderState.rainColumns, cameraPos, 1.0F, 0, 0.0F);
    }

    /** Four vertices for each column, camera-relative, at the given alpha. */
    public void prepareInstances(VertexConsumer buffer, List<ColumnInstance> instances, Vec3 cameraPos, float instanceAlpha,
            int textureIndex, float currentTime) {
        // The textureIndex and currentTime arguments are ignored here.
        for (ColumnInstance c : instances) {
            float x = (float) (c.x() + 0.5 - cameraPos.x), z = (float) (c.z() + 0.5 - cameraPos.z);
            float y0 = (float) (c.bottomY() - cameraPos.y), y1 = (float) (c.topY() - cameraPos.y);
            buffer.addVertex(x - 0.5F, y1, z).setUv(0, c.vOffset()).setColor(1, 1, 1, instanceAlpha).setLight(c.lightCoords());
            buffer.addVertex(x + 0.5F, y1, z).setUv(1, c.vOffset()).setColor(1, 1, 1, instanceAlpha).setLight(c.lightCoords());
            buffer.addVertex(x + 0.5F, y0, z).setUv(1, c.vOffset() + 1).setColor(1, 1, 1, instanceAlpha).setLight(c.lightCoords());
            buffer.addVertex(x - 0.5F, y0, z).setUv(0, c.vOffset() + 1).setColor(1, 1, 1, instanceAlpha).setLight(c.lightCoords());
        }
    }
}

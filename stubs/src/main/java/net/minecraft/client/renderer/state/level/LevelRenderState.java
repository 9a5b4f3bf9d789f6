// Stand-in of the host (Minecraft): what one frame of the level is drawn from.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public final WeatherRenderState weatherRenderState = new WeatherRenderState();
    public float worldPartialTicks;
    public int cloudColor = 0xFFFFFFFF;
}

// Stand-in of the host (Minecraft): what a frame draws an entity from.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
}

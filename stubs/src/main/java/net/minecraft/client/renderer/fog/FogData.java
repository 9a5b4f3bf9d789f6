// Stand-in of the host (Minecraft): this frame's fog.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public Vector4f color = new Vector4f(0.7f, 0.8f, 1f, 1f);
    public float environmentalStart = 0f;
    public float environmentalEnd = 192f;
}

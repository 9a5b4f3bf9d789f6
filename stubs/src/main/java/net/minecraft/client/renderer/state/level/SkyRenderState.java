// Stand-in of the host (Minecraft): the sky as a frame sees it.
package net.minecraft.client.renderer.state.level;

import org.joml.Vector3f;

public class SkyRenderState {
    public float sunAngle;
    public float moonAngle = (float) Math.PI;
    public Vector3f skyColor = new Vector3f(0.47f, 0.65f, 1f);
}

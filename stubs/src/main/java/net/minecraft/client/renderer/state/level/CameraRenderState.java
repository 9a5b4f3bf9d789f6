// Stand-in of the host (Minecraft): the camera as a frame sees it.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public float depthFar = 512f;
    public Matrix4f projectionMatrix = new Matrix4f();
    public FogData fogData = new FogData();
}

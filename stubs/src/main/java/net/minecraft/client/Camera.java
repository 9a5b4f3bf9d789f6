// Stand-in of the host (Minecraft): the camera, at the player's eyes.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/**
 * Any fluid at the eyes gives WATER fog, lava included, where Minecraft reports LAVA.
 */
public class Camera {

    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();

    public Vec3 position() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? Vec3.ZERO : mc.player.getEyePosition();
    }

    public EnvironmentAttributeProbe attributeProbe() { return attributeProbe; }

    public FogType getFluidInCamera() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return FogType.NONE;
        return level.getFluidState(net.minecraft.core.BlockPos.containing(position())).isEmpty() ? FogType.NONE : FogType.WATER;
    }
}

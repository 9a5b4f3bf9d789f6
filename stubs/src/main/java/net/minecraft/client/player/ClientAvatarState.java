// Stand-in of the host (Minecraft): the client player's view bobbing and walk distance.
package net.minecraft.client.player;

import net.minecraft.util.Mth;

public class ClientAvatarState {

    private float bob;
    private float bobO;
    private float walkDist;
    private float walkDistO;

    public float getInterpolatedBob(float partialTick) {
        return Mth.lerp(partialTick, bobO, bob);
    }

    public float getBackwardsInterpolatedWalkDistance(float partialTick) {
        return -(walkDist + (walkDist - walkDistO) * partialTick);
    }
}

// Stand-in of the host (Minecraft): a kind of damage, as a data file describes it.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {}

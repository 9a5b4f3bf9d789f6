// Stand-in of the host (Minecraft): a kind of point of interest (a village's meeting point, a job site).
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(String name) {}

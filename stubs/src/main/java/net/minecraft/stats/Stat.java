// Stand-in of the host (Minecraft): one statistic a player counts.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {}

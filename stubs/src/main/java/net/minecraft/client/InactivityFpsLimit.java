// Stand-in of the host (Minecraft): when an idle window slows its frame rate.
package net.minecraft.client;

public enum InactivityFpsLimit { MINIMIZED, AFK }

// Stand-in of the host (Minecraft): a GPU pixel format.
package com.mojang.renderpearl.api;

public enum GpuFormat { RGBA8_UNORM, RGBA16_FLOAT }

// Stand-in of the host (Minecraft): texture sampling filter.
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }

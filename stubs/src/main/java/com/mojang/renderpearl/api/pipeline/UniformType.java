// Stand-in of the host (Minecraft): kind of a shader binding.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType { UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER }

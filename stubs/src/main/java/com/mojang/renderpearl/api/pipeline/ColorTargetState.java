// Stand-in of the host (Minecraft): how a pipeline writes one colour target.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

import com.mojang.renderpearl.api.GpuFormat;

public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {

    public ColorTargetState(BlendFunction blend) {
        this(Optional.of(blend), GpuFormat.RGBA8_UNORM, 0xF);
    }
}

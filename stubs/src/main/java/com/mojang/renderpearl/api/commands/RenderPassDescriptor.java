// Stand-in of the host (Minecraft): what a render pass draws into.
package com.mojang.renderpearl.api.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Vector4f;

public record RenderPassDescriptor(Supplier<String> label, List<GpuTextureView> colorAttachments) {

    public static Builder builder(Supplier<String> label) {
        return new Builder(label);
    }

    public static final class Builder {
        private final Supplier<String> label;
        private final List<GpuTextureView> colors = new ArrayList<>();

        Builder(Supplier<String> label) {
            this.label = label;
        }

        public Builder withColorAttachment(GpuTextureView view) {
            return withColorAttachment(view, Optional.empty());
        }

        public Builder withColorAttachment(GpuTextureView view, Optional<Vector4f> clear) {
            colors.add(view);
            return this;
        }

        public RenderPassDescriptor build() {
            return new RenderPassDescriptor(label, List.copyOf(colors));
        }
    }
}

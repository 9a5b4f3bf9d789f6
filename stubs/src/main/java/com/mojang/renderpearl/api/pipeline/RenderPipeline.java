// Stand-in of the host (Minecraft): a render pipeline description (shaders, bindings, states).
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {

    private final Identifier location;
    private final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(Identifier location, List<BindGroupLayout> bindGroupLayouts) {
        this.location = location;
        this.bindGroupLayouts = bindGroupLayouts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Identifier location;
        private final List<BindGroupLayout> layouts = new ArrayList<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        /**
         * Shaders, defines, colour targets, topology, vertex binding, depth state and culling are
         * dropped here; Minecraft's builder keeps them in the pipeline.
         */
        public Builder withVertexShader(Identifier shader) { return this; }

        public Builder withFragmentShader(Identifier shader) { return this; }

        public Builder withShaderDefine(String name) { return this; }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            layouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) { return this; }

        public Builder withColorTargetState(int slot, ColorTargetState state) { return this; }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) { return this; }

        public Builder withVertexBinding(int slot, VertexFormat format) { return this; }

        public Builder withDepthStencilState(DepthStencilState state) { return this; }

        public Builder withCull(boolean cull) { return this; }

        public RenderPipeline build() {
            return new RenderPipeline(location, List.copyOf(layouts));
        }
    }
}

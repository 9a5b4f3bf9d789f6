// Stand-in of the host (NeoForge): mods register their render pipelines (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {

    private final List<RenderPipeline> pipelines;

    public RegisterRenderPipelinesEvent(List<RenderPipeline> pipelines) {
        this.pipelines = pipelines;
    }

    /** Optional: a pipeline that fails to compile is left out instead of stopping the game. */
    public void registerOptionalPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }
}

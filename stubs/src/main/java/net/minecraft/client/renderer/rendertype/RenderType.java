// Stand-in of the host (Minecraft): how a batch of geometry is drawn (texture and blending).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}

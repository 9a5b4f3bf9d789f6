// Stand-in of the host (Minecraft): one baked face of a block model.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions) {

    public Vector3fc position(int vertex) {
        return positions[vertex];
    }
}

// Stand-in of the host (Minecraft): draws submitted models.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {

    private ModelFeatureRenderer() {
    }

    /** The block-breaking overlay of a block being mined. */
    public record CrumblingOverlay(int progress) {
    }
}

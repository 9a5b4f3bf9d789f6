// Stand-in of the host (Minecraft): a model: a tree of parts posed from a render state.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model<S> {

    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    /** Puts every part back to its rest pose. */
    public void setupAnim(S state) {
        root.resetPoseAll();
    }
}

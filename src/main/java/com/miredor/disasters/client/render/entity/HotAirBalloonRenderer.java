package com.miredor.disasters.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.entity.HotAirBalloonEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Hot air balloon: the basket, the burner flame and the envelope from hot_air_balloon.json. The
 * envelope swells with heat and health (the entity's inflation), swings with the sway pendulum
 * and sinks into a heap once torn; the flame follows the burner.
 */
public final class HotAirBalloonRenderer extends EntityRenderer<HotAirBalloonEntity, HotAirBalloonRenderer.State> {
    private static final String MOB = "hot_air_balloon";
    private static final Identifier TEXTURE = DynamicDisasters.id("textures/entity/hot_air_balloon/hot_air_balloon.png");

    private final Model model;

    public HotAirBalloonRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Building the layer here also stores the bone paths that the Model constructor resolves
        // next.
        this.model = new Model(GeoModel.layer(MOB).bakeRoot());
        this.shadowRadius = 1.0F;
    }

    public static final class State extends EntityRenderState {
        public float yaw;
        public float swayX;
        public float swayZ;
        public float inflation;
        public float collapse;
        public float flame;
    }

    static final class Model extends EntityModel<State> {
        /** Stand-in for bones missing from the model. */
        private static final ModelPart EMPTY = new ModelPart(List.of(), Map.of());

        private final ModelPart envelope;
        private final ModelPart basket;
        private final ModelPart flame;

        Model(ModelPart root) {
            super(root, RenderTypes::entityCutout);
            Map<String, ModelPart> bones = GeoModel.bones(MOB, root);
            this.envelope = bones.getOrDefault("envelope", EMPTY);
            this.basket = bones.getOrDefault("basket", EMPTY);
            this.flame = bones.getOrDefault("flame", EMPTY);
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // The envelope pivots at its mouth, so the sway swings its crown and the basket hangs
            // the other way, at a third of the angle.
            this.envelope.xRot = state.swayX;
            this.envelope.zRot = state.swayZ;
            this.basket.xRot = -state.swayX / 3F;
            this.basket.zRot = -state.swayZ / 3F;
            // A torn envelope sinks to 15% of its height and spreads by up to 30%.
            float width = state.inflation * (1F + 0.3F * state.collapse);
            this.envelope.xScale = width;
            this.envelope.zScale = width;
            this.envelope.yScale = state.inflation * (1F - 0.85F * state.collapse);
            // The flame flickers by ±15% while lit and is hidden once it has died down.
            this.flame.visible = state.flame > 0.02F;
            this.flame.yScale = state.flame * (1F + 0.15F * Mth.sin(state.ageInTicks * 1.7F));
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HotAirBalloonEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.yaw = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
        state.swayX = Mth.lerp(partialTicks, entity.swayXo, entity.swayX);
        state.swayZ = Mth.lerp(partialTicks, entity.swayZo, entity.swayZ);
        state.inflation = entity.inflation(partialTicks);
        state.collapse = Mth.lerp(partialTicks, entity.collapseO, entity.collapse);
        state.flame = Mth.lerp(partialTicks, entity.flameO, entity.flame);
    }

    @Override
    protected AABB getBoundingBoxForCulling(HotAirBalloonEntity entity, float partialTicks) {
        // The envelope reaches far beyond the basket's own box: out to its radius and up to its
        // crown.
        double r = HotAirBalloonEntity.ENVELOPE_RADIUS;
        return entity.getInterpolatedBoundingBox(partialTicks).inflate(r, 0, r)
                .expandTowards(0, HotAirBalloonEntity.MOUTH_Y + HotAirBalloonEntity.ENVELOPE_HEIGHT, 0);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // The basket turns with the entity's yaw.
        poseStack.rotateDegrees(Axis.YP, 180.0F - state.yaw);
        // Flip into model space.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        collector.submitModel(this.model, state, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
        // Name tag
        super.submit(state, poseStack, collector, camera);
    }
}

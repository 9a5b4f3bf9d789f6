/*
 * Draws a weather balloon entity with a model loaded through `GeoModel`. Each frame,
 * `extractRenderState` copies the entity's phase, interpolated sway, spin and diameter into a
 * `State`. `setupAnim` then poses the bones from that state: the balloon or the parachute, the
 * string and the sonde. While rising the balloon shows and is scaled by diameter; when falling the
 * parachute replaces it and the string shortens. In both cases the sonde is placed at the tip of
 * the swinging string.
 */
package com.miredor.disasters.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.entity.WeatherBalloonEntity;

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
 * Weather balloon: the balloon from weather_balloon.json with a string and a
 * sonde hanging below it; once falling, the balloon is replaced by a parachute.
 * Motion comes from the entity's sway, spin and diameter, lerped between ticks.
 */
public final class WeatherBalloonRenderer extends EntityRenderer<WeatherBalloonEntity, WeatherBalloonRenderer.State> {
    private static final String MOB = "weather_balloon";
    private static final Identifier TEXTURE = DynamicDisasters.id("textures/entity/weather_balloon/weather_balloon.png");
    /** Model-space heights, in pixels, of the balloon neck, the sonde top and the parachute. */
    private static final float NECK_PX = 88.4F;
    private static final float SONDE_TOP_PX = 14.4F;
    private static final float CHUTE_PX = 38.4F;
    /** Rest length of the string bone, in pixels. */
    private static final float STRING_PX = 74.0F;
    /** Scale applied to the sonde and the parachute. */
    private static final float SONDE_SCALE = 1.6F;

    private final Model model;

    public WeatherBalloonRenderer(EntityRendererProvider.Context context) {
        super(context);
        // `layer` fills `GeoModel`'s bone paths, which the `Model` constructor needs when it calls
        // `GeoModel.bones`.
        this.model = new Model(GeoModel.layer(MOB).bakeRoot());
        // No ground shadow is drawn for this entity.
        this.shadowRadius = 0.0F;
    }

    /**
     * Sway values are used directly as radians and spin in degrees; diameter is a scale factor for
     * the balloon bone.
     */
    public static final class State extends EntityRenderState {
        public boolean falling;
        public float swayX;
        public float swayZ;
        public float spin;
        public float diameter;
    }

    static final class Model extends EntityModel<State> {
        /** Stand-in for bones missing from the model. */
        private static final ModelPart EMPTY = new ModelPart(List.of(), Map.of());

        private final ModelPart balloon;
        private final ModelPart string;
        private final ModelPart sonde;
        private final ModelPart chute;

        Model(ModelPart root) {
            super(root, RenderTypes::entityCutout);
            Map<String, ModelPart> bones = GeoModel.bones(MOB, root);
            // Bones absent from the JSON resolve to a part that is not in the baked tree. Writes
            // to it in `setupAnim` therefore affect nothing drawn.
            this.balloon = bones.getOrDefault("balloon", EMPTY);
            this.string = bones.getOrDefault("string", EMPTY);
            this.sonde = bones.getOrDefault("sonde", EMPTY);
            this.chute = bones.getOrDefault("chute", EMPTY);
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            float ax = state.swayX;
            float az = state.swayZ;
            // String length and the height of its upper end.
            float hang;
            float top;
            if (!state.falling) {
                this.balloon.visible = true;
                this.chute.visible = false;
                this.balloon.xScale = state.diameter;
                this.balloon.yScale = state.diameter;
                this.balloon.zScale = state.diameter;
                this.balloon.yRot = state.spin * Mth.DEG_TO_RAD;
                // The balloon leans against the string at 0.15 of the sway, e.g. swayX 0.2 rad
                // gives xRot -0.03.
                this.balloon.xRot = -ax * 0.15F;
                this.balloon.zRot = -az * 0.15F;
                // Rising uses the full rest length, so the string's yScale is exactly 1 and its
                // upper end sits at the neck.
                hang = STRING_PX;
                top = -NECK_PX;
            } else {
                this.balloon.visible = false;
                this.chute.visible = true;
                this.chute.xScale = SONDE_SCALE;
                this.chute.yScale = SONDE_SCALE;
                this.chute.zScale = SONDE_SCALE;
                this.chute.xRot = -ax * 0.25F;
                this.chute.zRot = -az * 0.25F;
                // The parachute turns at 0.6 of the balloon's spin rate.
                this.chute.yRot = state.spin * 0.6F * Mth.DEG_TO_RAD;
                // Falling: hang = 38.4 - 14.4 = 24 px, so the string scales to 24/74, about 0.32,
                // and starts at the parachute.
                hang = CHUTE_PX - SONDE_TOP_PX;
                top = -CHUTE_PX;
            }
            // Stretch the string to the hang length and hang the sonde from its tip.
            this.string.y = top;
            this.string.yScale = hang / STRING_PX;
            this.string.xRot = ax;
            this.string.zRot = az;
            // Places the sonde at the end of a string of length `hang` tilted by the sway angles.
            // With no sway, y = top + hang: -88.4 + 74 and -38.4 + 24 both give -14.4, the sonde
            // top.
            float cx = Mth.cos(ax);
            this.sonde.x = -hang * cx * Mth.sin(az);
            this.sonde.y = top + hang * cx * Mth.cos(az);
            this.sonde.z = hang * Mth.sin(ax);
            this.sonde.xRot = ax;
            this.sonde.zRot = az;
            // Slow yaw oscillation of up to 0.7 rad, independent of sway, with a period of about
            // 299 ticks (2π / 0.021).
            this.sonde.yRot = Mth.sin(state.ageInTicks * 0.021F) * 0.7F;
            this.sonde.xScale = SONDE_SCALE;
            this.sonde.yScale = SONDE_SCALE;
            this.sonde.zScale = SONDE_SCALE;
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(WeatherBalloonEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Only phase 1 counts as falling; any other phase renders the balloon.
        state.falling = entity.phase() == 1;
        // Interpolates between the previous and current tick's sway so motion stays smooth between
        // ticks.
        state.swayX = Mth.lerp(partialTicks, entity.swayXo, entity.swayX);
        state.swayZ = Mth.lerp(partialTicks, entity.swayZo, entity.swayZ);
        // Spin grows 0.5 degrees per tick from a per-entity offset, e.g. 40 ticks adds 20 degrees.
        state.spin = entity.spinOffset + state.ageInTicks * 0.5F;
        state.diameter = (float) entity.diameter(partialTicks);
    }

    @Override
    protected AABB getBoundingBoxForCulling(WeatherBalloonEntity entity, float partialTicks) {
        // The model reaches well beyond the entity's own box.
        return entity.getInterpolatedBoundingBox(partialTicks).inflate(2.5, 3.5, 2.5);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Flip into model space.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        collector.submitModel(this.model, state, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        // The flip is popped before `super.submit`, so the name tag is drawn with the unflipped
        // pose.
        poseStack.popPose();
        // Name tag
        super.submit(state, poseStack, collector, camera);
    }
}

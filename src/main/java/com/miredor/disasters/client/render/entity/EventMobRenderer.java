/*
 * Renders every event mob through one renderer class. Each frame, extractRenderState copies the
 * entity's anim code, leaving flag, vertical speed, aggression and a computed alpha into a State.
 * The Model's setupAnim then hands that State and a name-keyed bone map to the mob's Animator. The
 * alpha also feeds getModelTint as the tint's alpha channel, and getRenderType switches
 * non-translucent mobs to a translucent type while they are faded. The mob name string selects the
 * baked layer, bone map, scale, base texture and optional _glow texture.
 */
package com.miredor.disasters.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.entity.event.EventMonster;
import com.miredor.disasters.entity.event.UmbraStalker;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.registry.DDItems;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.LightLayer;

import org.jspecify.annotations.Nullable;

/**
 * One parametrized renderer for the event mobs: the model comes from {@link GeoModel}, the per-mob pose behaviour
 * from a state-driven {@link Animator} keyed off entity state like {@code anim}.
 */
public class EventMobRenderer<T extends EventMonster>
        extends MobRenderer<T, EventMobRenderer.State, EventMobRenderer.Model> {

    /** Per-frame render state read by the animators. */
    public static class State extends LivingEntityRenderState {
        public int anim;
        public boolean leaving;
        /**
         * Defaults to fully opaque and is recomputed every frame in extractRenderState.
         */
        public float alpha = 1f;
        public float speedY;
        public boolean hasTarget;
    }

    @FunctionalInterface
    public interface Animator {
        void animate(Bones bones, State state);
    }

    /** Named access to the model tree. Missing bones return an empty dummy part. */
    public static final class Bones {
        /**
         * A single dummy part is shared by all Bones instances, so offsets written to a missing
         * bone never reach any model.
         */
        private static final ModelPart EMPTY = new ModelPart(List.of(), Map.of());
        private final Map<String, ModelPart> map;

        Bones(Map<String, ModelPart> map) {
            this.map = map;
        }

        public ModelPart get(String name) {
            return map.getOrDefault(name, EMPTY);
        }
    }

    public static class Model extends EntityModel<State> {
        private final Bones bones;
        private final Animator animator;

        Model(ModelPart root, String mob, Animator animator,
              Function<Identifier, RenderType> renderType) {
            super(root, renderType);
            this.bones = new Bones(GeoModel.bones(mob, root));
            this.animator = animator;
        }

        @Override
        public void setupAnim(State state) {
            // Runs before the animator, which adds its offsets onto the pose the superclass
            // leaves.
            super.setupAnim(state);
            animator.animate(bones, state);
        }
    }

    public static ModelLayerLocation layer(String mob) {
        // Each mob's layer is keyed by its namespaced name with the layer name "main", matching
        // what the constructor bakes.
        return new ModelLayerLocation(DynamicDisasters.id(mob), "main");
    }

    private final String mob;
    private final Identifier texture;
    private final boolean translucent;

    public EventMobRenderer(EntityRendererProvider.Context ctx, String mob, Animator animator,
                            float shadow, boolean glow, boolean translucent) {
        super(ctx, new Model(ctx.bakeLayer(layer(mob)), mob, animator,
                translucent ? RenderTypes::entityTranslucentEmissive : RenderTypes::entityCutout), shadow);
        this.mob = mob;
        this.texture = DynamicDisasters.id(
                "textures/entity/" + mob + "/" + mob + ".png");
        this.translucent = translucent;
        if (glow) {
            // Emissive overlay drawn from the mob's _glow texture
            RenderType eyes = RenderTypes.eyes(DynamicDisasters.id(
                            "textures/entity/" + mob + "/" + mob + "_glow.png"));
            // The anonymous layer returns the render type built once here rather than building a
            // new one per frame.
            addLayer(new EyesLayer<State, Model>(this) {
                @Override
                public RenderType renderType() {
                    return eyes;
                }
            });
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.anim = entity.anim();
        state.leaving = entity.leaving();
        state.speedY = (float) entity.getDeltaMovement().y;
        state.hasTarget = entity.isAggressive();
        float alpha = 1f;
        if (entity instanceof UmbraStalker) {
            // The Stalker fades in bright light unless the viewer wears eclipse glasses
            Minecraft mc = Minecraft.getInstance();
            // A missing local player counts as no glasses.
            boolean glasses = mc.player != null && mc.player.getItemBySlot(
                    EquipmentSlot.HEAD)
                    .is(DDItems.ECLIPSE_GLASSES.get());
            int b = entity.level().getBrightness(LightLayer.BLOCK, entity.blockPosition());
            int s = entity.level().getBrightness(LightLayer.SKY, entity.blockPosition());
            // The brighter of block and sky light, with sky light dimmed by up to 85% during an
            // eclipse. With block 3, sky 15 and clientEclipse 1 this gives max(3, 2.25) / 15 =
            // 0.2.
            float light = Math.max(b, s * (1f - SkyEvents.clientEclipse * 0.85f)) / 15f;
            // Without glasses, alpha runs from 0.28 in darkness to 1 in full light; 0.2 light
            // gives 0.424.
            alpha = glasses ? 1f : 0.28f + 0.72f * light;
        }
        if (state.leaving) {
            // The sine factor ranges from 0.2 to 1, so a leaving mob pulses between a fifth of its
            // alpha and full alpha.
            alpha *= 0.6f + 0.4f * (float) Math.sin(state.ageInTicks * 0.6f); // flickers while leaving
        }
        state.alpha = alpha;
    }

    @Override
    protected void scale(State state, PoseStack pose) {
        float size = GeoModel.scale(mob);
        if (size != 1f) pose.scale(size, size, size);
    }

    @Override
    protected @Nullable RenderType getRenderType(State state, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Cutout types do not blend, so a faded non-translucent mob needs the translucent type for
        // its tint alpha to show. The 0.99 threshold keeps fully opaque mobs on the default type.
        if (!this.translucent && state.alpha < 0.99f && bodyVisible) {
            return RenderTypes.entityTranslucent(texture);
        }
        return super.getRenderType(state, bodyVisible, translucent, glowing);
    }

    @Override
    protected int getModelTint(State state) {
        // Alpha is clamped to 0..1 and scaled to a byte: 0.424 rounds to 108, and the colour
        // channels stay white so only transparency changes.
        int a = Math.round(Math.max(0f, Math.min(1f, state.alpha)) * 255f);
        return ARGB.color(a, 255, 255, 255);
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return texture;
    }
}

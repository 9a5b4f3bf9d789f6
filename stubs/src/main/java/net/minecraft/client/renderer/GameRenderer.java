// Stand-in of the host (Minecraft): the frame renderer. Headless, a frame fills the level's render state and posts
// the frame events so the mods' render code runs (its GPU work is a no-op); entities are extracted and submitted
// through their registered renderers, and so are the block entities near the camera.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps the renderer lists built in registerModParts and runs each frame through renderLevel,
 * which fills a LevelRenderState and posts the frame events. It draws nothing on the GPU, unlike
 * the game's renderer. Entities and block entities without a registered renderer are skipped.
 */
public class GameRenderer {

    /** Block entities farther than this from the camera are not drawn. */
    private static final double BLOCK_ENTITY_VIEW_DISTANCE = 64.0;

    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final List<RenderPipeline> pipelines = new ArrayList<>();
    private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();
    private final Map<EntityType<?>, EntityRendererProvider<?>> entityProviders = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityProviders = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
    private final WeatherEffectRenderer weatherEffectRenderer;
    /** The frame's slice of the dynamic uniform buffer the terrain transform is written to (room to spare). */
    private final ByteBuffer terrainUniform = ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());

    public GameRenderer(Window window, TextureManager textureManager) {
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
        this.weatherEffectRenderer = new WeatherEffectRenderer(textureManager);
    }

    public Camera mainCamera() { return mainCamera; }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    /** The mods' pipelines, model layers and renderers (mod bus), then every entity and block entity renderer is built. */
    public void registerModParts(IEventBus modBus) {
        modBus.post(new RegisterRenderPipelinesEvent(pipelines));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(entityProviders, blockEntityProviders));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(layers);
        entityProviders.forEach((type, provider) -> entityRenderers.put(type, provider.create(context)));
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(new ItemModelResolver(),
                Minecraft.getInstance().font);
        blockEntityProviders.forEach((type, provider) -> blockEntityRenderers.put(type, provider.create(blockContext)));
    }

    public List<RenderPipeline> pipelines() { return pipelines; }

    /**
     * One frame of the level: extract, the mods' geometry, the entities, the block entities within
     * {@link #BLOCK_ENTITY_VIEW_DISTANCE} of the camera, then the after-level stage.
     */
    public void renderLevel(ClientLevel level, float partialTick) {
        LevelRenderState state = new LevelRenderState();
        state.worldPartialTicks = partialTick;
        state.cameraRenderState.pos = mainCamera.position();
        float dayFraction = ((level.getDayTime() % 24000L) + partialTick) / 24000f;
        state.skyRenderState.sunAngle = (float) ((dayFraction - 0.25) * 2 * Math.PI);
        state.skyRenderState.moonAngle = state.skyRenderState.sunAngle + (float) Math.PI;
        weatherEffectRenderer.extractRenderState(level, partialTick, state.cameraRenderState.pos, state.weatherRenderState);
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(state));
        PoseStack pose = new PoseStack();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        Vec3 cam = state.cameraRenderState.pos;
        new DynamicGpuData.TerrainTransform(new Vector3f((float) -cam.x, (float) -cam.y, (float) -cam.z)).write(terrainUniform.clear());
        weatherEffectRenderer.prepare(cam, state.weatherRenderState);
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, pose, collector));
        // Every entity with a renderer is extracted and submitted, with no frustum or distance
        // culling, unlike the game, which asks each renderer whether the entity should render.
        for (Entity e : level.entitiesForRendering()) submit(e, partialTick, pose, collector, state);
        Vec3 camera = mainCamera.position();
        for (BlockEntity be : level.blockEntitiesForRendering()) {
            // One fixed 64-block view distance applies to every block entity, unlike the game,
            // where each block entity renderer can set its own view distance.
            if (be.getBlockPos().getCenter().distanceToSqr(camera) < BLOCK_ENTITY_VIEW_DISTANCE * BLOCK_ENTITY_VIEW_DISTANCE) {
                submit(be, partialTick, camera, pose, collector, state);
            }
        }
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(state, new Matrix4f()));
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity, S extends BlockEntityRenderState> void submit(T blockEntity, float partialTick,
            Vec3 camera, PoseStack pose, SubmitNodeCollector collector, LevelRenderState level) {
        BlockEntityRenderer<T, S> renderer = (BlockEntityRenderer<T, S>) blockEntityRenderers.get(blockEntity.getType());
        if (renderer == null) return;
        S state = renderer.createRenderState();
        // No crumbling overlay is ever passed, so breakProgress is always null here, unlike the
        // game, which passes the break progress of a block being mined.
        renderer.extractRenderState(blockEntity, state, partialTick, camera, null);
        renderer.submit(state, pose, collector, level.cameraRenderState);
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity, S extends EntityRenderState> void submit(T entity, float partialTick, PoseStack pose,
            SubmitNodeCollector collector, LevelRenderState level) {
        EntityRenderer<T, S> renderer = (EntityRenderer<T, S>) entityRenderers.get(entity.getType());
        if (renderer == null) return;
        S state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick);
        renderer.submit(state, pose, collector, level.cameraRenderState);
    }
}

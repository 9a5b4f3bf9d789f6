/*
 * Client-side bootstrap that connects NeoForge client events to the mod's client weather, sky,
 * flood, debris, alert and balloon systems. The constructor installs the settings screen, the
 * client weather lookup and the balloon steering hook. Registration handlers set up render
 * pipelines, entity and block entity renderers, model layers, GUI layers and payload handlers,
 * which pass server packets into client-side state holders. While a level is loaded and the game
 * is not paused, each client tick advances those systems in a fixed order. Render and viewport
 * events then submit geometry, add camera shake and tint flood fog, and logout clears the stored
 * state so a new session starts empty.
 */
package com.miredor.disasters.client;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.client.render.DDPipelines;
import com.miredor.disasters.client.render.DebrisRenderer;
import com.miredor.disasters.client.render.DeflectorRenderer;
import com.miredor.disasters.client.render.GlassRainRenderer;
import com.miredor.disasters.client.render.SkyFxRenderer;
import com.miredor.disasters.client.render.TsunamiRenderer;
import com.miredor.disasters.client.render.VolumetricRenderer;
import com.miredor.disasters.client.render.WallDisplayRenderer;
import com.miredor.disasters.client.render.entity.Animators;
import com.miredor.disasters.client.render.entity.EventMobRenderer;
import com.miredor.disasters.client.render.entity.GeoModel;
import com.miredor.disasters.client.render.entity.HotAirBalloonRenderer;
import com.miredor.disasters.client.render.entity.WeatherBalloonRenderer;
import com.miredor.disasters.client.screen.DDSettingsScreen;
import com.miredor.disasters.entity.HotAirBalloonEntity;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.net.FloodPayloads;
import com.miredor.disasters.net.InstrumentPayloads;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDRegistries;
import com.miredor.disasters.sim.WeatherAccess;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client-only entry point: NeoForge builds this class with its ModContainer, and the
 * EventBusSubscriber annotation registers the static SubscribeEvent methods below.
 */
@Mod(value = "dynamic_disasters", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "dynamic_disasters", value = Dist.CLIENT)
public final class DDClient {

    public DDClient(ModContainer container) {
        // Lets the mod list open DDSettingsScreen, passing in the parent screen so it can return
        // to it.
        container.registerExtensionPoint(IConfigScreenFactory.class, (c, parent) -> new DDSettingsScreen(c, parent));
        // The lookup hands out ClientWeather only while it is active and only for the client's
        // current level; any other level it is asked about, such as a server-side level, gets
        // null.
        WeatherAccess.clientViews = level -> ClientWeather.INSTANCE.active() && level == Minecraft.getInstance().level
            ? ClientWeather.INSTANCE : null;
        // Steering input for the hot air balloon comes from this hook, which points at
        // BalloonClient only after this client constructor has run.
        HotAirBalloonEntity.steerSource = BalloonClient::steer;
    }

    @SubscribeEvent
    static void onPipelines(RegisterRenderPipelinesEvent event) {
        DDPipelines.register(event);
    }

    @SubscribeEvent
    static void onPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        // Each handler passes the decoded payload straight to its client state holder and does not
        // use the context argument.
        event.register(DDPayloads.StormSync.TYPE, (p, ctx) -> ClientWeather.INSTANCE.onStormSync(p));
        event.register(DDPayloads.TornadoSync.TYPE, (p, ctx) -> ClientWeather.INSTANCE.onTornadoSync(p));
        event.register(DDPayloads.DebrisBurst.TYPE, (p, ctx) -> DebrisVisuals.onBurst(p));
        event.register(DDPayloads.SkyEventSync.TYPE, (p, ctx) -> ClientSky.onSync(p));
        event.register(FloodPayloads.FloodSync.TYPE, (p, ctx) -> ClientFloods.INSTANCE.onSync(p));
        event.register(DDPayloads.MeteorCommand.TYPE, (p, ctx) -> ClientMeteors.onCommand(p));
        event.register(DDPayloads.PullInfo.TYPE, (p, ctx) -> ClientPull.onInfo(p));
        event.register(InstrumentPayloads.View.TYPE, (p, ctx) -> ClientHooks.onView(p));
        event.register(InstrumentPayloads.RadarView.TYPE, (p, ctx) -> ClientHooks.onRadar(p));
        event.register(InstrumentPayloads.Alert.TYPE, (p, ctx) -> ClientAlerts.receive(p));
    }

    @SubscribeEvent
    static void onGuiLayers(RegisterGuiLayersEvent event) {
        // Both layers are drawn above all vanilla HUD layers, keyed by ids in the mod's namespace.
        event.registerAboveAll(DynamicDisasters.id("weather_alerts"), ClientAlerts::render);
        event.registerAboveAll(DynamicDisasters.id("balloon_hud"), BalloonClient::render);
    }

    @SubscribeEvent
    static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre event) {
        // Player tick events also fire for other players seen by the client, so the type test and
        // the identity check limit pull handling to the local player.
        if (event.getEntity() instanceof net.minecraft.client.player.LocalPlayer p
            && p == Minecraft.getInstance().player) {
            ClientPull.tick(p);
        }
    }

    /**
     * Set on the first client tick and never cleared, not even on logout, so the hardware probe
     * runs once per game launch.
     */
    private static boolean hardwareDetected;

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Hardware is probed once, on the first client tick.
        if (!hardwareDetected) {
            hardwareDetected = true;
            HardwareProfile.detect();
        }
        // This check comes after the hardware probe, so the probe still runs on the title screen
        // while nothing else ticks.
        if (mc.level == null || mc.isPaused()) return;
        // Client weather is advanced before the visual and sound ticks that follow it in this
        // method.
        ClientWeather.INSTANCE.tick(mc.level);
        // Most of the following ticks take the main camera position, which places their effects
        // around the viewer rather than around the player entity.
        RainVisuals.tick(mc.level, mc.gameRenderer.mainCamera().position());
        GlassRain.tick(mc.level, mc.gameRenderer.mainCamera().position());
        DebrisVisuals.tick(mc.level);
        ClientAlerts.tick();
        ClientSky.tick(mc.level);
        WeatherSounds.tick(mc.level, mc.gameRenderer.mainCamera().position());
        DisasterVisuals.tick(mc.level, mc.gameRenderer.mainCamera().position());
        FloodVisuals.tick(mc.level, mc.gameRenderer.mainCamera().position());
        FoliageSway.tick(mc.level, mc.gameRenderer.mainCamera().position());
        FireWhirlVisuals.tick(mc.level, mc.gameRenderer.mainCamera().position());
        DeflectorVisuals.tick(mc.level, mc.gameRenderer.mainCamera().position());
        BalloonClient.tick(mc.level, mc.gameRenderer.mainCamera().position());
    }

    @SubscribeEvent
    static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DDRegistries.DEBRIS.get(), DebrisRenderer::new);
        event.registerBlockEntityRenderer(DDBlocks.INSTRUMENT_BE.get(), WallDisplayRenderer::new);
        event.registerBlockEntityRenderer(DDBlocks.DEFLECTOR_BE.get(), DeflectorRenderer::new);
        // The string argument names the model, and it must match an entry in the onLayers list so
        // that a baked layer exists for it.
        event.registerEntityRenderer(DDEntities.UMBRA_STALKER.get(),
                c -> new EventMobRenderer<>(c, "umbra_stalker", Animators::stalker, 0.5f, true, false));
        event.registerEntityRenderer(DDEntities.ECLIPSE_MOTH.get(),
                c -> new EventMobRenderer<>(c, "eclipse_moth", Animators::moth, 0.4f, true, false));
        event.registerEntityRenderer(DDEntities.CRIMSON_HOWLER.get(),
                c -> new EventMobRenderer<>(c, "crimson_howler", Animators::howler, 0.6f, true, false));
        event.registerEntityRenderer(DDEntities.BLOODBOUND_MARAUDER.get(),
                c -> new EventMobRenderer<>(c, "bloodbound_marauder", Animators::marauder, 0.5f, true, false));
        event.registerEntityRenderer(DDEntities.AURORA_WISP.get(),
                c -> new EventMobRenderer<>(c, "aurora_wisp", Animators::wisp, 0f, false, true));
        event.registerEntityRenderer(DDEntities.STORMGLASS_GOLEM.get(),
                c -> new EventMobRenderer<>(c, "stormglass_golem", Animators::golem, 1f, true, false));
        event.registerEntityRenderer(DDEntities.SUN_EATER.get(),
                c -> new EventMobRenderer<>(c, "sun_eater", Animators::sunEater, 0.9f, true, false));
        event.registerEntityRenderer(DDEntities.HALO_WATCHER.get(),
                c -> new EventMobRenderer<>(c, "halo_watcher", Animators::watcher, 0.3f, true, false));
        event.registerEntityRenderer(DDEntities.GOREWING.get(),
                c -> new EventMobRenderer<>(c, "gorewing", Animators::gorewing, 0.5f, true, false));
        event.registerEntityRenderer(DDEntities.BLOOD_SHAMAN.get(),
                c -> new EventMobRenderer<>(c, "blood_shaman", Animators::shaman, 0.5f, true, false));
        // The aurora bolt uses the vanilla thrown item renderer at 0.8 scale with full brightness.
        // The cast adapts that renderer's generic type to what registerEntityRenderer expects.
        event.registerEntityRenderer(DDEntities.AURORA_BOLT.get(),
                c -> (net.minecraft.client.renderer.entity.EntityRenderer
                    <com.miredor.disasters.entity.event.AuroraBolt, ?>)
                    new net.minecraft.client.renderer.entity.ThrownItemRenderer<com.miredor.disasters.entity.event.AuroraBolt>(c, 0.8f, true));
        event.registerEntityRenderer(DDEntities.WEATHER_BALLOON.get(), WeatherBalloonRenderer::new);
        event.registerEntityRenderer(DDEntities.HOT_AIR_BALLOON.get(), HotAirBalloonRenderer::new);
    }

    @SubscribeEvent
    static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // This list has to stay in step with the EventMobRenderer names used in onRenderers; each
        // name gets a layer built by GeoModel.
        for (String mob : new String[]{"umbra_stalker", "eclipse_moth", "crimson_howler",
            "bloodbound_marauder", "aurora_wisp", "stormglass_golem", "sun_eater", "halo_watcher",
            "gorewing", "blood_shaman"}) {
            event.registerLayerDefinition(EventMobRenderer.layer(mob), () -> GeoModel.layer(mob));
        }
    }

    @SubscribeEvent
    static void onCustomGeometry(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The extracted render state supplies the camera position and the partial tick for this
        // frame.
        var state = event.getLevelRenderState();
        DebrisVisuals.submit(mc.level, event.getPoseStack(), event.getSubmitNodeCollector(),
            state.cameraRenderState.pos, state.worldPartialTicks);
        // Flood and deflector visuals get an absolute time made from game time plus the partial
        // tick, for example tick 1000 at partial 0.25 gives 1000.25, so their animation keeps
        // moving smoothly between ticks.
        FloodVisuals.submit(event.getPoseStack(), event.getSubmitNodeCollector(),
            state.cameraRenderState.pos, mc.level.getGameTime() + state.worldPartialTicks);
        DeflectorVisuals.submit(event.getPoseStack(), event.getSubmitNodeCollector(),
            state.cameraRenderState.pos, mc.level.getGameTime() + state.worldPartialTicks);
    }

    /** Hide vanilla cloud deck while the volumetric renderer is on; it draws in their place. */
    @SubscribeEvent
    static void onExtract(ExtractLevelRenderStateEvent event) {
        if (VolumetricRenderer.replacesVanillaClouds()) {
            event.getRenderState().cloudColor = 0;
        }
    }

    @SubscribeEvent
    static void onAfterLevel(RenderLevelStageEvent.AfterLevel event) {
        // These four renderers run in this order after the level has been drawn, and each receives
        // the same render state and model-view matrix.
        SkyFxRenderer.INSTANCE.render(event.getLevelRenderState(), event.getModelViewMatrix());
        TsunamiRenderer.INSTANCE.render(event.getLevelRenderState(), event.getModelViewMatrix());
        VolumetricRenderer.INSTANCE.render(event.getLevelRenderState(), event.getModelViewMatrix());
        GlassRainRenderer.INSTANCE.render(event.getLevelRenderState(), event.getModelViewMatrix());
    }

    @SubscribeEvent
    static void onCameraAngles(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles event) {
        // Each shake source returns yaw, pitch and roll offsets, or null when there is no shake.
        // The disaster offsets and the balloon offsets are added on top of each other.
        float[] s = DisasterVisuals.shakeAngles(event.getPartialTick());
        if (s != null) {
            event.setYaw(event.getYaw() + s[0]);
            event.setPitch(event.getPitch() + s[1]);
            event.setRoll(event.getRoll() + s[2]);
        }
        float[] bs = BalloonClient.shakeAngles(event.getPartialTick());
        if (bs != null) {
            event.setYaw(event.getYaw() + bs[0]);
            event.setPitch(event.getPitch() + bs[1]);
            event.setRoll(event.getRoll() + bs[2]);
        }
    }

    @SubscribeEvent
    static void onFogColor(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor event) {
        if (FloodVisuals.cameraUnderWater(event.getCamera())) {
            // Brightness comes from the vanilla fog colour summed and scaled by 1.6, then clamped
            // between 0.25 and 1. For example, 0.2 per channel gives 0.96, while 0.05 per channel
            // gives 0.24, which is raised to 0.25. That brightness then scales a fixed greenish
            // tint.
            float light = Math.max(0.25f, Math.min(1f,
                (event.getRed() + event.getGreen() + event.getBlue()) * 1.6f));
            event.setRed(0.20f * light);
            event.setGreen(0.25f * light);
            event.setBlue(0.20f * light);
        }
    }

    @SubscribeEvent
    static void onFog(net.neoforged.neoforge.client.event.ViewportEvent.RenderFog event) {
        // Applies only when vanilla has already picked water fog and the camera is inside flood
        // water.
        if (event.getType() == net.minecraft.world.level.material.FogType.WATER
            && FloodVisuals.cameraUnderWater(event.getCamera())) {
            // A negative near plane starts the fog behind the camera. The far plane is capped at
            // 14 blocks, and a shorter vanilla distance is kept as it is.
            event.setNearPlaneDistance(-4f);
            event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), 14f));
        }
    }

    /** Drops vanilla thunder sounds that the mod's own thunder replaces. */
    @SubscribeEvent
    static void onPlaySound(PlaySoundEvent event) {
        // The sound is checked only when it is not null, and setting it to null stops it from
        // playing.
        if (event.getSound() != null && ThunderSounds.replaceVanillaThunder(event.getSound())) {
            event.setSound(null);
        }
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the state held by each client system, so storms, floods, alerts and effects from
        // the old world do not appear in the next one.
        ClientWeather.INSTANCE.reset();
        RainVisuals.reset();
        GlassRain.reset();
        com.miredor.disasters.client.ThunderSounds.clear();
        com.miredor.disasters.client.WeatherSounds.clear();
        DisasterVisuals.clear();
        ClientFloods.INSTANCE.clear();
        FloodVisuals.clear();
        FireWhirlVisuals.clear();
        ClientSky.reset();
        ClientAlerts.clear();
        DebrisVisuals.clear();
        ClientPull.clear();
        DeflectorVisuals.clear();
    }
}

// Stand-in of the host (Minecraft): the client, headless (no window): level, player, GUI, options, sound, textures.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jspecify.annotations.Nullable;

public class Minecraft {

    private static Minecraft instance;
    /** The one player's name. */
    public static final String USER = "Player";

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;

    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final BlockModelResolver blockModelResolver = new BlockModelResolver();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private @Nullable IntegratedServer singleplayerServer;
    private @Nullable ClientPacketListener connection;
    private boolean paused;
    private boolean running = true;
    private int fps = 60;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(window, textureManager);
    }

    /** The one client; made headless in the working folder on first use unless the launcher made it. */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft(new File("."));
        return instance;
    }

    /** Makes the client for a run folder (the launcher's start). */
    public static Minecraft create(File gameDirectory) {
        instance = new Minecraft(gameDirectory);
        return instance;
    }

    /**
     * The client's part of the mod loading (after the common setup): the mods' render pipelines, model layers and
     * renderers, their client payload handlers and their HUD layers, each posted on the mod bus.
     */
    public void startClient(IEventBus modBus) {
        gameRenderer.registerModParts(modBus);
        modBus.post(new RegisterClientPayloadHandlersEvent());
        modBus.post(new RegisterGuiLayersEvent(gui));
    }

    /**
     * Starts the integrated server on the run folder's world (made, or loaded where saved) and joins it as the one
     * player, in the given game mode: the launcher's start, and Create on the create-world screen.
     * {@code flat}: the flat world type.
     */
    public void openWorld(long seed, GameType mode, boolean flat) {
        IntegratedServer server = (IntegratedServer) HostStart.startServer(
                new IntegratedServer(NameAndId.offline(USER), gameDirectory.toPath().resolve("world")), seed, flat);
        ServerPlayer sp = HostStart.login(server, USER);
        sp.setGameMode(mode);
        ClientLevel level = new ClientLevel(sp.level());
        login(server, sp, level, new LocalPlayer(level, USER));
    }

    /**
     * Joins a world: the integrated server (null for none), the server's player that stands for this client,
     * the client's level and its player. Payloads for that server player now reach this client's handlers.
     */
    public void login(@Nullable IntegratedServer server, ServerPlayer serverPlayer, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
        this.connection = new ClientPacketListener(serverPlayer);
        player.setId(serverPlayer.getId());
        player.setUUID(serverPlayer.getUUID());
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        level.addFreshEntity(player);
        gameRenderer.mainCamera().attributeProbe().setSystem(level.environmentAttributes());
        NetworkRegistry.setClientPlayer(p -> p == serverPlayer ? this.player : null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Leaves the world (closing any screen). */
    public void logout() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        gui.setScreen(null);
        NetworkRegistry.setClientPlayer(p -> null);
        this.singleplayerServer = null;
        this.level = null;
        this.player = null;
        this.connection = null;
    }

    /** One client tick (after the server's): the open screen, the level's client side and the sounds, between
     *  ClientTickEvent.Pre and Post. A screen that pauses the game pauses the level on an integrated server. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        paused = singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
        deltaTracker.advance();
        gui.tick();
        if (level != null && !paused) level.tickEntities();
        if (level != null && !paused) level.tickWeatherEffects();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * One frame: the camera's angles and fog are offered to the mods, the level is drawn (its render state
     * filled, the mods' geometry and entities submitted, nothing reaching a screen), then the HUD and the open
     * screen draw, their text kept for {@link Gui#lastHudText()} and {@link Gui#lastScreenText()}.
     */
    public void renderFrame() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (level != null && player != null) {
            Camera camera = gameRenderer.mainCamera();
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, partialTick, player.getYRot(), player.getXRot(), 0f));
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, 0.7f, 0.8f, 1f));
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera, partialTick, camera.getFluidInCamera(), 0f,
                    options.getEffectiveRenderDistance() * 16f));
            gameRenderer.renderLevel(level, partialTick);
        }
        gui.extractFrame(deltaTracker);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    public boolean isPaused() { return paused; }

    public int getFps() { return fps; }

    public boolean isRunning() { return running; }

    public void stop() { running = false; }

    public Window getWindow() { return window; }

    public void resizeGui() {
        window.setGuiScale(options.guiScale().get());
        gui.resize();
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public BlockModelResolver getBlockModelResolver() { return blockModelResolver; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public @Nullable IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public @Nullable ClientPacketListener getConnection() { return connection; }
}

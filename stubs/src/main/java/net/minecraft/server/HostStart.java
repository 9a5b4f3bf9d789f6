// Stand-in of the host (Minecraft, NeoForge, FML): the loader's and server's part of a start, shared by both launchers.
package net.minecraft.server;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the loader and the server do for a start, and no more: find the mods' @Mod and @EventBusSubscriber classes
 * on the class path by their annotations, build the mod bus, construct the mods, post the registration and setup
 * events, load the configs (once a JVM); then start a server on a world folder (any number of times), log players
 * in, tick, save and stop. The dedicated server's Main and the client's Main both start through here.
 */
public final class HostStart {

    private static final Logger LOG = LoggerFactory.getLogger("Loader");
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** The stand-in host and the libraries are not mods. */
    private static final List<String> NOT_MODS = List.of("net/minecraft/", "net/neoforged/", "com/mojang/");

    private static IEventBus modBus;
    private static Path runDir;

    private HostStart() {}

    public static IEventBus modBus() { return modBus; }

    public static Path runDir() { return runDir; }

    /**
     * Loads the mods for the given side with {@code run} as the run folder (configs under run/config): construction,
     * registration, entity attributes, payloads, configs, in NeoForge's order. Once a JVM; a second call only checks
     * the side.
     */
    public static synchronized IEventBus loadMods(Dist dist, Path run) {
        if (modBus != null) {
            if (FMLEnvironment.getDist() != dist) throw new IllegalStateException("mods already loaded for " + FMLEnvironment.getDist());
            return modBus;
        }
        runDir = run;
        FMLEnvironment.setDist(dist);
        NetworkRegistry.reset();
        ModList.get().clear();
        // The game's own content first (vanilla blocks, items, entity types), as the game bootstraps before loading mods.
        for (String vanilla : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityTypes")) {
            try {
                Class.forName(vanilla, true, HostStart.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        IEventBus bus = BusBuilder.builder().build();
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        scan(mods, subscribers);
        // The common entry class before the side-only ones, as the loader orders a mod's entry points.
        mods.sort(Comparator.comparingInt(c -> -c.getAnnotation(Mod.class).dist().length));
        for (Class<?> c : mods) {
            Mod mod = c.getAnnotation(Mod.class);
            if (!Arrays.asList(mod.dist()).contains(dist)) continue;
            ModContainer container = ModList.get().getModContainerById(mod.value()).orElseGet(() -> {
                ModContainer m = new ModContainer(mod.value());
                ModList.get().add(m);
                return m;
            });
            construct(c, bus, container, dist);
        }
        for (Class<?> c : subscribers) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (Arrays.asList(s.value()).contains(dist)) subscribe(c, bus);
        }
        modBus = bus;
        postRegistration(bus);
        bus.post(new EntityAttributeCreationEvent());
        bus.post(new RegisterPayloadHandlersEvent());
        loadConfigs(dist, run);
        return bus;
    }

    /** The registration events, registry by registry, in the order items need (blocks, entity types, then items). */
    private static void postRegistration(IEventBus bus) {
        net.neoforged.neoforge.registries.RegisterEvent.postAll(bus);
    }

    private static void loadConfigs(Dist dist, Path run) {
        for (String id : ModList.get().ids()) {
            for (ModConfig config : ModList.get().getModContainerById(id).orElseThrow().getConfigs()) {
                if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
                config.load(run);
            }
        }
    }

    /** Constructs a mod's entry class with the arguments its constructor asks for (the mod bus, its container, the side). */
    private static void construct(Class<?> c, IEventBus bus, ModContainer container, Dist dist) {
        try {
            Constructor<?> k = c.getDeclaredConstructors()[0];
            Object[] args = new Object[k.getParameterCount()];
            Class<?>[] types = k.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (types[i] == IEventBus.class) args[i] = bus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException("Mod " + c.getName() + " asks for a " + types[i].getName());
            }
            k.setAccessible(true);
            k.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + c.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Registers a subscriber's static @SubscribeEvent methods: mod-bus events on the mod bus, the rest on the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, IEventBus bus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null) continue;
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalStateException("Bad @SubscribeEvent method " + c.getName() + "." + m.getName());
            }
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            IEventBus target = IModBusEvent.class.isAssignableFrom(type) ? bus : NeoForge.EVENT_BUS;
            Consumer<Event> call = e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    if (t instanceof RuntimeException r) throw r;
                    if (t instanceof Error err) throw err;
                    throw new IllegalStateException(t);
                }
            };
            target.addListener(s.priority(), s.receiveCanceled(), type, call);
        }
    }

    /** Finds the classes carrying @Mod or @EventBusSubscriber in the class path's folders and mod jars. */
    private static void scan(List<Class<?>> mods, List<Class<?>> subscribers) {
        ClassLoader loader = HostStart.class.getClassLoader();
        java.util.Set<Path> roots = new java.util.LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty() && Files.isDirectory(Path.of(entry))) roots.add(Path.of(entry).toAbsolutePath().normalize());
        }
        try {
            // The class path folders as the class loader sees them (a launcher may not name them in java.class.path).
            for (java.net.URL u : java.util.Collections.list(loader.getResources(""))) {
                if (u.getProtocol().equals("file")) roots.add(Path.of(u.toURI()).toAbsolutePath().normalize());
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot list the class path", e);
        }
        // An empty class path entry adds the working folder, which may hold the class folders themselves.
        roots.removeIf(r -> roots.stream().anyMatch(o -> !o.equals(r) && o.startsWith(r)));
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    String rel = root.relativize(f).toString().replace('\\', '/');
                    if (NOT_MODS.stream().anyMatch(rel::startsWith)) continue;
                    String text = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                    boolean mod = text.contains(MOD_ANNOTATION), sub = text.contains(SUBSCRIBER_ANNOTATION);
                    if (!mod && !sub) continue;
                    Class<?> c = Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, loader);
                    if (mod && c.isAnnotationPresent(Mod.class)) mods.add(c);
                    if (sub && c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
    }

    /**
     * Starts a server on {@code worldDir} (made or loaded). {@code owner}: the integrated server's player, null for a
     * dedicated one.
     */
    public static MinecraftServer startServer(Path worldDir, String owner, long seed) {
        return startServer(new MinecraftServer(owner == null ? null : NameAndId.offline(owner), worldDir), seed);
    }

    /**
     * Starts the given server (a dedicated one, or the client's integrated one) on its world folder: the overworld
     * (loaded from the folder where saved), the commands (the vanilla ones, then RegisterCommandsEvent),
     * ServerStartedEvent.
     */
    public static MinecraftServer startServer(MinecraftServer server, long seed) {
        return startServer(server, seed, false);
    }

    /**
     * As {@link #startServer(MinecraftServer, long)}; {@code flat}: the overworld is of the flat world type (as is a
     * world saved flat).
     */
    public static MinecraftServer startServer(MinecraftServer server, long seed, boolean flat) {
        boolean saved = server.getWorldPath() != null && ServerLevel.savedFlat(server.getWorldPath());
        ServerLevel overworld = new ServerLevel(server, seed, flat || saved);
        server.addLevel(overworld);
        if (server.getWorldPath() != null) overworld.load(server.getWorldPath());
        Commands commands = new Commands();
        net.minecraft.server.commands.VanillaCommands.register(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        server.setCommands(commands);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOG.info("Server started on {}", server.getWorldPath());
        return server;
    }

    /** Logs a player in at the world spawn (column 0, 0), as an operator where the owner or an op. */
    public static ServerPlayer login(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().placeNewPlayer(server.overworld(), name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * The player actions both launchers read: {@code /<command>} runs a command as the player; {@code use x y z}
     * right-clicks the top of that block (the block's own use first unless the player sneaks with an item in hand,
     * then the held item's use on the block); {@code use} uses the held item in the air; {@code break x y z} breaks that
     * block as the player's mining does; {@code interact} right-clicks and {@code attack} hits the entity the player
     * looks at within reach. False for any other line.
     */
    public static boolean playerLine(MinecraftServer server, ServerPlayer player, String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return true;
        }
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("break") && w.length == 4) {
            try {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                System.out.println("[break] " + (player.gameMode.destroyBlock(pos) ? "broken" : "nothing there"));
            } catch (NumberFormatException e) {
                return false;
            }
            return true;
        }
        if (w.length == 1 && (w[0].equals("interact") || w[0].equals("attack"))) {
            entityLine(player, w[0].equals("attack"));
            return true;
        }
        if (!w[0].equals("use") || w.length != 1 && w.length != 4) return false;
        ServerLevel level = player.level();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result;
        String changed = "";
        if (w.length == 1) {
            result = player.gameMode.useItem(player, level, stack, hand);
        } else {
            BlockPos pos;
            try {
                pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            } catch (NumberFormatException e) {
                return false;
            }
            BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
            result = InteractionResult.PASS;
            BlockState before = level.getBlockState(pos);
            if (!(player.isSecondaryUseActive() && !stack.isEmpty())) {
                result = level.getBlockState(pos).useWithoutItem(level, player, hit);
            }
            if (!result.consumesAction() && !stack.isEmpty()) {
                result = stack.useOn(new UseOnContext(level, player, hand, stack, hit));
            }
            // A block that the click changed (a door swung, a lever flipped) shows its new state.
            if (!level.getBlockState(pos).equals(before)) changed = " -> " + level.getBlockState(pos);
        }
        System.out.println("[use] " + result + changed);
        return true;
    }

    /**
     * Right-click ({@code attack} false) or left-click the entity the player looks at within reach: its interact, then
     * the held item's use; or the player's attack on it.
     */
    private static void entityLine(ServerPlayer player, boolean attack) {
        String what = attack ? "[attack] " : "[interact] ";
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 to = eye.add(player.getViewVector(1.0F).scale(player.entityInteractionRange()));
        BlockHitResult block = level.clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        Entity target = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(player, new AABB(eye, to).inflate(1.0), EntitySelector.CAN_BE_PICKED)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, to);
            if (hit.isPresent() && (at == null || eye.distanceToSqr(hit.get()) < eye.distanceToSqr(at))) {
                target = e;
                at = hit.get();
            }
        }
        if (target == null) {
            System.out.println(what + "nothing in reach");
            return;
        }
        String name = target.getName().getString();
        if (attack) {
            float before = target instanceof LivingEntity le ? le.getHealth() : 0, own = player.getHealth();
            player.attack(target);
            System.out.println(what + name + (target instanceof LivingEntity le
                    ? String.format(java.util.Locale.ROOT, ": health %.1f -> %.1f", before, le.getHealth()) : "")
                    + String.format(java.util.Locale.ROOT, "; your health %.1f -> %.1f", own, player.getHealth()));
            return;
        }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        InteractionResult result = target.interact(player, hand, at.subtract(target.position()));
        // What the entity leaves, the held item does as a use in the air.
        if (!result.consumesAction()) result = player.gameMode.useItem(player, level, player.getItemInHand(hand), hand);
        System.out.println(what + name + ": " + result);
    }

    /**
     * The tick loop at 20 ticks a second while the server runs. Typed lines (standard input, read on a side
     * thread) are handed to {@code onLine} on the server thread between ticks, and wait while a /tick sprint runs; the
     * end of input stops the server (after a running /tick sprint).
     * {@code afterTick} runs after each server tick (the client's frame). Saves and stops at the end.
     */
    public static void runLoop(MinecraftServer server, Consumer<String> onLine, Runnable afterTick) {
        runLoop(server, onLine, afterTick, true);
    }

    /** As above; with {@code endOfInputStops} false the end of input leaves the game running (it quits by itself). */
    public static void runLoop(MinecraftServer server, Consumer<String> onLine, Runnable afterTick, boolean endOfInputStops) {
        java.util.concurrent.BlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        String end = new String("end of input");
        Thread reader = new Thread(() -> {
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                LOG.warn("Console closed: {}", e.toString());
            }
            lines.add(end);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        boolean ended = false;
        while (server.isRunning()) {
            // While a /tick sprint runs, the next lines wait for it to finish (a piped session reads in order).
            for (String l; !ended && server.isRunning() && !server.isSprinting() && (l = lines.poll()) != null; ) {
                if (l == end) ended = true;
                else if (!l.isBlank()) onLine.accept(l.strip());
            }
            // The end of input stops the server once a running /tick sprint is through.
            if (ended && endOfInputStops && !server.isSprinting()) server.halt(false);
            if (!server.isRunning()) break;
            server.tickServer();
            afterTick.run();
            next += 50_000_000L;
            if (server.isSprinting()) next = System.nanoTime();
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    server.halt(false);
                }
            } else if (wait < -2_000_000_000L) {
                next = System.nanoTime(); // more than 2 s behind: skip ahead rather than race
            }
        }
        stopServer(server);
    }

    /** Saves and stops: ServerStoppedEvent, as the server does on its way out. */
    public static void stopServer(MinecraftServer server) {
        server.halt(false);
        server.saveEverything(false, true, true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}

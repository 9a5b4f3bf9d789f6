// Stand-in of the host (Minecraft): the game's launcher: client plus integrated server in one JVM, one player, typed lines.
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.MixinLauncher;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Run folder: {@code -Ddisasters.run=<dir>} (default {@code run}): the world in its {@code world} folder, the configs in
 * {@code config}. Seed: {@code -Ddisasters.seed=<n>}. Lines typed: see {@link #HELP}; {@code stop} or the end of input
 * saves and quits. With {@code -Ddisasters.autotest=true} the game starts at the title screen (no world): the mod's
 * client autotest makes the world on the create-world screen, runs its scenes and quits (the end of input does not
 * stop it).
 */
public final class Main {

    static final String HELP = "Type: /<command> | use [<x> <y> <z>] | break <x> <y> <z> | interact | attack"
            + " | key <forward|back|left|right|jump|sneak|sprint> <on|off>"
            + " | config | screen | click <n> [<0..1>] | scroll <notches> | esc | hud | sky | stop";

    private Main() {}

    public static void main(String[] args) {
        if (MixinLauncher.relaunch(Main.class, args, Dist.CLIENT)) return;
        Path run = Path.of(System.getProperty("disasters.run", "run")).toAbsolutePath();
        boolean autotest = Boolean.getBoolean("disasters.autotest");
        Minecraft mc = startClient(run);
        if (autotest) {
            mc.gui.setScreen(new TitleScreen());
            titleScreen(mc);
        } else {
            mc.openWorld(Long.getLong("disasters.seed", 1L), GameType.SURVIVAL, false);
        }
        if (mc.getSingleplayerServer() == null) System.exit(0); // quit from the title screen
        Game game = new Game(mc, mc.getSingleplayerServer(), mc.getConnection().serverPlayer());
        System.out.println("Done! " + HELP);
        HostStart.runLoop(game.server(), game::line, game::frame, !autotest);
        game.mc().logout();
        System.exit(0);
    }

    /** Loads the mods for the client, starts the integrated server on run/world and logs the one player in. */
    public static Game start(Path run, long seed) {
        Minecraft mc = startClient(run);
        mc.openWorld(seed, GameType.SURVIVAL, false);
        return new Game(mc, mc.getSingleplayerServer(), mc.getConnection().serverPlayer());
    }

    /** The client with the mods loaded, no world yet. */
    private static Minecraft startClient(Path run) {
        Minecraft mc = Minecraft.create(run.toFile());
        IEventBus modBus = HostStart.loadMods(Dist.CLIENT, run);
        mc.startClient(modBus);
        return mc;
    }

    /** The client alone at 20 ticks a second (menus, no world) until a world is joined or the game quits. */
    private static void titleScreen(Minecraft mc) {
        long next = System.nanoTime();
        while (mc.isRunning() && mc.getSingleplayerServer() == null) {
            mc.tick();
            mc.renderFrame();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The running game: what the typed lines act on. */
    public record Game(Minecraft mc, IntegratedServer server, ServerPlayer player) {

        /** A client tick and a frame, after each server tick; the client's quit stops the server (it saves). */
        public void frame() {
            mc.tick();
            mc.renderFrame();
            if (!mc.isRunning()) server.halt(false);
        }

        /** Acts on one typed line; what it shows is printed. */
        public void line(String line) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "stop" -> server.halt(false);
                case "key" -> key(w);
                case "config" -> {
                    // The mod list's Config button: the first mod that has a settings screen.
                    for (String id : ModList.get().ids()) {
                        ModContainer c = ModList.get().getModContainerById(id).orElseThrow();
                        var factory = c.getCustomExtension(IConfigScreenFactory.class);
                        if (factory.isEmpty()) continue;
                        mc.gui.setScreen(factory.get().createScreen(c, mc.gui.screen()));
                        System.out.println("[screen] opened " + mc.gui.screen().getTitle().getString());
                        return;
                    }
                    System.out.println("[screen] no mod has a settings screen");
                }
                case "scroll" -> scroll(w);
                case "screen" -> printScreen();
                case "click" -> click(w);
                case "esc" -> {
                    if (mc.gui.screen() == null) {
                        System.out.println("[screen] none open");
                        return;
                    }
                    mc.gui.screen().onClose();
                    Screen s = mc.gui.screen();
                    System.out.println(s == null ? "[screen] closed" : "[screen] back to " + s.getTitle().getString());
                }
                case "sky" -> {
                    // What the player sees of the sky where the camera is: the day, the moon's phase, the stars.
                    var probe = mc.gameRenderer.mainCamera().attributeProbe();
                    long time = mc.level.getDayTime();
                    System.out.println(String.format(java.util.Locale.ROOT, "[sky] day %d, time %d: moon %s, stars %.2f, sky light %.0f",
                            time / 24000L, time % 24000L,
                            probe.getValue(net.minecraft.world.attribute.EnvironmentAttributes.MOON_PHASE, 1f).name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '),
                            probe.getValue(net.minecraft.world.attribute.EnvironmentAttributes.STAR_BRIGHTNESS, 1f),
                            probe.getValue(net.minecraft.world.attribute.EnvironmentAttributes.SKY_LIGHT_LEVEL, 1f)));
                }
                case "hud" -> {
                    mc.gui.extractFrame(mc.getDeltaTracker());
                    List<String> text = mc.gui.lastHudText();
                    System.out.println(text.isEmpty() ? "[hud] (nothing drawn)" : "[hud] " + String.join(" | ", text));
                }
                default -> {
                    // The client uses the held item on its own side first, as the game does before the server's use.
                    if (w.length == 1 && w[0].equals("use") && !mc.player.getMainHandItem().isEmpty()) {
                        mc.player.getMainHandItem().getItem().use(mc.level, mc.player,
                                net.minecraft.world.InteractionHand.MAIN_HAND);
                    }
                    if (!HostStart.playerLine(server, player, line)) System.out.println(HELP);
                }
            }
        }

        private void key(String[] w) {
            Map<String, KeyMapping> keys = Map.of("forward", mc.options.keyUp, "back", mc.options.keyDown,
                    "left", mc.options.keyLeft, "right", mc.options.keyRight, "jump", mc.options.keyJump,
                    "sneak", mc.options.keyShift, "sprint", mc.options.keySprint);
            KeyMapping key = w.length == 3 ? keys.get(w[1]) : null;
            if (key == null || !w[2].equals("on") && !w[2].equals("off")) {
                System.out.println(HELP);
                return;
            }
            key.setDown(w[2].equals("on"));
            System.out.println("[key] " + w[1] + " " + w[2]);
        }

        /**
         * Turns the mouse wheel, one event a notch (positive: up): over the middle of the open screen, or with none open
         * along the hotbar (down: to the right).
         */
        private void scroll(String[] w) {
            int n;
            try {
                n = Integer.parseInt(w[1]);
            } catch (RuntimeException e) {
                System.out.println(HELP);
                return;
            }
            Screen s = mc.gui.screen();
            if (s == null) {
                var inv = player.getInventory();
                inv.selected = Math.floorMod(inv.selected - n, 9);
                ItemStack held = inv.getSelectedItem();
                System.out.println("[hotbar] slot " + inv.selected + ": " + (held.isEmpty() ? "empty" : held.getHoverName().getString()));
                return;
            }
            for (int i = 0; i < Math.abs(n); i++) s.mouseScrolled(s.width / 2.0, s.height / 2.0, 0, Math.signum(n));
            System.out.println("[scroll] " + n);
        }

        private void click(String[] w) {
            Screen s = mc.gui.screen();
            if (s == null) {
                System.out.println("[screen] none open");
                return;
            }
            List<AbstractWidget> widgets = s.widgets();
            int n;
            double at;
            try {
                n = Integer.parseInt(w[1]);
                at = w.length > 2 ? Double.parseDouble(w[2]) : 0.5;
            } catch (RuntimeException e) {
                System.out.println(HELP);
                return;
            }
            if (n < 0 || n >= widgets.size()) {
                System.out.println("[screen] no widget " + n + " (0.." + (widgets.size() - 1) + ")");
                return;
            }
            AbstractWidget wd = widgets.get(n);
            if (!wd.active) {
                System.out.println("[click] " + wd.getMessage().getString() + " is greyed out");
                return;
            }
            wd.clickAt(Math.max(0, Math.min(1, at)));
            // The widget may have changed its label, or the click may have opened another screen.
            Screen now = mc.gui.screen();
            System.out.println("[click] " + wd.getMessage().getString()
                    + (now != s ? " -> " + (now == null ? "closed" : now.getTitle().getString()) : ""));
        }

        /** The open screen as a player reads it: title, numbered widgets (label, greyed out, tooltip), text drawn. */
        private void printScreen() {
            Screen s = mc.gui.screen();
            if (s == null) {
                System.out.println("[screen] none open");
                return;
            }
            mc.gui.extractFrame(mc.getDeltaTracker());
            StringBuilder out = new StringBuilder("[screen] ").append(s.getTitle().getString());
            List<AbstractWidget> widgets = s.widgets();
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget wd = widgets.get(i);
                out.append("\n  [").append(i).append("] ").append(wd.getMessage().getString());
                if (!wd.active) out.append(" (inactive)");
                if (wd.getTooltip() != null) out.append("  - ").append(wd.getTooltip().message().getString());
            }
            out.append("\n  text: ").append(String.join(" | ", mc.gui.lastScreenText()));
            System.out.println(out);
        }
    }
}

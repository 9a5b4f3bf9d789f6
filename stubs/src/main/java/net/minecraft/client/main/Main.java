// Stand-in of the host (Minecraft): the game's launcher: client plus integrated server in one JVM, one player, typed lines.
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Run folder: {@code -Ddisasters.run=<dir>} (default {@code run}): the world in its {@code world} folder, the configs in
 * {@code config}. Seed: {@code -Ddisasters.seed=<n>}. Lines typed: see {@link #HELP}; {@code stop} or the end of input
 * saves and quits.
 */
public final class Main {

    private static final String NAME = "Player";
    private static final String MOD_ID = "dynamic_disasters";
    static final String HELP = "Type: /<command> | use [<x> <y> <z>] | key <forward|back|left|right|jump|sneak|sprint> <on|off>"
            + " | config | screen | click <n> [<0..1>] | esc | hud | stop";

    private Main() {}

    public static void main(String[] args) {
        Path run = Path.of(System.getProperty("disasters.run", "run")).toAbsolutePath();
        Game game = start(run, Long.getLong("disasters.seed", 1L));
        System.out.println("Done! " + HELP);
        HostStart.runLoop(game.server(), game::line, game::frame);
        game.mc().logout();
        System.exit(0);
    }

    /** Loads the mods for the client, starts the integrated server on run/world and logs the one player in. */
    public static Game start(Path run, long seed) {
        Minecraft mc = Minecraft.create(run.toFile());
        IEventBus modBus = HostStart.loadMods(Dist.CLIENT, run);
        mc.startClient(modBus);
        IntegratedServer server = (IntegratedServer) HostStart.startServer(
                new IntegratedServer(NameAndId.offline(NAME), run.resolve("world")), seed);
        ServerPlayer sp = HostStart.login(server, NAME);
        ClientLevel level = new ClientLevel(sp.level());
        mc.login(server, sp, level, new LocalPlayer(level, NAME));
        return new Game(mc, server, sp);
    }

    /** The running game: what the typed lines act on. */
    public record Game(Minecraft mc, IntegratedServer server, ServerPlayer player) {

        /** A client tick and a frame, after each server tick. */
        public void frame() {
            mc.tick();
            mc.renderFrame();
        }

        /** Acts on one typed line; what it shows is printed. */
        public void line(String line) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "stop" -> server.halt(false);
                case "key" -> key(w);
                case "config" -> {
                    ModContainer c = ModList.get().getModContainerById(MOD_ID).orElseThrow();
                    mc.gui.setScreen(c.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                            .createScreen(c, mc.gui.screen()));
                    System.out.println("[screen] opened " + mc.gui.screen().getTitle().getString());
                }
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

/*
 * Queues a chain of auto-test steps that drive the mod's settings screen and its all-settings
 * config screens, logging or screenshotting each state. build runs scene only when the menu6 test
 * is wanted. scene queues every step in order, and tabs adds the four-tab pass at a given GUI
 * scale. The first step stores the player's GUI scale in savedScale so that the last step can put
 * it back. Buttons are found by walking the open screen's widget tree, and they are pressed with a
 * synthetic Enter key event.
 */
package com.miredor.disasters.client.dev;

import static com.miredor.disasters.client.dev.DDAutotest.cmd;
import static com.miredor.disasters.client.dev.DDAutotest.log;
import static com.miredor.disasters.client.dev.DDAutotest.mc;
import static com.miredor.disasters.client.dev.DDAutotest.step;

import com.miredor.disasters.client.screen.DDConfigSection;
import com.miredor.disasters.client.screen.DDSettingsScreen;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.GameplaySettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.lwjgl.glfw.GLFW;

/**
 * MENU6 auto-test: the settings screen at GUI scale 2, 4 and 6, four disaster
 * switches turned off and back on with the server config logged each time, and
 * the all-settings config screens with their first sections.
 */
final class DDAutotest6Menu {
    /**
     * GUI scale read in the first step of scene and written back by the last one; this field is
     * the only link between those two steps.
     */
    private static int savedScale;

    private DDAutotest6Menu() {}

    /**
     * Only queues steps; the lambdas in scene do the work when each step comes up.
     */
    static void build() {
        if (!DDAutotest.want("menu6")) return;
        scene();
    }

    /**
     * Looks the mod up by its id on every call; orElseThrow throws NoSuchElementException if no
     * mod with that id is loaded.
     */
    private static ModContainer container() {
        return ModList.get().getModContainerById("dynamic_disasters").orElseThrow();
    }

    /**
     * resizeGui applies the new option to the window, so the scaled size logged next belongs to
     * this scale; a 1920x1080 window at scale 2, for example, logs 960x540.
     */
    private static void setScale(int scale) {
        mc().options.guiScale().set(scale);
        mc().resizeGui();
        log("MENU6 GUI scale {}: scaled screen {}x{}", scale,
                mc().getWindow().getGuiScaledWidth(), mc().getWindow().getGuiScaledHeight());
    }

    /**
     * Chooses the page with showPage, then opens a new DDSettingsScreen with no parent, so each
     * call gives a fresh screen. Tab numbers follow the names array in tabs: 0 graphics, 1
     * gameplay, 2 disasters, 3 accessibility.
     */
    private static void open(int tab) {
        DDSettingsScreen.showPage(tab);
        mc().gui.setScreen(new DDSettingsScreen(container(), null));
    }

    /**
     * Logs the screen's own layoutReport while the settings screen is open; otherwise it logs
     * whatever screen is open instead.
     */
    private static void report(String what) {
        if (mc().gui.screen() instanceof DDSettingsScreen s) {
            log("MENU6 {}: {}", what, s.layoutReport());
        } else {
            log("MENU6 {}: the settings screen is not open (it is {})", what, mc().gui.screen());
        }
    }

    /**
     * Depth-first walk that adds a widget before visiting its children, so list order follows each
     * container's children order; the index-based presses in scene depend on that order.
     */
    private static void collectButtons(GuiEventListener node, List<Button> out) {
        if (node instanceof Button b) out.add(b);
        if (node instanceof ContainerEventHandler c) {
            for (GuiEventListener child : c.children()) collectButtons(child, out);
        }
    }

    /**
     * Returns an empty list when no screen is open, which is why the later press steps check
     * isEmpty or size first.
     */
    private static List<Button> buttons() {
        List<Button> out = new ArrayList<>();
        Screen s = mc().gui.screen();
        if (s != null) for (GuiEventListener child : s.children()) collectButtons(child, out);
        return out;
    }

    /**
     * Calls the button's press handler directly with a made-up Enter key event (scan code and
     * modifiers 0), so no mouse position is involved.
     */
    private static void press(Button b) {
        b.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
    }

    /**
     * Two decimals in Locale.ROOT so the log always uses a dot: 0.3 becomes 0.30 whatever the
     * system locale.
     */
    private static String f(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    /** Opens each of the four tabs and takes a screenshot; the disasters tab also scrolled to its end. */
    private static void tabs(int scale) {
        // Each name's index is the tab number passed to open, so the labels are only right while
        // this order matches the screen's tabs.
        final String[] names = {"graphics", "gameplay", "disasters", "accessibility"};
        for (int tab = 0; tab < names.length; tab++) {
            // Copy of the loop counter, because the lambdas can only capture an effectively final
            // variable.
            final int t = tab;
            step("menu6: scale " + scale + " " + names[t], 12, () -> open(t));
            step("menu6: scale " + scale + " " + names[t] + " shot", 8, () -> {
                report("scale " + scale + " tab " + names[t]);
                DDAutotest.shot("menu6_s" + scale + "_" + names[t]);
            });
            // Only the disasters tab gets the extra scroll-to-end step, with a second shot taken
            // after the scroll.
            if (t == 2) {
                step("menu6: scale " + scale + " disasters end", 4, () -> {
                    Screen screen = mc().gui.screen();
                    // If another screen is open the scroll is skipped, and the end shot shows that
                    // screen instead.
                    if (screen instanceof DDSettingsScreen s) s.scrollToEnd();
                });
                step("menu6: scale " + scale + " disasters end shot", 6,
                        () -> DDAutotest.shot("menu6_s" + scale + "_disasters_end"));
            }
        }
    }

    /** Queues the whole scene; the GUI scale is restored at the end. */
    private static void scene() {
        // The scale is read before the first setScale step, so savedScale holds the player's own
        // value rather than one set by this test.
        step("menu6: start", 5, () -> {
            savedScale = mc().options.guiScale().get();
            cmd("disasters clear");
            log("MENU6 window {}x{}, GUI scale was {}", mc().getWindow().getWidth(),
                    mc().getWindow().getHeight(), savedScale);
        });

        // All four tabs at GUI scale 2.
        step("menu6: scale 2", 5, () -> setScale(2));
        tabs(2);

        // Switch four disasters off on the disasters tab, log the server config
        // before and after, then switch them back on and log it again.
        step("menu6: switch open", 10, () -> open(2));
        // The before values are read at the start of the same step, ahead of the switches, so they
        // show the config as it stood when the tab opened.
        step("menu6: switch off", 10, () -> {
            log("MENU6 before: hurricanes {} | tornadoes {} | thunderstorms {} | firenado chance {} | legendary {} | stormSurge {}",
                    DDConfig.SERVER.hurricanes.get(),
                    DDConfig.SERVER.tornadoes.get(),
                    DDConfig.SERVER.thunderstorms.enabled.get(),
                    f(DDConfig.SERVER.firenadoChance.get()),
                    DDConfig.SERVER.legendaryTornadoes.get(),
                    DDConfig.SERVER.stormSurge.get());
            Screen screen = mc().gui.screen();
            if (screen instanceof DDSettingsScreen s) {
                // The firenadoes switch is checked through firenadoChance, which the next step
                // expects at 0.00. Tornadoes is not switched, so it serves as the untouched
                // control value.
                s.setDisasterSwitch("hurricanes", false);
                s.setDisasterSwitch("thunderstorms", false);
                s.setDisasterSwitch("firenadoes", false);
                s.setDisasterSwitch("legendaryTornadoes", false);
            }
        });
        // Logged in a later step with a longer wait than most. The on("nothing") read names no
        // switch and shows, next to the real keys, what an unknown key gives.
        step("menu6: switch check", 40, () -> {
            log("MENU6 after switching off: hurricanes {} (want false)"
                            + " | thunderstorms {} (want false)"
                            + " | firenado chance {} (want 0.00)"
                            + " | legendary {} (want false)"
                            + " | tornadoes {} (want true, untouched)",
                    DDConfig.SERVER.hurricanes.get(),
                    DDConfig.SERVER.thunderstorms.enabled.get(),
                    f(DDConfig.SERVER.firenadoChance.get()),
                    DDConfig.SERVER.legendaryTornadoes.get(),
                    DDConfig.SERVER.tornadoes.get());
            // The values the screen itself reads, not a stand-in copy of the
            // predicate that could drift from it.
            log("MENU6 key values as the screen reads them: on:hurricanes={} on:firenadoes={}"
                            + " on:legendaryTornadoes={} on:nothing={}",
                    GameplaySettings.get(GameplaySettings.on("hurricanes")),
                    GameplaySettings.get(GameplaySettings.on("firenadoes")),
                    GameplaySettings.get(GameplaySettings.on("legendaryTornadoes")),
                    GameplaySettings.get(GameplaySettings.on("nothing")));
            report("after switching off (the list was refilled with the stored values)");
            DDAutotest.shot("menu6_s2_disasters_after_off");
        });
        // Switching back on is expected to restore the earlier firenado chance, which the next
        // check logs against 0.30.
        step("menu6: switch back on", 5, () -> {
            Screen screen = mc().gui.screen();
            if (screen instanceof DDSettingsScreen s) {
                s.setDisasterSwitch("hurricanes", true);
                s.setDisasterSwitch("thunderstorms", true);
                s.setDisasterSwitch("firenadoes", true);
                s.setDisasterSwitch("legendaryTornadoes", true);
            }
        });
        step("menu6: switch back check", 40, () -> {
            log("MENU6 after switching on again: hurricanes {} | thunderstorms {}"
                            + " | firenado chance {} (want the old 0.30 back) | legendary {}",
                    DDConfig.SERVER.hurricanes.get(),
                    DDConfig.SERVER.thunderstorms.enabled.get(),
                    f(DDConfig.SERVER.firenadoChance.get()),
                    DDConfig.SERVER.legendaryTornadoes.get());
            DDAutotest.shot("menu6_s2_disasters_after_on");
        });
        // Closes the settings screen before the all-settings screens are opened.
        step("menu6: close", 5, () -> mc().gui.setScreen(null));

        // The all-settings screens: both config lists and their first sections.
        step("menu6: all settings", 10,
                () -> mc().gui.setScreen(DDConfigSection.create(container(), null)));
        // Logs the button count on the top screen so the index-based presses below can be checked
        // against it.
        step("menu6: all settings shot", 10, () -> {
            log("MENU6 all settings top screen: {} buttons", buttons().size());
            DDAutotest.shot("menu6_all_top");
        });
        // Button 0 is the client config list.
        step("menu6: client config", 5, () -> {
            // Presses the first button found; with no screen or no buttons nothing is pressed, and
            // the next shot shows whatever is open.
            List<Button> b = buttons();
            if (!b.isEmpty()) press(b.get(0));
        });
        // Logs the title of the screen the press opened, or none when no screen is open.
        step("menu6: client config shot", 12, () -> {
            log("MENU6 first config list: {}",
                    mc().gui.screen() == null ? "none"
                            : mc().gui.screen().getTitle().getString());
            DDAutotest.shot("menu6_all_client");
        });
        // The same index 0, now counted on the client list's buttons, opens that list's first
        // section.
        step("menu6: client section", 5, () -> {
            List<Button> b = buttons();
            if (!b.isEmpty()) press(b.get(0));
        });
        step("menu6: client section shot", 12, () -> {
            log("MENU6 client section: {}",
                    mc().gui.screen() == null ? "none"
                            : mc().gui.screen().getTitle().getString());
            DDAutotest.shot("menu6_all_client_graphics");
        });
        // Button 1 is the server config list.
        step("menu6: server config", 5,
                () -> mc().gui.setScreen(DDConfigSection.create(container(), null)));
        // The top screen was reopened in the step before, since the client section was still
        // showing. Index 1 needs at least two buttons; otherwise the press is skipped.
        step("menu6: server config press", 10, () -> {
            List<Button> b = buttons();
            if (b.size() > 1) press(b.get(1));
        });
        step("menu6: server config shot", 12, () -> {
            log("MENU6 second config list: {}",
                    mc().gui.screen() == null ? "none"
                            : mc().gui.screen().getTitle().getString());
            DDAutotest.shot("menu6_all_server");
        });
        // Index 1 again, now counted on the server list's buttons, picks the section shown in the
        // next shot.
        step("menu6: server section", 5, () -> {
            List<Button> b = buttons();
            if (b.size() > 1) press(b.get(1));
        });
        step("menu6: server section shot", 12, () -> {
            log("MENU6 server section: {}",
                    mc().gui.screen() == null ? "none"
                            : mc().gui.screen().getTitle().getString());
            DDAutotest.shot("menu6_all_server_tornadoes");
        });
        step("menu6: all settings close", 5, () -> mc().gui.setScreen(null));

        // All tabs at GUI scale 4, then the gameplay tab at 6.
        step("menu6: scale 4", 5, () -> setScale(4));
        // Second full pass over the tabs at scale 4; at scale 6 only the gameplay tab is opened
        // and shot.
        tabs(4);
        step("menu6: scale 6", 5, () -> setScale(6));
        step("menu6: scale 6 open", 12, () -> open(1));
        step("menu6: scale 6 shot", 8, () -> {
            report("scale 6 tab gameplay");
            DDAutotest.shot("menu6_s6_gameplay");
        });
        // The screen is closed before the scale is restored from savedScale, and resizeGui then
        // applies that restored value to the window.
        step("menu6: end", 5, () -> {
            mc().gui.setScreen(null);
            mc().options.guiScale().set(savedScale);
            mc().resizeGui();
            log("MENU6 done, GUI scale back to {}", savedScale);
        });
    }
}

/*
 * Builds a tabbed settings screen with a single options list that fillList clears and refills for
 * whichever Page is current, using Rows to pair widgets into two-column rows. Client rows write
 * the client config spec directly, and client sliders save once when the mouse is released. Server
 * rows go through send, which sends a GameplaySetting payload while connected and otherwise writes
 * the loaded server config. Server slider drags wait in pending until they have been quiet for
 * eight ticks, or until All settings, close or removal flushes them. After each server edit, tick
 * counts down refreshIn and rebuilds the list, but waits while the static sliderHeld flag shows a
 * drag is in progress.
 */
package com.miredor.disasters.client.screen;

import com.google.common.collect.ImmutableList;
import com.miredor.disasters.client.HardwareProfile;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.GameplayPreset;
import com.miredor.disasters.config.GameplaySettings;
import com.miredor.disasters.config.GraphicsPreset;
import com.miredor.disasters.config.StormDetail;
import com.miredor.disasters.config.StormSpawnMode;
import com.miredor.disasters.net.DDPayloads;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The Dynamic Disasters settings screen, one page of the list at a time chosen by tabs:
 * <ul>
 *   <li><b>Graphics</b> — this player's client look, with the {@link GraphicsPreset}
 *       cycle and a "use recommended" button. Saved as you change them.</li>
 *   <li><b>Gameplay</b> — the server ruleset with preset buttons (Calm / Balanced /
 *       Storm Chaser / Disasters). Without a connection they edit the loaded server
 *       config; in a world they are sent to the server, and need operator rights on one.</li>
 *   <li><b>Disasters</b> — one switch per disaster type plus All on / All off; the spawn
 *       command still works on anything off.</li>
 *   <li><b>Accessibility</b> — comfort options that never change what is simulated.</li>
 * </ul>
 * Gameplay slider changes are sent a few ticks after the last drag change.
 *
 * <p>This is an {@link OptionsSubScreen}: a {@link MenuTabBar} header under a centred
 * title, an {@link OptionsList} filling the body, and All settings and Done in the footer.
 * The list is rebuilt by {@link #fillList} when the page changes or a refresh is due.
 * Escape and Done both save everything.</p>
 */
public class DDSettingsScreen extends OptionsSubScreen {
    /**
     * Height of the band kept for the centred title; the tab bar starts at this y.
     */
    private static final int TITLE_HEIGHT = 16;
    /**
     * Height of the tab strip and of each tab button.
     */
    private static final int TAB_HEIGHT = 24;
    /**
     * Room under the tabs for the one-line note or status, added to the header height in
     * repositionElements.
     */
    private static final int NOTE_HEIGHT = 16;
    /**
     * Width of every row widget, and the upper limit for the footer buttons.
     */
    private static final int WIDGET_WIDTH = 150;
    /**
     * Opaque ARGB colour of the idle note; a non-empty status is drawn in a green colour instead.
     */
    private static final int NOTE_COLOR = 0xFFB0BCC8;
    /**
     * Ticks between a server edit and the list rebuild that shows the stored values.
     */
    private static final int REFRESH_DELAY = 12;

    /**
     * Constant order is the tab order, and ordinal is the index used by showPage and by selectTab
     * in init.
     */
    private enum Page {
        GRAPHICS("Graphics"),
        GAMEPLAY("Gameplay"),
        DISASTERS("Disasters"),
        ACCESSIBILITY("Accessibility");

        /**
         * Text shown on the page's tab button.
         */
        final String title;

        Page(String title) {
            this.title = title;
        }
    }

    /** Remembers the page between opens. */
    private static Page current = Page.GRAPHICS;

    /** A slider is being dragged — see {@link ValueSlider}. */
    private static boolean sliderHeld;

    /**
     * Kept only so the All settings button can open the full config section.
     */
    private final ModContainer container;
    /** Result of the last local change; shown instead of the note while non-empty. */
    private Component status = Component.empty();
    /**
     * Server slider values changed locally and not yet sent. Rebuilt sliders show these
     * instead of the config value until they are flushed.
     */
    private final Map<String, Double> pending = new LinkedHashMap<>();
    /** Ticks since the last local edit; drives the coalesced flush and refresh. */
    private int pendingAge;
    /** Ticks until the next list refresh; 0 = not scheduled. */
    private int refreshIn;
    /**
     * Set by client slider steps and cleared by saveClient, so the client spec is written once per
     * drag rather than on every step.
     */
    private boolean clientDirty;

    /**
     * Reports tab selections to the third callback, which switches current and the list; the other
     * callbacks do nothing because tabs carry no widgets.
     */
    private TabManager tabManager;
    private TitledTabBar tabBar;
    private Button allSettingsButton;
    private Button doneButton;
    /**
     * The Graphics page's preset button, or null on other pages; markCustom moves it to Custom
     * when a hand edit breaks the preset.
     */
    private CycleButton<GraphicsPreset> presetCycle;
    /** Explains what this page's changes apply to; shown while there is no send status. */
    private Component note = Component.empty();

    public DDSettingsScreen(ModContainer container, Screen parent) {
        // The game's own options are passed because OptionsSubScreen takes them; the rows here
        // read and write DDConfig.
        super(parent, Minecraft.getInstance().options, Component.literal("Dynamic Disasters"));
        this.container = container;
    }

    /** Opens the screen on the Gameplay or Graphics page; a stale remembered page is overruled. */
    public static void showGameplayPage(boolean gameplay) {
        // Only sets the static page; it takes effect when init next selects the tab by current's
        // ordinal.
        current = gameplay ? Page.GAMEPLAY : Page.GRAPHICS;
    }

    /** Opens the screen on the given page index (wrapped); a stale remembered page is overruled. */
    public static void showPage(int index) {
        // floorMod wraps any int into range, so -1 selects ACCESSIBILITY and 5 selects GAMEPLAY.
        current = Page.values()[Math.floorMod(index, Page.values().length)];
    }

    @Override
    protected void init() {
        // Cleared on every init so sliders built from here on start from the config values.
        pending.clear();
        // The list is created before the tabs, so the tab callback's fillList already has a list
        // to fill.
        this.list = this.addRenderableWidget(new OptionsList(this.minecraft, this.width, this));
        // Selecting a tab switches the page and rebuilds the list from the top.
        this.tabManager = new TabManager(w -> {}, w -> {}, tab -> {
            if (tab instanceof PageTab p) {
                current = p.page;
                fillList(false);
            }
        }, tab -> {});
        ImmutableList.Builder<TabButton> buttons = ImmutableList.builder();
        ImmutableList.Builder<Tab> tabs = ImmutableList.builder();
        // One PageTab and one MenuTabButton per Page, in enum order, so a tab's index equals its
        // Page ordinal.
        for (Page page : Page.values()) {
            PageTab tab = new PageTab(page);
            tabs.add(tab);
            buttons.add(new MenuTabBar.MenuTabButton(this.tabManager, tab, 0, TAB_HEIGHT));
        }
        this.tabBar = this.addRenderableWidget(
                new TitledTabBar(this.tabManager, this.width, buttons.build(), tabs.build()));
        // Footer: "All settings..." opens the full config section, Done closes the screen.
        LinearLayout footer = this.layout.addToFooter(LinearLayout.horizontal().spacing(8));
        // Pending server values are flushed before switching screens, so they do not sit unsent
        // while another screen is open.
        this.allSettingsButton = footer.addChild(Button.builder(
                        Component.literal("All settings..."), b -> {
                            flush();
                            this.minecraft.gui.setScreen(DDConfigSection.create(container, this));
                        })
                .tooltip(Tooltip.create(Component.literal("Every single setting of the mod, for the graphics (this player) and the gameplay (this world).")))
                .build());
        this.doneButton = footer.addChild(
                Button.builder(CommonComponents.GUI_DONE, b -> this.onClose()).build());
        // The footer buttons live in the layout, so each one is also registered with the screen to
        // be drawn and clicked.
        this.layout.visitWidgets(w -> this.addRenderableWidget(w));
        // Layout runs before a tab is selected, so the list is filled against the final header
        // height.
        this.repositionElements();
        // No click sound; fillList is not called directly here, because the list is filled through
        // the tab selection callback above.
        this.tabBar.selectTab(current.ordinal(), false);
    }

    @Override
    protected void addOptions() {
        // No single option row: the page tabs decide what fillList adds.
    }

    /**
     * Sizes both footer buttons to half the screen (capped at the normal 150) so the
     * footer can always fit them.
     */
    @Override
    protected void repositionElements() {
        // A call made before init has built the tab bar and the list has nothing to arrange.
        if (this.tabBar == null || this.list == null) {
            return;
        }
        this.tabBar.arrangeElements(this.width);
        // Half the width minus margins, kept between 60 and 150: a width of 300 gives 138, a width
        // of 400 gives 188 capped to 150, and a width of 100 gives 38 raised to 60.
        int buttonWidth = Math.max(60, Math.min(WIDGET_WIDTH, (this.width - 24) / 2));
        this.allSettingsButton.setWidth(buttonWidth);
        this.doneButton.setWidth(buttonWidth);
        // The header ends below the tabs plus the note line; with the default sizes the tabs end
        // at 40, so the header is 56 tall.
        this.layout.setHeaderHeight(this.tabBar.getRectangle().bottom() + NOTE_HEIGHT);
        this.layout.arrangeElements();
        // The list follows the layout's new header and footer sizes.
        this.list.updateSize(this.width, this.layout);
    }

    /**
     * The options-sub-screen background, with Minecraft's {@code TAB_HEADER_BACKGROUND}
     * tiled across the header panel.
     */
    @Override
    protected void extractMenuBackground(GuiGraphicsExtractor g) {
        // Tiles a 16 by 16 texture over the full header height, so the title, tabs and note share
        // one panel.
        g.blit(RenderPipelines.GUI_TEXTURED, CreateWorldScreen.TAB_HEADER_BACKGROUND,
                0, 0, 0.0F, 0.0F, this.width, this.layout.getHeaderHeight(), 16, 16);
        // The body below the header gets the normal menu background.
        this.extractMenuBackground(g, 0, this.layout.getHeaderHeight(), this.width, this.height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Widgets are drawn first, then the title and the note line on top of them.
        super.extractRenderState(g, mouseX, mouseY, a);
        // y=4 puts the title inside the TITLE_HEIGHT band above the tab row.
        g.centeredText(this.font, this.title, this.width / 2, 4, 0xFFFFFFFF);
        // One line under the tabs: the page's note while idle, otherwise the send status,
        // truncated to the width.
        boolean idle = status.getString().isEmpty();
        // A non-empty status takes the place of the note until a later send resets it to empty.
        Component line = idle ? this.note : this.status;
        g.centeredText(this.font, this.fit(line.getString(), this.width - 16),
                this.width / 2, this.tabBar.getRectangle().bottom() + 4, idle ? NOTE_COLOR : 0xFF9FE0A0);
    }

    /**
     * Returns the text unchanged if it fits; otherwise it cuts the text to leave room for a
     * three-dot ellipsis, so the result stays within maxWidth.
     */
    private String fit(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String cut = this.font.substrByWidth(Component.literal(text),
                maxWidth - this.font.width("...")).getString();
        return cut + "...";
    }

    /**
     * Rebuilds the current page's rows into the options list. The scroll position
     * survives a same-page refresh and a fresh page starts at the top.
     */
    private void fillList(boolean keepScroll) {
        // Read before the entries are cleared; a page change passes false, so the new page starts
        // at 0.
        double scroll = keepScroll ? this.list.scrollAmount() : 0;
        this.list.clearEntries();
        // Reset so markCustom never touches a button from the previous page; fillGraphics sets it
        // again.
        this.presetCycle = null;
        Rows rows = new Rows();
        switch (current) {
            case GRAPHICS -> fillGraphics(rows);
            case GAMEPLAY -> fillGameplay(rows);
            case DISASTERS -> fillDisasters(rows);
            case ACCESSIBILITY -> fillAccessibility(rows);
        }
        // Adds a lone last widget of the page, which Rows would otherwise still be holding.
        rows.flushRow();
        // Resized after the entries change, so the scroll range fits the new content before the
        // saved scroll is restored.
        this.list.updateSize(this.width, this.layout);
        this.list.setScrollAmount(scroll);
        // Recomputed on every rebuild, because the connection or operator rights may have changed
        // since the last one.
        this.note = noteFor(current);
    }

    /**
     * Graphics and Accessibility get fixed client notes. Gameplay and Disasters share a note
     * chosen by where edits go: with no player they go to the loaded config, on a local server to
     * the host, and otherwise operator rights decide.
     */
    private Component noteFor(Page page) {
        if (page == Page.GRAPHICS) {
            return Component.literal("Your PC: " + HardwareProfile.summary()
                    + "  |  recommended: " + HardwareProfile.recommended().name());
        }
        if (page == Page.ACCESSIBILITY) {
            return Component.literal("Comfort settings for this player. They never change how the game plays.");
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return Component.literal("Applies to every world on this PC");
        }
        return Component.literal(mc.hasSingleplayerServer()
                ? "You host this world: works in survival, no cheats needed"
                : (canEditServer() ? "You are an operator: you may change these" : "On a server these need operator rights"));
    }

    // ---------------------------------------------------------------- pages

    private void fillGraphics(Rows r) {
        // Every row reads its current value from the client spec on each rebuild, so a refresh
        // after a preset change shows the new values.
        DDConfig.Client c = DDConfig.CLIENT;

        r.header("Preset");
        presetCycle = CycleButton.builder(
                        (GraphicsPreset p) -> Component.literal(capitalize(p.name())), c.graphicsPreset.get())
                .withValues(GraphicsPreset.values())
                .withTooltip(p -> tip("Fills in the graphics values below. Changing "
                        + "one of them by hand switches this to Custom."))
                .create(0, 0, WIDGET_WIDTH, 20, Component.literal("Graphics"), (b, p) -> {
                    // refresh(1) rebuilds the page on the next tick, so the rows below pick up
                    // whatever apply changed.
                    p.apply();
                    refresh(1);
                });
        r.add(presetCycle);
        r.add(Button.builder(Component.literal("Use recommended ("
                        + capitalize(HardwareProfile.recommended().name()) + ")"), b -> {
                            // Applies the recommended preset and then refreshes, the same way as
                            // choosing it in the cycle.
                            HardwareProfile.recommended().apply();
                            refresh(1);
                        }).width(WIDGET_WIDTH)
                .tooltip(tip("Picks the preset that fits this PC: " + HardwareProfile.reason()))
                .build());

        r.header("Clouds and storms");
        // The boolean says whether editing the row switches the preset to Custom; rows that pass
        // false leave the preset as it is.
        r.add(clientSwitch("Volumetrics", c.volumetrics, true, "Raymarched volumetric "
                + "clouds and tornadoes. Off: a cheaper renderer shows the same storms."));
        r.add(clientSwitch("Cloud shadows", c.cloudShadows, true,
                "Storm clouds darken the ground beneath them."));
        r.add(clientSwitch("Smooth cloud forming", c.smoothCloudForming, true, "Clouds and "
                + "storms build up smoothly: towers billow upward while they grow and "
                + "fade away gradually."));
        r.add(clientSwitch("Adaptive quality", c.adaptiveQuality, true, "Lowers the "
                + "volumetric quality smoothly when the frame rate drops under the "
                + "target. Never changes gameplay."));
        r.add(CycleButton.builder((StormDetail d) -> Component.literal(capitalize(d.name())),
                        c.stormDetail.get())
                .withValues(StormDetail.values())
                .withTooltip(d -> tip("How much work goes into the picture of a storm "
                        + "and its tornado. Higher shows more shapes and a sharper funnel."))
                .create(0, 0, WIDGET_WIDTH, 20, Component.literal("Storm detail"), (b, d) -> {
                    // Written here rather than through clientSwitch because the value is an enum;
                    // like the other preset rows it marks Custom, and it saves at once.
                    c.stormDetail.set(d);
                    markCustom();
                    DDConfig.CLIENT_SPEC.save();
                }));
        r.add(clientSwitch("Shooting stars", c.shootingStars, false,
                "Meteors, now and then a fireball, and a few meteor showers on clear nights."));

        r.header("Rain and wind");
        r.add(clientSwitch("Weather particles", c.particles, true, "Decorative dust, spray "
                + "and debris specks. Tornadoes stay visible without them."));
        // Ranges from 0 to 3 in 0.05 steps and reads as a percentage, so 1.0 shows 100% and 3.0
        // shows 300%.
        r.add(clientSlider("Particle density", c.particleDensity, 0.0, 3.0, 0.05,
                DDSettingsScreen::percent, true, "How many weather particles are drawn."));
        r.add(clientSwitch("Rain on glass", c.rainOnGlass, true,
                "Raindrops gather and run down glass blocks and panes that the rain reaches."));
        r.add(clientSwitch("Swaying grass and leaves", c.foliageSway, true, "Grass, "
                + "flowers, crops and leaves sway in the wind: gently in calm weather, "
                + "hard in storms."));
        r.add(clientSlider("Sway strength", c.foliageSwayStrength, 0.0, 2.0, 0.05,
                DDSettingsScreen::percent, true, "How far foliage sways compared with the default."));

        r.header("Sound");
        // The sound rows pass false, so changing a volume never marks the graphics preset as
        // Custom.
        r.add(clientSlider("Thunder volume", c.thunderVolume, 0.0, 2.0, 0.05,
                DDSettingsScreen::percent, false, "Loudness of thunder: close cracks, "
                + "rolling and distant thunder."));
        r.add(clientSlider("Weather volume", c.weatherVolume, 0.0, 2.0, 0.05,
                DDSettingsScreen::percent, false, "Loudness of wind, rain and storm sounds."));
        r.add(clientSlider("Siren volume", c.sirenVolume, 0.0, 2.0, 0.05,
                DDSettingsScreen::percent, false, "Loudness of tornado sirens."));
    }

    /** Comfort settings that never change what gets simulated. */
    private void fillAccessibility(Rows r) {
        // Every row here passes false, so comfort settings never switch the graphics preset to
        // Custom.
        DDConfig.Client c = DDConfig.CLIENT;
        r.header("Comfort");
        r.add(clientSwitch("Reduce flashes", c.reduceFlashes, false,
                "Softens lightning flashes and other bright flashes."));
        r.add(clientSwitch("Limit loud sounds", c.limitIntenseSound, false, "Keeps thunder, "
                + "tornado roar and sirens below a comfortable loudness."));
        r.add(clientSwitch("Warnings on screen", c.showWarningsHud, false,
                "Shows received weather watches and warnings on screen."));
        r.add(clientSlider("Camera shake", c.cameraShake, 0.0, 2.0, 0.05,
                DDSettingsScreen::percent, false, "Strength of the camera shake in earthquakes "
                + "and near tornadoes. 0 = none."));
    }

    private void fillGameplay(Rows r) {
        r.header("Presets");
        // One button per GameplayPreset; both switch expressions have no default, so a new
        // constant fails to compile until it has a name and a description.
        for (GameplayPreset p : GameplayPreset.values()) {
            String name = switch (p) {
                case CALM_SURVIVAL -> "Calm";
                case BALANCED -> "Balanced";
                case STORM_CHASER -> "Storm Chaser";
                case DISASTER_SURVIVAL -> "Disasters";
            };
            String what = switch (p) {
                case CALM_SURVIVAL -> "Weather for atmosphere: "
                        + "storms are rarer and gentler, nothing breaks blocks.";
                case BALANCED -> "The default: realistic rarity, real "
                        + "but bounded damage, protected containers.";
                case STORM_CHASER -> "More storms and tornadoes to "
                        + "chase, damage on, rare forms a bit more common.";
                case DISASTER_SURVIVAL -> "Frequent, strong disasters with "
                        + "full terrain damage and few protections.";
            };
            // Drop unsent slider drags so they cannot overwrite the preset, then refresh
            // to show the preset's values.
            r.add(serverButton(name, "Fills in the frequency and damage values. " + what,
                    () -> {
                        pending.clear();
                        // Sent as the preset's ordinal, so the value depends on the constant order
                        // of GameplayPreset.
                        send("preset", p.ordinal());
                        refresh(REFRESH_DELAY);
                    }));
        }

        r.header("How often");
        // Frequency sliders run from 0 to 5 in 0.1 steps and read as a multiplier; times shows 0
        // as OFF.
        r.add(serverSlider("Storms", "stormFrequency", 0.0, 5.0, 0.1,
                DDSettingsScreen::times, "How often storms form. 0 = never."));
        r.add(serverSlider("Tornadoes", "tornadoFrequency", 0.0, 5.0, 0.1,
                DDSettingsScreen::times, "How often tornadic storms produce tornadoes. 0 = never."));
        r.add(serverSlider("Hurricanes", "hurricaneFrequency", 0.0, 5.0, 0.1,
                DDSettingsScreen::times, "How often tropical cyclones form over warm oceans. 0 = never."));
        r.add(serverSlider("Other disasters", "disasterFrequency", 0.0, 5.0, 0.1,
                DDSettingsScreen::times, "Hail, blizzards, sandstorms, heatwaves, droughts, "
                + "floods, wildfires, earthquakes, landslides and tsunamis. 0 = never."));
        // Has a wider range than the other frequencies, from 0 to 10 in 0.5 steps.
        r.add(serverSlider("Sky events", "skyEvents", 0.0, 10.0, 0.5,
                DDSettingsScreen::times, "How often Solar Eclipses, Blood Moons and Aurora "
                + "Tempests happen. 0 = never."));
        // Whole numbers only: the step is 1 and the label rounds to an int, so 7.0 shows as 7.
        r.add(serverSlider("Storm cap", "stormCap", 0.0, 20.0, 1.0,
                v -> String.valueOf((int) Math.round(v)), "Most storms at once near each player. "
                        + "Fair-weather clouds do not count."));

        r.header("Where storms go");
        // The choice is stored as an ordinal, so the stored number selects the StormSpawnMode at
        // that index.
        r.add(serverChoice("New storms", "stormSpawnMode", StormSpawnMode.values(),
                StormSpawnMode::label, "Natural: storms form far away and travel with the wind, "
                        + "so they may pass over you or miss you. Around you: they form all round "
                        + "you, a few hundred blocks out. Chase you: every storm steers for the "
                        + "nearest player, passes right over them and comes back round."));
        // Takes the key that GameplaySettings.on builds from a name, while terrainDamage below is
        // passed as a plain key.
        r.add(serverSwitch("Summoned storms chase you", GameplaySettings.on("summonedStormsChase"),
                "Tornadoes and storms summoned with /disasters spawn head for you and chase "
                        + "you. Off: they travel with the wind from where they were put. "
                        + "/disasters chase works either way."));

        r.header("What wind does");
        r.add(serverSwitch("Storms break blocks", "terrainDamage",
                "Wind may break and move blocks. Storms look and sound the same when this is off."));
        r.add(serverSwitch("Wind moves players and mobs", GameplaySettings.on("entityForces"),
                "Wind pushes and lifts players, mobs, items and projectiles that are exposed."));

        r.header("Legendary tornadoes");
        r.add(serverSwitch("Legendary tornadoes", GameplaySettings.on("legendaryTornadoes"),
                "Rare named monsters after famous real tornadoes. Off: they never form "
                        + "on their own (the spawn command still works)."));
        // Stored as a fraction from 0 to 1 in 0.01 steps and shown as a percentage, so 0.05 reads
        // 5%.
        r.add(serverSlider("Legendary chance", "legendaryChance", 0.0, 1.0, 0.01,
                DDSettingsScreen::percent, "Chance that one of the strongest supercell "
                        + "tornadoes becomes a legendary tornado. 0 = never."));
        r.add(serverSlider("Legendary destruction", "legendaryDestruction", 0.0, 2.0, 0.05,
                DDSettingsScreen::percent, "How much the legendary tornadoes tear apart. "
                        + "Their extra damage grows with your processor and backs off by "
                        + "itself whenever the game would start to lag. 0% = no more than "
                        + "an ordinary tornado."));

        r.header("Water");
        // The minimum is 0.25 rather than 0, so times never shows OFF for this row.
        r.add(serverSlider("Flood size", "floodSize", 0.25, 4.0, 0.05,
                DDSettingsScreen::times, "How far floods spread and how deep they get "
                        + "compared with the default."));
        r.add(serverSwitch("Sea draws back before a tsunami", GameplaySettings.on("tsunamiDrawback"),
                "The sea pulls back from the shore before each tsunami surge comes in "
                        + "(sea water blocks are lifted out for a while and put back)."));

        r.header("Deflectors and balloons");
        // Reach moves in 8-block steps from 16; the label rounds to whole blocks, so 64.0 reads 64
        // blocks.
        r.add(serverSlider("Tornado Deflector reach", "deflectorRadius", 16.0, 512.0, 8.0,
                v -> (int) Math.round(v) + " blocks", "How far round it a Tornado Deflector "
                        + "turns ordinary tornadoes away. Legendary tornadoes ignore it."));
        r.add(serverSlider("Stormward Aegis reach", "apexDeflectorRadius", 16.0, 768.0, 8.0,
                v -> (int) Math.round(v) + " blocks", "How far round it a Stormward Aegis "
                        + "turns every tornado away, legendary ones too."));
        r.add(serverSwitch("Balloon burners need fuel", GameplaySettings.on("hotAirBalloonNeedsFuel"),
                "A hot air balloon's burner burns coal, charcoal, blaze rods or coal "
                        + "blocks. Off: it fires without fuel."));
    }

    private void fillDisasters(Rows r) {
        r.header("Everything");
        // All on and All off each send a single allDisasters value, then rebuild after
        // REFRESH_DELAY so every switch below shows the stored state.
        r.add(serverButton("All on", "Switches every disaster below on.", () -> {
            send("allDisasters", 1);
            refresh(REFRESH_DELAY);
        }));
        r.add(serverButton("All off", "Switches every disaster below off. "
                + "Nothing will happen on its own, but the spawn command still works.", () -> {
                    send("allDisasters", 0);
                    refresh(REFRESH_DELAY);
                }));

        r.header("Storms");
        // Each disaster row is a serverSwitch on the key from GameplaySettings.on, so it is greyed
        // out whenever canEditServer is false.
        r.add(disaster("Thunderstorms", "thunderstorms", "Ordinary and severe "
                + "thunderstorms: heavy rain and gusts."));
        r.add(disaster("Hail", "hail", "Hail from strong storms. It breaks glass and crops "
                + "and hurts the unsheltered."));
        r.add(disaster("Straight-line winds", "straightLineWinds", "Damaging "
                + "straight-line winds and derechos from squall lines."));
        r.add(disaster("Downbursts", "downbursts", "Sudden downbursts and microbursts under "
                + "collapsing storms."));
        r.add(disaster("Lightning", "lightning", "Storms strike lightning. It can start "
                + "fires where fire spread is on."));

        r.header("Tornadoes");
        r.add(disaster("Tornadoes", "tornadoes", "Tornadoes, waterspouts and landspouts."));
        r.add(disaster("Legendary tornadoes", "legendaryTornadoes", "Rare named monsters "
                + "after famous real tornadoes."));
        r.add(disaster("Firenadoes", "firenadoes", "Fire whirls over large wildfires. Needs "
                + "wildfires. Switching it on again restores the chance you had."));

        r.header("Tropical");
        r.add(disaster("Hurricanes", "hurricanes", "Tropical storms and Category 1-5 "
                + "hurricanes over warm oceans."));
        r.add(disaster("Storm surge", "stormSurge", "Coastal storm surge and flooding "
                + "from hurricanes."));

        r.header("Other disasters");
        r.add(disaster("Blizzards", "blizzards", "Heavy snow, wind and low visibility in cold places."));
        r.add(disaster("Sandstorms", "sandstorms", "Sandstorms and haboobs in deserts and badlands."));
        r.add(disaster("Heatwaves", "heatwaves", "Heat exhaustion in the sun and faster fire spread."));
        r.add(disaster("Droughts", "droughts", "Dry farmland, slow crops and a high wildfire risk."));
        r.add(disaster("Flash floods", "flashFloods", "Flash floods in valleys and along rivers under very heavy rain."));
        r.add(disaster("River floods", "riverFloods", "Slow river floods after long rain."));
        r.add(disaster("Wildfires", "wildfires", "Lightning-started wildfires in dry places."));
        r.add(disaster("Earthquakes", "earthquakes", "Shaking, loose blocks falling and cracks."));
        r.add(disaster("Landslides", "landslides", "Landslides on steep, soaked or shaken slopes."));
        r.add(disaster("Tsunamis", "tsunamis", "Tsunamis from strong earthquakes under the sea."));

        r.header("Sky events");
        r.add(disaster("Solar eclipses", "solarEclipse", "The sun goes dark and strange things stir."));
        r.add(disaster("Blood moons", "bloodMoon", "Red moonlit nights with extra monsters."));
        r.add(disaster("Aurora tempests", "auroraTempest", "Storms of colour in the night sky that scramble weather electronics."));
    }

    // -------------------------------------------------------------- helpers

    private static String capitalize(String name) {
        // Turns an enum name into a first capital and lower case, so CUSTOM becomes Custom.
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    private static String percent(double v) {
        // Turns a fraction into a whole percent, so 0.05 becomes 5% and 1.25 becomes 125%.
        return String.format(Locale.ROOT, "%.0f%%", v * 100.0);
    }

    private static String times(double v) {
        // Zero or less reads OFF; otherwise it shows one decimal and an x, so 1.5 becomes 1.5x.
        return v <= 0.0 ? "OFF" : String.format(Locale.ROOT, "%.1fx", v);
    }

    private static Tooltip tip(String text) {
        return Tooltip.create(Component.literal(text));
    }

    /**
     * Each toggle writes and saves the client spec at once; only rows that belong to the graphics
     * preset pass flipsPreset.
     */
    private CycleButton<Boolean> clientSwitch(String label, ModConfigSpec.BooleanValue value,
            boolean flipsPreset, String tip) {
        return CycleButton.onOffBuilder(value.get())
                .withTooltip(v -> tip(tip))
                .create(0, 0, WIDGET_WIDTH, 20, Component.literal(label), (b, on) -> {
                    value.set(on);
                    if (flipsPreset) {
                        markCustom();
                    }
                    DDConfig.CLIENT_SPEC.save();
                });
    }

    /** A slider for a client value; the config is saved when the mouse lets go. */
    private ValueSlider clientSlider(String label, ModConfigSpec.DoubleValue value, double min, double max,
            double step, DoubleFunction<String> format, boolean flipsPreset, String tip) {
        // Each step sets the value and marks the spec dirty; saveClient, run on release, does the
        // single save.
        return new ValueSlider(label, min, max, step, format, value.get(), v -> {
            value.set(v);
            clientDirty = true;
            if (flipsPreset) {
                markCustom();
            }
        }, this::saveClient, true, tip(tip));
    }

    private CycleButton<Boolean> serverSwitch(String label, String key, String tip) {
        // Rights are read once per rebuild, so a change in rights shows after the next refresh.
        boolean editable = canEditServer();
        // Shows off while the server config is not loaded; otherwise a stored value above 0.5
        // counts as on, which fits the 1 or 0 sent on toggle.
        CycleButton<Boolean> button = CycleButton.onOffBuilder(
                        DDConfig.SERVER_SPEC.isLoaded() && GameplaySettings.get(key) > 0.5)
                .withTooltip(v -> serverTip(tip))
                .create(0, 0, WIDGET_WIDTH, 20, Component.literal(label), (b, on) -> {
                    send(key, on ? 1 : 0);
                    refresh(REFRESH_DELAY);
                });
        button.active = editable;
        return button;
    }

    /** A cycle button over the values of an enum, sent by ordinal. */
    private <E extends Enum<E>> CycleButton<E> serverChoice(String label, String key, E[] values,
            Function<E, String> name, String tip) {
        boolean editable = canEditServer();
        int i = DDConfig.SERVER_SPEC.isLoaded() ? (int) Math.round(GameplaySettings.get(key)) : 0;
        // The stored ordinal is rounded and clamped into range, so a stored 7 with three values
        // selects the last one and a negative value selects the first.
        CycleButton<E> button = CycleButton.builder(
                        (E v) -> Component.literal(name.apply(v)), values[Math.max(0, Math.min(values.length - 1, i))])
                .withValues(values)
                .withTooltip(v -> serverTip(tip))
                .create(0, 0, WIDGET_WIDTH, 20, Component.literal(label), (b, v) -> {
                    send(key, v.ordinal());
                    refresh(REFRESH_DELAY);
                });
        button.active = editable;
        return button;
    }

    private CycleButton<Boolean> disaster(String label, String name, String tip) {
        // A disaster switch is an ordinary server switch on the key built from its name.
        return serverSwitch(label, GameplaySettings.on(name), tip);
    }

    /**
     * A slider for a server value: sends 8 ticks after the last drag change, so values
     * are sent once things settle instead of on every step. Until then a rebuilt slider
     * shows the pending value rather than snapping back to the config value.
     */
    private ValueSlider serverSlider(String label, String key, double min, double max,
            double step, DoubleFunction<String> format, String tip) {
        boolean editable = canEditServer();
        // A value still waiting in pending wins over the config, so a rebuild during the wait
        // keeps the dragged position; without a loaded config the slider starts at min.
        double initial = pending.containsKey(key)
                ? pending.get(key)
                : (DDConfig.SERVER_SPEC.isLoaded() ? GameplaySettings.get(key) : min);
        // The onChange callback only records the value and restarts the eight-tick wait, and tick
        // sends it; the release callback is empty because the flush handles sending.
        return new ValueSlider(label, min, max, step, format, initial, v -> {
            pending.put(key, v);
            pendingAge = 0;
        }, () -> {}, editable, serverTip(tip));
    }

    private Button serverButton(String label, String tip, Runnable action) {
        Button b = Button.builder(Component.literal(label), btn -> action.run())
                .width(WIDGET_WIDTH).tooltip(serverTip(tip)).build();
        // Greyed out when server settings cannot be edited here; serverTip then adds the reason.
        b.active = canEditServer();
        return b;
    }

    /** Enabled rows say what they do; disabled rows also say why they are locked. */
    private Tooltip serverTip(String text) {
        if (canEditServer()) {
            return tip(text);
        }
        // Puts the reason in red, in its own paragraph after the normal text.
        return Tooltip.create(Component.literal(text).append(
                Component.literal("\n\n" + whyLocked()).withStyle(ChatFormatting.RED)));
    }

    /** Hand-editing a graphics value means the combination is no longer one of the presets. */
    private void markCustom() {
        // The config is written only when it is not already Custom; the visible cycle button, if
        // it is on this page, is moved without a rebuild.
        if (DDConfig.CLIENT.graphicsPreset.get() != GraphicsPreset.CUSTOM) {
            DDConfig.CLIENT.graphicsPreset.set(GraphicsPreset.CUSTOM);
        }
        if (presetCycle != null) {
            presetCycle.setValue(GraphicsPreset.CUSTOM);
        }
    }

    /** Writes the client spec if a slider drag just ended with changed values. */
    private void saveClient() {
        // Clearing the flag first means a second release or a later flush does nothing until
        // another drag changes a value.
        if (clientDirty) {
            clientDirty = false;
            DDConfig.CLIENT_SPEC.save();
        }
    }

    /** Schedules a list refresh this many ticks out (one shared timer for all pages). */
    private void refresh(int ticks) {
        // Replaces any earlier countdown instead of adding to it, and is at least 1, so refresh(0)
        // still schedules a rebuild; refresh(1) followed by refresh(12) rebuilds after 12 ticks.
        refreshIn = Math.max(1, ticks);
    }

    /**
     * With no loaded server config there is nothing to edit. Once it is loaded, editing is allowed
     * from the main menu (no player), for the host of a local world, or for a player with
     * gamemaster command permission.
     */
    private boolean canEditServer() {
        if (!DDConfig.SERVER_SPEC.isLoaded()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null || mc.hasSingleplayerServer()
                || mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** The red reason shown under a greyed-out server row. */
    private String whyLocked() {
        // Covers two cases: the config is loaded but the rights are missing, or nothing is loaded
        // yet.
        return DDConfig.SERVER_SPEC.isLoaded()
                ? "Only the world's host or a server operator can change this."
                : "Not available yet: open a world first.";
    }

    /** Switches a disaster on or off by name. */
    public void setDisasterSwitch(String name, boolean on) {
        // Changes a disaster switch from outside the list through the same send and refresh that a
        // row toggle uses.
        send(GameplaySettings.on(name), on ? 1 : 0);
        refresh(REFRESH_DELAY);
    }

    /** Scrolls the current page to its end. */
    public void scrollToEnd() {
        // Uses the list's current maximum, so it only reaches the end of content that is already
        // laid out.
        this.list.setScrollAmount(this.list.maxScrollAmount());
    }

    /**
     * A one-line layout summary: window size, tab strip end, list start/bottom/scroll
     * range, the footer buttons' rows and spans, and whether anything overlaps.
     */
    public String layoutReport() {
        // Counts as free of overlap when the tabs end above the list, the list ends above Done,
        // and Done fits on screen; the All settings button is only reported, not checked.
        boolean clean = this.tabBar.getRectangle().bottom() <= this.list.getY()
                && this.list.getBottom() <= this.doneButton.getY()
                && this.doneButton.getBottom() <= this.height;
        return String.format(Locale.ROOT,
                "gui %dx%d | tabs end y=%d | list y=%d..%d (scrolls %d) | "
                        + "footer buttons y=%d..%d, x=%d..%d and %d..%d | %s",
                this.width, this.height, this.tabBar.getRectangle().bottom(),
                this.list.getY(), this.list.getBottom(), this.list.maxScrollAmount(),
                this.doneButton.getY(), this.doneButton.getBottom(),
                this.allSettingsButton.getX(), this.allSettingsButton.getRight(),
                this.doneButton.getX(), this.doneButton.getRight(),
                clean ? "NO OVERLAP" : "OVERLAP");
    }

    /** Sends to the server while connected; otherwise edits the loaded server config directly. */
    private void send(String key, double value) {
        Minecraft mc = Minecraft.getInstance();
        // With a player and a connection the server applies the change; the status is reset to
        // empty because there is no local result to show.
        if (mc.player != null && mc.getConnection() != null) {
            ClientPacketDistributor.sendToServer(new DDPayloads.GameplaySetting(key, value));
            this.status = Component.empty();
        } else if (DDConfig.SERVER_SPEC.isLoaded()) {
            // A non-null result is saved and shown as the status, while null leaves both the file
            // and the status unchanged.
            String done = GameplaySettings.set(key, value);
            if (done != null) {
                DDConfig.SERVER_SPEC.save();
                this.status = Component.literal(done);
            }
        } else {
            // When neither connected nor loaded, nothing changes except the message.
            this.status = Component.literal("Open a world to change gameplay settings");
        }
    }

    private void flush() {
        // Each pending key is sent once with its latest value, in the order the keys were first
        // dragged, since LinkedHashMap keeps insertion order on re-put.
        for (var e : pending.entrySet()) {
            send(e.getKey(), e.getValue());
        }
        pending.clear();
        // Also saves dirty client slider values, so leaving before a release does not lose a
        // client change.
        saveClient();
    }

    @Override
    public void tick() {
        super.tick();
        // Every slider step resets pendingAge, so the flush comes eight ticks after the last
        // change rather than the first.
        if (!pending.isEmpty() && ++pendingAge >= 8) {
            flush();
            refresh(REFRESH_DELAY); // let the change land, then show the stored values
        }
        // Counts down once per tick and rebuilds at zero, keeping the current scroll position.
        if (refreshIn > 0 && --refreshIn == 0) {
            // While a slider is held, the rebuild is retried every 4 ticks until it is released.
            if (sliderHeld) {
                refreshIn = 4; // rebuilding now would replace the slider under the cursor
            } else {
                fillList(true);
            }
        }
    }

    @Override
    public void removed() {
        // removed and onClose both flush; whichever runs second finds pending empty and
        // clientDirty false, so nothing is sent or saved twice.
        flush();
        super.removed();
    }

    @Override
    public void onClose() {
        flush();
        super.onClose();
    }

    /** The page tab bar, placed below the screen title. */
    private static final class TitledTabBar extends MenuTabBar {
        TitledTabBar(TabManager tabManager, int width, ImmutableList<TabButton> buttons,
                ImmutableList<Tab> tabs) {
            // Places the bar at TITLE_HEIGHT across the full screen width.
            super(0, TITLE_HEIGHT, width, TAB_HEIGHT, tabManager, buttons, tabs);
        }

        @Override
        public void arrangeElements(int width) {
            // The y is set after the base arrangement, so the tab row ends up below the title
            // whatever that arrangement chose.
            super.arrangeElements(width);
            // Keep the tab row below the title.
            this.layout.setY(TITLE_HEIGHT);
        }
    }

    /** A page as a tab — content lives in the list, so tabs need no children. */
    private static final class PageTab implements Tab {
        /**
         * Tells the tab callback which Page to switch to.
         */
        private final Page page;
        /**
         * Stays empty, since all page content is in the shared list.
         */
        private final FrameLayout layout = new FrameLayout();

        PageTab(Page page) {
            this.page = page;
        }

        @Override
        public Component getTabTitle() {
            return Component.literal(page.title);
        }

        @Override
        public Component getTabExtraNarration() {
            return Component.empty();
        }

        @Override
        public void visitChildren(Consumer<AbstractWidget> consumer) {}

        @Override
        public void doLayout(ScreenRectangle area) {}

        @Override
        public Layout getLayout() {
            return layout;
        }
    }

    /** Pairs consecutive widgets into two-column rows; a header ends an unfinished pair. */
    private final class Rows {
        /**
         * The first widget of an unfinished pair, or null when the next add starts a new row.
         */
        private AbstractWidget held;

        void header(String text) {
            flushRow();
            DDSettingsScreen.this.list.addHeader(Component.literal(text));
        }

        /**
         * Adding A, B and C and then a header gives a row A|B and a row with C alone.
         */
        void add(AbstractWidget widget) {
            if (held == null) {
                held = widget;
            } else {
                DDSettingsScreen.this.list.addSmall(held, widget);
                held = null;
            }
        }

        void flushRow() {
            if (held != null) {
                // The lone widget takes the left column and the right column stays empty.
                DDSettingsScreen.this.list.addSmall(held, null);
                held = null;
            }
        }
    }

    /**
     * A slider snapping to steps between min and max, with a formatted label.
     * {@code onChange} gets each new value; {@code onDone} runs when the mouse is released.
     */
    private static final class ValueSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleFunction<String> format;
        private final DoubleConsumer onChange;
        private final Runnable onDone;

        ValueSlider(String label, double min, double max, double step,
                DoubleFunction<String> format, double initial, DoubleConsumer onChange,
                Runnable onDone, boolean active, Tooltip tooltip) {
            // The base value is the position from 0 to 1: an initial 2.5 on a 0 to 5 range gives
            // 0.5, and values outside the range are clamped to the ends.
            super(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                    Math.max(0.0, Math.min(1.0, (initial - min) / (max - min))));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.format = format;
            this.onChange = onChange;
            this.onDone = onDone;
            this.active = active;
            setTooltip(tooltip);
            updateMessage();
        }

        private double real() {
            // Maps the position onto the range, snaps it to the nearest multiple of step and
            // clamps the result. On 0 to 5 with step 0.1, a position of 0.333 gives 1.665, which
            // rounds to 17 steps, or 1.7.
            double v = Math.round((min + value * (max - min)) / step) * step;
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void updateMessage() {
            // The label is built from the snapped value, so it shows exactly what onChange
            // receives.
            setMessage(Component.literal(label + ": " + format.apply(real())));
        }

        @Override
        protected void applyValue() {
            // Passes the snapped value, never the raw position, to the row's callback.
            onChange.accept(real());
        }

        /** Marks the drag active so a refresh of the page can wait for the release. */
        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // The flag is set before the base click handling so it is up for the whole drag; it is
            // static and read by tick.
            sliderHeld = true;
            super.onClick(event, doubleClick);
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            // Cleared before onDone runs, so a pending refresh can go ahead on its next retry.
            sliderHeld = false;
            super.onRelease(event);
            onDone.run();
        }
    }
}

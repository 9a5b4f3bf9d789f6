/*
 * Shows a storm handbook in a centred panel: a column of chapter buttons on the left and, on the
 * right, the chosen chapter's text wrapped to fit, paged with the mouse wheel. init works out the
 * panel geometry from the screen size. It adds one button for each entry of the static chapter
 * table and a close button. The chapter buttons and the wheel handler write the shared chapter and
 * scroll fields. The render method reads them, re-wraps the paragraphs every frame, pulls scroll
 * back into range and draws one page of lines. Rendering depends on the layout fields, so init has
 * to run before the first frame.
 */
package com.miredor.disasters.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The in-game storm survival handbook. */
public class GuideScreen extends Screen {
    /**
     * One handbook chapter. The title is the label of its button and the heading above the text.
     * Each string in text is a paragraph: it is wrapped on its own and followed by a blank line,
     * so adding a paragraph also adds a gap.
     */
    private record Chapter(String title, String[] text) {}

    /**
     * The chapter table. Array order sets the order of the buttons, and the index is the value
     * stored in chapter. Entry 0 is what the screen shows first. Each extra entry puts another
     * button 21 pixels further down the left column, so a longer table needs a taller panel.
     */
    private static final Chapter[] CHAPTERS = {
        new Chapter("Welcome", new String[]{
            "Dynamic Disasters replaces Minecraft's on/off weather with real moving weather systems. Storms form, grow, travel with the wind and die out. You can see them coming: clouds build on the horizon, rain shafts hang below them, thunder arrives after the lightning.",
            "This handbook explains what you will meet and how to stay alive: the weather, the disasters, the three special sky events, the instruments you can build, warnings and sirens, and how to build a shelter.",
            "Tip: build a barometer and a wind vane early. A fast-falling barometer means a storm is close."}),
        new Chapter("Weather systems", new String[]{
            "Every storm is a persistent system with a position, a size, a speed and a life cycle. Storms keep existing when you walk away and are saved with the world. Far from players they are simulated cheaply without loading chunks.",
            "Temperature, moisture, instability (CAPE) and wind shear come from the biome, the elevation, nearby oceans, the season and the time of day. Warm, humid plains in spring and summer afternoons grow the strongest thunderstorms. Cold biomes get snow and blizzards, deserts get sandstorms and heat.",
            "Storm types: fair-weather cumulus, ordinary showers, multicell clusters, supercells (rotating storms that make large hail and most strong tornadoes), squall lines (long lines of storms with damaging straight winds, sometimes bow echoes), plus tropical cyclones, blizzards and sandstorms.",
            "Rain comes in types, each with its own look and sound. Drizzle: fine slow specks from a low grey lid of cloud, with mist, almost silent; it wets nothing and can last half a day. Light rain: thin streaks, a quiet patter. Moderate rain: ordinary rain. Heavy rain: a grey haze of fast drops, splashing everywhere, and a loud roar. Downpour: curtains of water under thunderstorms and hurricanes, spray rising off the ground. You can always see through it: drops crown and bounce on hard ground, ring on water and drip from the leaves, and in a gale they and the splashes are blown sideways. Showers: a few minutes of rain, then sun, then the next one. All of it leans with the wind, light drops far more than heavy ones. A rain gauge names what is falling and how many millimetres an hour. Rain gathers on glass too: on glass blocks, stained and tinted glass, panes and reinforced glass, beads of water cling, fresh drops land, and now and then a heavy one runs down leaving a trail; the wind drives it sideways. Roofs get the drops and rings, walls only when the wind drives the rain against them and nothing above shelters them, so a window under an overhang stays dry. It dries over a minute after the rain stops (graphics setting: rainOnGlass).",
            "Where it is cold enough to snow, a system brings snow, a wintry mix (rain and snow together), sleet (ice pellets that tick and bounce) or freezing rain: liquid rain that glazes open water with ice and chills whoever stands out in it (frost on the screen, a little slower; shelter or leather clothing stops it; it never harms).",
            "Seasons: spring is peak tornado season, late summer and autumn bring tropical cyclones, winter brings blizzards. Season length is set in the config."}),
        new Chapter("Tornadoes", new String[]{
            "Tornadoes form from supercells (most often in the rear of the storm), from squall lines (QLCS, quick and rain-wrapped), as landspouts under growing storms, and as waterspouts over warm water.",
            "A tornado's rating (EF0-EF5) is estimated from the damage it does, never from its width: a huge wedge over an empty field stays 'EF-U' (unknown) until it hits something. Shapes: rope, cone, stovepipe, wedge, rain-wrapped and multi-vortex. Rare: satellite tornadoes, several at once, anticyclonic tornadoes, cyclic supercells that make one tornado after another, and waterspouts that move on shore.",
            "Life cycle: you can watch one form. The storm base darkens and a rotating wall cloud lowers from it; a thin funnel reaches down out of the wall cloud; dust starts to whirl on the ground beneath it; the two meet (touchdown) and the tornado widens. Later it narrows into a rope and dissipates. Tornadoes and storms summoned with /disasters spawn form the same way (add 'instant' to skip it).",
            "A funnel is never a straight pole. It leans, slow waves travel up it, and a thin funnel sways far more than a wide wedge. The width breathes over minutes and the track wanders round the path of the storm. Coming down, the funnel is a cone hanging from the wall cloud with a pointed tip; most hesitate and draw back up once before they come down for good. At the end of its life a tornado ropes out: the storm moves on, the ground end is left behind, and the funnel is drawn out into a long, thin, slanted rope full of bends, until it parts in the middle and its pieces fade. A rope is still dangerous.",
            "The storm above it turns, and you can watch it: on the High and Ultra storm detail levels the wall cloud a strong tornado hangs from goes round in about twenty seconds, spiral bands of lower cloud wind in towards it, and ragged scud races round under the base. The funnel's billows go round and climb it, and its top turns with the cloud it flares out into, so funnel and storm move as one. The base of a tornadic storm stands high (a tall tornado is a frightening one), the wall cloud hangs a little below it and is wider than the funnel, the base steps down towards it in tiers, and a tail of cloud reaches from it towards the rain. Everything turns the same way as the wind: anticlockwise seen from above, the other way for the rare anticyclonic tornado.",
            "Before it touches down the vortex is already turning on the ground: a whirl of dust rises under the funnel as a thin column and the two meet. Once it is down it carries loose debris round with it: bits of whatever it is passing over are drawn in along the ground, lofted round the funnel, flung outwards and dropped. A tornado does not cross the land at a steady pace either: it surges ahead of its storm and hangs back, from under one block a second to more than four.",
            "Damage comes from the real wind field: leaves and glass go first, then planks and wooden roofs, then logs and stone. Strong tornadoes peel roofs, collapse walls one by one and scour grass and soil. Debris is flung through the air and can hurt you. Inventories are never moved or duplicated; containers break in place.",
            "Legendary tornadoes, each after a famous real one, form rarely from the strongest supercell tornadoes (the 'legendaryTornadoes' setting turns them all off; 'legendaryChance' sets how often). El Reno (2013, the widest ever measured): it widens in half a minute to more than twice an ordinary wedge, hidden in rain, with EF5 subvortices racing inside an EF3 circulation, satellites round it and an erratic track that slows, turns and loops. Bridge Creek-Moore (1999, the strongest winds ever measured, about 135 m/s): a dark wedge on a huge cloud of debris that digs deepest and throws debris hardest. Jarrell (1997): a thin funnel ringed by subvortices that becomes a wide black stovepipe, crawls at walking pace against its storm's track and strips the ground bare, grass and plants gone, logs debarked. Joplin (2011): a rain-wrapped wedge you cannot see, only EF2 until it leaps to EF5 and widens within about half a minute. Pilger (2014): two violent tornadoes side by side, about 200 blocks apart, the second one coming down later and roping out first. Tri-State (1925, the longest track): a fast, low, rain-shrouded tornado that lives three to four times as long as a normal one on a steady heading. Radars issue a named TORNADO EMERGENCY for each, and a basement or a closed concrete room still saves you. A firenado (fire whirl) forms over a large, intense wildfire: a column of flame and dark smoke, usually small and short-lived (EF0-EF2), that drifts with the wind, sets alight what it passes over, throws embers that start new fires far downwind, and dies when the fuel runs out or rain or water puts it out. Summon them with /disasters spawn tornado elreno, moore, jarrell, joplin, pilger, tristate or firenado."}),
        new Chapter("Hurricanes", new String[]{
            "Tropical cyclones form over warm ocean late in the warm season and go through the full life cycle: tropical depression, tropical storm (named), then hurricane category 1-5 by sustained wind.",
            "They can intensify rapidly over very warm water, go through eyewall replacement cycles, weaken over land or cool water and curve away. Rain, storm surge and wind are separate hazards: a weak but slow storm can flood more than a strong fast one.",
            "The eye is calm and can be clear overhead. The eyewall has the strongest winds. Rainbands spiral outwards and can spawn short tornadoes. Storm surge raises the sea at the coast where the onshore winds push water.",
            "The whole storm turns, fastest round the eye. On the High and Ultra storm detail levels the cloud is carried round the centre, the inner core is one solid mass of cloud under a streaked shield of high cloud, the eyewall comes down to the ground as a wall of cloud and sheets of rain, and the eye widens with height, so from inside it you stand in a stadium of cloud open to the sky. Seen from above it has the spiral arms and the eye of a hurricane.",
            "A hurricane does not move at a steady pace: it slows and picks up again, now and then it stalls and crawls for minutes (the most dangerous case for rain and surge), it runs faster once it has curved away, and the eye of a strong one wobbles about its track.",
            "In a strong hurricane the wind tears things loose around you: leaves and twigs, blades of grass and flowers, bits of plank, shingles off roofs, glass and sand stream past, tumbling and skipping along the ground, thickest under the eyewall and gone in the eye. Near the eyewall it strips leaves, flowers, torches, panes, fences, signs and loose roof slabs off for real, and now and then throws one: stay under a roof (off with terrainDamage or hurricanes.debris)."}),
        new Chapter("Other disasters", new String[]{
            "Thunderstorms and lightning: strikes start wildfires in dry places. Hail: grows in strong storms, breaks glass, ruins crops and hurts. Straight-line winds and downbursts: sudden violent gusts from collapsing storms.",
            "Blizzards: heavy snow, wind and low visibility; snow piles up and water freezes. Sandstorms: brown walls of dust in deserts. Heatwaves: exhaustion and heatstroke outdoors in the sun; drink water and stay in the shade. Droughts: farmland dries out, fires spread easily.",
            "Floods: flash floods after torrential rain in low ground, river floods after long rain. Flood water is real water to you and to everything else: you wade and swim in it, its current carries you, mobs, items and boats downstream (hard where it runs fast), you can drown under it, and it is murky below the surface. It reaches under trees and gets into a house through any opening at water height: an open door, a hole, a window. Closed doors and walls keep it out, so a closed room stays dry.",
            "Swimming in flood water is harder than in a lake: it is thick with silt, so you swim and wade slower, eddies shove you about, it pulls down a little, and your breath runs out about twice as fast under it. Get on a roof or into a boat rather than swim for long. (Both can be changed in the server settings: floodSwimSpeed, floodAirLoss.)",
            "A flood comes in, it does not appear, and it follows the land. The water rises out of the low ground or the river in the middle and runs downhill first, as a tongue with a foaming front along valleys, ditches and streets, then fills hollows and spreads over flat ground; it goes round hills, walls and houses and never climbs above its own level. Watch the surface: lines of foam drift with the current, fast in channels and on slopes, almost still in ponds. Even a flash flood takes one to two minutes to reach its height and a river flood many more. When it falls it drains back through the same channels: high ground dries first, puddles in hollows last.",
            "Doors decide where a flood goes: open a door (or break a wall) at water height and the water runs in within seconds; shut it and the rest stays out. Put a boat, raft or chest boat on flood water by aiming at the water with the item; it floats, you can paddle and the current carries it. A Storm Drain (iron bars, a hopper and iron ingots) is a grate you place on the ground: it drains about eight blocks of water a second within seven blocks of it (several add up), with a whirlpool and a gurgle, and holds surge and tsunami water down in a funnel round it. A tsunami comes in three waves minutes apart (the second is often the biggest): the sea draws back and leaves the seabed bare, then a foaming wall runs far inland, pushes everything along and breaks weak blocks, then the water pours back out to sea. Warning receivers and your screen warn you when the quake happens. (Flood size: floodSize in the server settings.)",
            "Earthquakes: the ground shakes, things fall, steep slopes can slide. A big quake under the deep ocean can send a tsunami: the sea first pulls back, then the wave runs inland. Get to high ground!",
            "Every disaster can be switched off or tuned (frequency, strength, biomes, dimensions, whether it damages blocks) in the settings. The Disasters tab of the mod's settings has one switch for everything that can happen (and the Gameplay tab a switch and a chance for legendary tornadoes). The Gameplay tab has sliders for how often storms, tornadoes, hurricanes, other disasters and sky events happen, and a storm cap (most storms at once near you). In your own world these work in survival without cheats."}),
        new Chapter("Sky events", new String[]{
            "Three rare special events can happen at night or in the day: the Solar Eclipse, the Blood Moon and the Aurora Tempest. Each brings its own creatures with their own drops.",
            "Solar Eclipse: Umbra Stalkers (shadows that teleport), Eclipse Moths (drawn to light), Halo Watchers (floating eyes: a thin line of light shows where they aim, it stops following you half a second before the beam fires, so step aside then) and the Sun Eater (a slow beast that darkens the air around it, gapes, then pulls you to its jaws with its tongue: raise a shield or break its line of sight while it gapes). Eclipse glasses see through the darkness.",
            "Blood Moon: Crimson Howlers (packs; they crouch before they pounce and stand still for a moment after a pounce, a bite or a hit: that is when to strike), Bloodbound Marauders (shielded knights), Gorewings (bats that circle, dive and cling on to drink; hit them while they drink) and the Blood Shaman (hangs back and empowers the pack with a blood rite; kill it first and the pack loses what it gave them).",
            "The sky itself: in a Blood Moon the moon hangs large and blood red with a glow round it. In a Solar Eclipse you can watch the moon slide across the sun, the diamond ring as the last light goes, the corona during totality with sunset colours all round the horizon, and the second diamond ring as the sun comes back.",
            "Shooting stars: on a clear, dark night a meteor streaks across the sky now and then. Rarely a fireball crawls over, green or orange, may burst into pieces and leaves a glowing train that drifts for a few seconds. A few nights in a hundred bring a meteor shower: many a minute, all flying away from one point of the sky. Rain, cloud and a bright moon hide them. (Graphics setting: Shooting stars.)",
            "The creatures are meant for iron to diamond armour: all their damage is stopped by armour like any other blow (nothing they do cuts through it any more). Eclipse creatures are the lightest, Blood Moon creatures need good iron or diamond, the Stormglass Golem of the aurora is the heaviest hitter.",
            "During an Aurora Tempest, weather electronics get geomagnetic interference: readings become unreliable for a while. (This is a game effect, not a real-world prediction.)",
            "Survive the night, light up your base and watch the sky."}),
        new Chapter("Instruments", new String[]{
            "Instruments read the real simulation where they stand. Wind instruments, rain and hail sensors, the balloon launcher and radars need a clear view of the sky; the seismograph must stand on solid ground; the surge gauge must be on the coast near sea level. Right-click an instrument to open its readout and history graph.",
            "Anemometer: wind speed, peak gust, Beaufort. Wind vane: wind direction. Barometer: pressure and its trend (falling fast = storm). Thermometer, hygrometer: temperature, dewpoint, humidity. Rain gauge: rate and total. Hail sensor: hail size. Lightning detector: flash rate and the direction of the nearest activity. Visibility sensor. Flood gauge, coastal surge gauge: water depth and whether it is rising. Seismograph: shaking and estimated magnitude.",
            "Deployable tornado probe: place it in a tornado's path; it is anchored and records the strongest wind and lowest pressure it survives. Weather balloon launcher: use a weather balloon on it to get a sounding of temperature, dewpoint and wind up to 12 km, with instability and shear indices.",
            "The balloon really flies: it rises from the launcher at a few blocks a second, drifts with the wind at its height, swells as it climbs and bursts high above the build limit, and its radiosonde floats back down on a little parachute. The readout fills in one kilometre at a time as the balloon passes each height, and is complete when it bursts. If it pops early (hit it, let it snag on a tree or cliff, or lose it to a tornado), the sounding stays partial; the forecast computer only uses soundings that reached 6 km. One balloon at a time per launcher, and the next needs a few seconds to fill.",
            "Doppler radar: reflectivity (rain and hail) and radial velocity (wind toward/away from the radar). A tight red/green couplet means rotation. Dual-pol radar adds ZDR and correlation coefficient, which reveal hail and the debris signature of a tornado that is on the ground. The beam rises with distance, so small low features far away are missed.",
            "Forecast computer: projects storm tracks with uncertainty cones and estimates rain, severe and tornado chances. It gets better with more sensors nearby, a radar and a fresh balloon sounding.",
            "Hot air balloon: a rideable balloon for two (craft it from wool, string or leads, a campfire and planks; use it on open ground to set it up, sneak-use the empty balloon on the ground to pack it again). Hold Jump to fire the burner and climb, let go and the air cools and it sinks slowly, hold Sneak in the air to pull the vent and sink faster (Sneak on the ground steps you out). Feed the burner with coal or charcoal (90 s), a blaze rod (180 s) or a coal block (810 s) by using them on the balloon; the server can switch the fuel off. You cannot steer it: the wind carries it (the keys give only a small push), so choose your height to find the wind you want. The panel shows height, climb, wind with an arrow, fuel and the temperature of the air in the envelope. Stay well away from storms: rain cools the air, hail makes the cloth leak, downbursts push you down, lightning can set the envelope alight, and near a tornado the funnel pulls the balloon in more and more strongly. Climb or vent away while you can. Once the wind there passes 40 m/s or you are nearly at the funnel the envelope tears, the riders are thrown out and the basket breaks."}),
        new Chapter("Warnings", new String[]{
            "WATCH (yellow): conditions favour severe weather in a large area over the next while. Stay alert. Issued by forecast computers.",
            "WARNING (red): severe weather is happening or about to happen along a storm's path, detected by a radar (rotation, a tornado vortex or debris signature, large hail, damaging winds, a hurricane). Take shelter.",
            "LOCAL DANGER (purple): your own station measures something dangerous right now (very strong wind, rising flood water, surge, strong shaking, large hail, close lightning).",
            "Warning receiver: shows alerts for its location on screen for players nearby and outputs redstone (5 watch, 10 warning, 15 danger). Use + / - to choose which alerts it reacts to.",
            "Tornado siren: sounds for warnings covering it (mode: all alerts, tornado/hurricane warnings, tornado warnings only, or redstone only) and whenever it gets a redstone signal. Heard far away (range in settings). Redstone alarm interface: put it next to any instrument; it outputs a signal when that instrument's reading reaches the level you set.",
            "Station controller: summary of all instruments within 24 blocks. Wall display: shows the nearby controller or instrument on a screen. Data logger: records two channels from nearby instruments. Radar console: the radar screen for a radar within 32 blocks."}),
        new Chapter("Shelter", new String[]{
            "A tornado pulls you in gradually. Far out it is a faint drift you can walk against; closer you must sprint to get away (crouch to hold on: it pulls much less); then it drags you in, sliding over the ground and spiralling round with the rotation; in the core you are lifted and whirled round the funnel, then flung out. Whether you live depends on the fall: a weak tornado drops you with a bruise, a violent one does not let you survive. The stronger and wider the tornado, the farther out the pull reaches, so run early, sideways to its track, and never wait for it. Mobs, villagers, animals and loose items are pulled the same way, heavy ones less.",
            "Shelter is real. Inside a fully closed building, or deep in a cave, there is no pull, no push and no flying debris at all: the mod follows the air from where you stand through every open space, and if it cannot reach the outside you are safe. Doors, trapdoors and fence gates left open, broken windows and holes in the roof are openings: the nearer you are to one, the more of the wind reaches you, and deep inside a room very little does. Glass is a wall until it breaks and leaves let a little wind through. When a tornado tears off the roof or a wall, the people inside are exposed at once. A cave is sheltered far from its mouth and breezy near it.",
            "Tornado Deflector (iron, copper, a lightning rod, a circuit board and redstone): turns every ordinary tornado away from a circle around it (96 blocks by default, deflectorRadius). The track bends round the protected ground, the core never enters the inner part, the tornado does no damage inside the circle, and one that is held off for long slowly weakens. Its dish spins up and hums, and a wall of energy stands between it and the tornado. It cannot hold back a legendary tornado (El Reno and the others): it strains, sparks and tells you so. Stormward Aegis (netherite, a nether star, the Tornado Deflector and a charged core): the endgame deflector, turns away every tornado including the legendary ones, 160 blocks by default (apexDeflectorRadius).",
            "Wind is weaker behind walls and under roofs. Underground rooms are safest. Interior rooms without windows are next best.",
            "Reinforced concrete, reinforced glass, reinforced shelter doors and storm shutters never break in the wind. Flood barriers keep flood water out: a room walled off on every side above the water line stays dry.",
            "In a tornado warning: go to the lowest floor, away from windows, put walls between you and the outside. In a flood or tsunami: go up, not out. In a heatwave: shade and water. In a blizzard: stay inside and keep warm."}),
        new Chapter("Settings", new String[]{
            "Open Mods > Dynamic Disasters > Config. Gameplay presets: Calm Survival, Balanced, Storm Chaser, Disaster Survival. Graphics presets: Low, Balanced, High, Ultra, Custom (separate from gameplay).",
            "Graphics options: volumetric clouds and tornadoes or the cheaper fallback renderer, resolution, quality steps, draw distance, cloud shadows, particles, debris pieces, adaptive quality. Accessibility: reduce flashes, camera shake strength, limit intense sounds, warnings on screen.",
            "Storm detail (Graphics page): Standard, High (the cloud of a supercell or a hurricane turns round its centre and shows its shapes: the wall cloud the funnel hangs from, the tiers of the bell round it, the tail cloud, the clear slot, the eye of a hurricane opening upwards like a stadium; dust is drawn in along the ground in spiral arms) (and the funnel of a nearby tornado is drawn sharp by a pass of its own at half the screen's resolution: a column of billowing cloud that goes round, climbs and flares into the storm) or Ultra (the same at the full resolution of the screen, with self-shadowing and a finer layer of billows; the most demanding: with adaptive quality on it drops to three quarters or half resolution while the frame rate is below the target). The High and Ultra graphics presets choose High and Ultra.",
            "Commands (operators): /disasters info, /disasters list, /disasters spawn tornado|storm|hurricane|disaster ... (storm types include drizzle, lightrain, rain, heavyrain, showers, freezingrain, sleet, wintrymix), /disasters clear, /disasters preset <name>. /disasters chase sends the nearest tornado (or storm) after you so that it passes right over you and comes back round; /disasters chase all sends every storm near by, /disasters chase here sends one over the spot you stand on and then lets it go, /disasters chase player <name> picks someone else, /disasters chase stop calls them all off. Gameplay settings: 'New storms' (Natural, Around you, Chase you) and 'Summoned storms chase you'. The creative weather controller block gives the same in buttons."}),
    };

    /**
     * Index into CHAPTERS of the chapter on show. It starts at 0 and only the chapter buttons
     * change it, so it always stays within the table's bounds.
     */
    private int chapter;
    /**
     * Index of the first wrapped line drawn. mouseScrolled keeps it from going below zero. The
     * render pass caps it at the last full page, so between a wheel event and the next frame it
     * can be briefly too large.
     */
    private int scroll;
    /**
     * Panel rectangle in screen pixels, computed in init from the current screen size and used by
     * both the button layout and the render pass.
     */
    private int left, top, w, h;
    /**
     * Left edge and width of the text column right of the button list. The width is the wrap limit
     * passed to font.split.
     */
    private int textX, textW;

    /**
     * The component given to super is the screen title, which the render pass draws in the panel's
     * top-left corner.
     */
    public GuideScreen() {
        super(Component.literal("Storm Handbook"));
    }

    /**
     * Rebuilds the layout from width and height and then adds the widgets. The button positions
     * come from left, top, w and h, so those must be set before the loop below.
     */
    @Override
    protected void init() {
        // The panel is capped at 440 by 260 pixels and otherwise leaves a 10-pixel margin on each
        // side. On a 427 by 240 screen, w = min(407, 440) = 407.
        w = Math.min(width - 20, 440);
        // Same rule for height: on a 240-pixel-high screen, h = min(220, 260) = 220.
        h = Math.min(height - 20, 260);
        // Centres the panel. With the numbers above, left = (427 - 407) / 2 = 10 and top = (240 -
        // 220) / 2 = 10.
        left = (width - w) / 2;
        top = (height - h) / 2;
        // Width of each chapter button. It is shared by the buttons' bounds and the text-column
        // maths below.
        int listW = 96;
        // The text starts 14 pixels past the button column. The buttons begin at left + 6, so this
        // leaves an 8-pixel gap after their right edge. In the example, textX = 10 + 96 + 14 =
        // 120.
        textX = left + listW + 14;
        // The 22 pixels taken off cover the 14-pixel left offset plus an 8-pixel right margin. In
        // the example, textW = 407 - 96 - 22 = 289 pixels of wrap width.
        textW = w - listW - 22;

        // One button per chapter, stacked at a 21-pixel pitch from top + 22. Each button is 20
        // pixels tall, so one pixel separates neighbours. With the ten chapters the last button
        // spans top + 211 to top + 231.
        for (int i = 0; i < CHAPTERS.length; i++) {
            // The loop counter is reassigned on each pass and so cannot be captured by the lambda.
            // This effectively final copy gives each button its own index.
            final int idx = i;
            // Pressing a chapter button switches the chapter and resets scroll to 0, so the new
            // chapter opens at its first line. Without the reset, the old offset would carry over
            // and the render clamp would jump straight to the new chapter's last page.
            addRenderableWidget(Button.builder(Component.literal(CHAPTERS[i].title()), b -> {
                        chapter = idx;
                        scroll = 0;
                    })
                    .bounds(left + 6, top + 22 + i * 21, listW, 20)
                    .build());
        }
        // The close button sits in the panel's bottom-right corner, 6 pixels in from the right and
        // bottom edges, and hands off to the screen's normal closing path.
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(left + w - 66, top + h - 26, 60, 20)
                .build());
    }

    /**
     * The horizontal scroll amount and the pointer position are ignored. Any vertical wheel
     * movement over the screen scrolls the chapter text.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only the sign of scrollY counts, and each notch moves three lines. Wheel up (positive)
        // lowers the offset and shows earlier text; wheel down raises it. Math.max stops it below
        // 0. The upper bound depends on the wrapped line count, which is only known while
        // rendering, so the render pass applies it.
        scroll = Math.max(0, scroll - (int) Math.signum(scrollY) * 3);
        // Returning true reports the wheel event as handled.
        return true;
    }

    /**
     * Returning false means opening the handbook does not pause a single-player world, so storms
     * keep moving while it is read.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws the backdrop, the headings and the visible page of text, then calls the superclass.
     * All the geometry comes from the fields set in init.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Fills the panel with an ARGB colour whose alpha byte of 0xF0 makes the backdrop almost
        // opaque, then outlines it with an opaque border.
        g.fill(left, top, left + w, top + h, 0xF0161A20);
        g.outline(left, top, w, h, 0xFF4A5A6A);

        // The screen title goes in the panel's top-left corner, level with the chapter heading
        // drawn over the text column.
        g.text(font, title, left + 8, top + 7, 0xFFFFD27A);

        // Safe to index directly because chapter only ever holds indices written by the loop in
        // init.
        Chapter c = CHAPTERS[chapter];
        g.text(font, c.title(), textX, top + 7, 0xFFFFFFFF);

        // Wrap the chapter text into lines.
        List<FormattedCharSequence> lines = new ArrayList<>();
        // The paragraphs are wrapped again on every frame rather than cached. A change of chapter
        // or of textW after a resize therefore shows up at once, with no cache to clear.
        for (String p : c.text()) {
            // font.split breaks a paragraph into lines no wider than textW pixels. A long
            // paragraph at 289 pixels wide can become a dozen or more lines.
            lines.addAll(font.split(Component.literal(p), textW));
            // A blank line after each paragraph, including the last, separates the paragraphs.
            // These blanks count toward lines.size() and so toward the scroll range.
            lines.add(FormattedCharSequence.EMPTY);
        }
        // Number of 10-pixel lines that fit between the text start at top + 22 and a 30-pixel band
        // kept at the bottom for the hint and the close button. For h = 220 that is (220 - 52) /
        // 10 = 16 lines; for the full h = 260 it is 20.
        int visible = (h - 52) / 10;
        scroll = Math.min(scroll, Math.max(0, lines.size() - visible));
        // The first line is drawn just under the headings at top + 7, on the same baseline as the
        // first chapter button.
        int y = top + 22;
        // Draws at most visible lines from scroll onward. The min with lines.size() stops the loop
        // at the end of short chapters.
        for (int i = scroll; i < Math.min(lines.size(), scroll + visible); i++) {
            g.text(font, lines.get(i), textX, y, 0xFFDDE4EA);
            y += 10;
        }
        // The hint is drawn 20 pixels above the panel's bottom edge, below the last text line at
        // top + 22 + visible * 10. It appears whenever the chapter is longer than one page,
        // wherever the scroll position is.
        if (lines.size() > visible) {
            g.text(font, "scroll for more", textX, top + h - 20, 0xFF7A8A9A);
        }
        // The superclass is called after the panel is filled, so whatever it draws lands on top of
        // the backdrop instead of being covered by it.
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}

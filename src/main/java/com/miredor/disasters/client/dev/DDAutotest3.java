/*
 * Runs the trials from the class comment as a queue of timed steps, each given to DDAutotest.step
 * with a name, a tick count and a body. As the comments on the rain and eclipse steps show, the
 * tick count is waited before the body runs, so each step's number is the pause after the step
 * before it. Each scene clears disasters and other entities and works in its own area along x.
 * Values taken in one step and read in a later one are kept in static fields. Most scenes end with
 * a step that puts the game mode, time, difficulty or storm detail back.
 */
package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientSky;
import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.RainVisuals;
import com.miredor.disasters.client.render.VolumetricRenderer;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.StormDetail;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.TornadoShape;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.PrecipType;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.Locale;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Part three of the trials: {@code balance} walks the four worn sets at the three difficulties,
 * measuring the damage every mob attack deals; {@code swim} measures swimming and air in a real
 * water tank and in flood water; {@code sky} watches the eclipse and the blood moon with the
 * colours the sky reports; {@code rain} makes every precipitation type and every winter type at
 * the camera; {@code descent} and {@code rope} shoot the funnel on its descent and its roping out;
 * {@code detail} shoots and times every storm detail level.
 */
final class DDAutotest3 {
    private DDAutotest3() {}

    /**
     * Queues the wanted scenes in a fixed order: balance, swim, sky, rain, descent, detail, then
     * rope. A scene that is not wanted queues none of its steps.
     */
    static void build() {
        if (DDAutotest.want("balance")) balanceScene();
        if (DDAutotest.want("swim")) swimScene();
        if (DDAutotest.want("sky")) skyScene();
        if (DDAutotest.want("rain")) rainScene();
        if (DDAutotest.want("descent")) descentScene();
        if (DDAutotest.want("detail")) detailScene();
        if (DDAutotest.want("rope")) ropeScene();
    }

    /**
     * Formats with two decimals under Locale.ROOT, so the log always uses a point as the decimal
     * mark whatever the system locale; 1.005 or 3.14159 come out as two-place strings such as
     * 3.14.
     */
    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * One blow in the balance table. When beam is set, the hit uses a mob projectile damage source
     * instead of a melee one. A fixed value above zero replaces the mob's attack damage attribute
     * as the raw damage.
     */
    private record Attack(String name, EntityType<? extends Mob> type, boolean beam, float fixed) {}

    /**
     * Rows are the worn sets, in the same order as SET_NAMES and the columns of TAKEN. Columns
     * follow SLOTS: head, chest, legs, feet. Row 0 holds air, which the wear step turns into empty
     * slots.
     */
    private static final Item[][] ARMOUR = {
            {Items.AIR, Items.AIR, Items.AIR, Items.AIR},
            {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS},
            {Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS},
            {Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS}};
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final String[] SET_NAMES = {"no armour", "iron", "diamond", "netherite"};
    /**
     * Index k here is the same index as in attacks(), RAW and the rows of TAKEN, so the three must
     * keep the same order and length.
     */
    private static final String[] ATTACK_NAMES = {"Eclipse Moth bite", "Umbra Stalker claw", "Sun Eater bite",
            "Halo Watcher beam", "Crimson Howler bite", "Bloodbound Marauder blow", "Gorewing dive", "Blood Shaman hex",
            "Aurora Wisp bolt", "Stormglass Golem slam (centre)"};
    /**
     * Health lost per blow (row) and per worn set (column), for the difficulty being walked. Each
     * difficulty writes over the table, and it is printed once the last set has been hit.
     */
    private static final float[][] TAKEN = new float[ATTACK_NAMES.length][ARMOUR.length];
    /**
     * Raw damage offered for each blow, in attack order, written again for every set and
     * difficulty.
     */
    private static final float[] RAW = new float[ATTACK_NAMES.length];

    /**
     * Builds the blows in the order of ATTACK_NAMES. Only the Aurora Wisp has a fixed damage, 4,
     * and it and the Halo Watcher are the two marked as beams.
     */
    private static Attack[] attacks() {
        return new Attack[]{new Attack(ATTACK_NAMES[0], DDEntities.ECLIPSE_MOTH.get(), false, 0f),
                new Attack(ATTACK_NAMES[1], DDEntities.UMBRA_STALKER.get(), false, 0f),
                new Attack(ATTACK_NAMES[2], DDEntities.SUN_EATER.get(), false, 0f),
                new Attack(ATTACK_NAMES[3], DDEntities.HALO_WATCHER.get(), true, 0f),
                new Attack(ATTACK_NAMES[4], DDEntities.CRIMSON_HOWLER.get(), false, 0f),
                new Attack(ATTACK_NAMES[5], DDEntities.BLOODBOUND_MARAUDER.get(), false, 0f),
                new Attack(ATTACK_NAMES[6], DDEntities.GOREWING.get(), false, 0f),
                new Attack(ATTACK_NAMES[7], DDEntities.BLOOD_SHAMAN.get(), false, 0f),
                new Attack(ATTACK_NAMES[8], DDEntities.AURORA_WISP.get(), true, 4f),
                new Attack(ATTACK_NAMES[9], DDEntities.STORMGLASS_GOLEM.get(), false, 0f)};
    }

    // ================================================================== balance: every blow, every set, every setting
    private static void balanceScene() {
        // Survival mode is needed so that the hits below really take health and armour counts.
        // Clearing effects keeps potion effects out of the measured damage.
        DDAutotest.step("balance: survival", 20, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("gamemode survival");
            DDAutotest.cmd("effect clear @s");
        });
        // For each difficulty the sets run in order 0 to 3. This lets the hit step for the last
        // set print a table whose four columns all belong to that difficulty.
        for (Difficulty difficulty : new Difficulty[]{Difficulty.EASY, Difficulty.NORMAL, Difficulty.HARD}) {
            for (int set = 0; set < ARMOUR.length; set++) {
                // Lambdas need an effectively final copy of the loop index.
                final int armour = set;
                // Sets the difficulty before any blow lands, so the player's own damage handling
                // scales each hit by it.
                DDAutotest.step("balance: " + difficulty + " wear " + SET_NAMES[set], 6, () -> DDAutotest.server(p -> {
                    p.level().getServer().setDifficulty(difficulty, true);
                    for (int i = 0; i < SLOTS.length; i++) {
                        // The air row becomes empty slots, so "no armour" really wears nothing.
                        p.setItemSlot(SLOTS[i], ARMOUR[armour][i] == Items.AIR ? ItemStack.EMPTY
                                : new ItemStack(ARMOUR[armour][i]));
                    }
                    p.setHealth(p.getMaxHealth());
                }));
                // For each blow a mob is created but never added to the world. It is used only as
                // the attacker in the damage source and for its attack attribute, then discarded.
                DDAutotest.step("balance: " + difficulty + " hit " + SET_NAMES[set], 6, () -> DDAutotest.server(p -> {
                    ServerLevel level = p.level();
                    Attack[] attacks = attacks();
                    for (int k = 0; k < attacks.length; k++) {
                        Attack a = attacks[k];
                        Mob mob = a.type.create(level, EntitySpawnReason.COMMAND);
                        // A type that cannot be created is skipped, and its row keeps what it held
                        // before.
                        if (mob == null) continue;
                        // Places the attacker 1.5 blocks along x from the player, so the damage
                        // source has a position beside the player.
                        mob.setPos(p.getX() + 1.5, p.getY(), p.getZ());
                        // The Aurora Wisp's fixed 4 is used as is. Every other blow reads the
                        // mob's attack damage attribute.
                        RAW[k] = a.fixed > 0 ? a.fixed : (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
                        // Full health, no cooldown and no fire before each blow make every blow
                        // start from the same state. Health lost is then that blow alone, for
                        // example 20 before and 14.5 after gives 5.50.
                        p.setHealth(p.getMaxHealth());
                        p.damageCooldownTime = 0;
                        p.clearFire();
                        DamageSource source = a.beam ? level.damageSources().mobProjectile(mob, mob)
                                : level.damageSources().mobAttack(mob);
                        float before = p.getHealth();
                        // The raw amount is offered, and the player's armour, difficulty and
                        // damage source rules decide what is actually taken.
                        p.hurtServer(level, source, RAW[k]);
                        TAKEN[k][armour] = before - p.getHealth();
                        mob.discard();
                    }
                    p.setHealth(p.getMaxHealth());
                    // Only after the last set, netherite, are all four columns of TAKEN filled for
                    // this difficulty. So the table and the armour points of the last worn set are
                    // logged here.
                    if (armour == ARMOUR.length - 1) {
                        DDAutotest.log("BALANCE {}: armour points worn at the last set {}", difficulty, p.getArmorValue());
                        for (int k = 0; k < attacks.length; k++) {
                            DDAutotest.log("BALANCE {} {}: raw {} | no armour {} | iron {} | diamond {} | netherite {} (hit points of 20)",
                                    difficulty, ATTACK_NAMES[k], f(RAW[k]), f(TAKEN[k][0]), f(TAKEN[k][1]),
                                    f(TAKEN[k][2]), f(TAKEN[k][3]));
                        }
                    }
                }));
            }
        }
        DDAutotest.step("balance: end", 20, () -> {
            DDAutotest.server(p -> {
                // Puts the difficulty back to normal, strips the armour slots and stops any
                // knockback motion before returning to creative.
                p.level().getServer().setDifficulty(Difficulty.NORMAL, true);
                for (EquipmentSlot slot : SLOTS) p.setItemSlot(slot, ItemStack.EMPTY);
                p.setDeltaMovement(Vec3.ZERO);
            });
            DDAutotest.cmd("gamemode creative");
        });
    }

    // ================================================================== swim: the water and the drowning
    private static Vec3 swimFrom = Vec3.ZERO;
    /**
     * The position at the start of a swim and the air at the start of an air trial. They are set
     * by one step and read by a later one of the same trial.
     */
    private static int airFrom;

    /**
     * Holds or releases the forward and sprint keys on the client, as if the player pressed them.
     */
    private static void keys(boolean forward, boolean sprint) {
        DDAutotest.mc().options.keyUp.setDown(forward);
        DDAutotest.mc().options.keySprint.setDown(sprint);
    }

    /**
     * Four steps: place, hold the keys, record the start 14 ticks (0.7 s) later, then measure
     * after 60 more ticks (3 s). The keys are released at the place step and at the end of the
     * measure.
     */
    private static void swimTrial(String where, int x, double y, int z, float pitch) {
        DDAutotest.step("swim: " + where + " place", 20, () -> {
            keys(false, false);
            // Yaw -90 faces along positive x, down the long side of the tank, and the pitch sets
            // how far up or down the camera looks.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d %.2f %d -90 %.1f", x, y, z, pitch));
            DDAutotest.server(p -> p.setAirSupply(p.getMaxAirSupply()));
        });
        DDAutotest.step("swim: " + where + " go", 20, () -> keys(true, true));
        DDAutotest.step("swim: " + where + " start", 14, () -> {
            LocalPlayer p = DDAutotest.mc().player;
            // The start is taken once swimming has had 0.7 s to begin, so the speed below leaves
            // out the speeding up.
            swimFrom = p.position();
            DDAutotest.log("SWIM {}: after 0.7 s of forward + sprint: swimming {} | pose {} | in water {} | under water {} | feet at y {}",
                    where, p.isSwimming(), p.getPose(), p.isInWater(), p.isUnderWater(), f(p.getY()));
        });
        DDAutotest.step("swim: " + where + " measure", 60, () -> {
            LocalPlayer p = DDAutotest.mc().player;
            Vec3 now = p.position();
            // The speed is the horizontal distance covered over the 60 ticks, divided by 3 s. For
            // example, 6.6 blocks gives 2.20 blocks/s. Height change is kept apart in the "changed
            // by" figure.
            DDAutotest.log("SWIM {}: speed {} blocks/s over 3 s | feet at y {} (changed by {}) | swimming {} | pose {} | under water {}",
                    where, f(Math.hypot(now.x - swimFrom.x, now.z - swimFrom.z) / 3.0), f(now.y), f(now.y - swimFrom.y),
                    p.isSwimming(), p.getPose(), p.isUnderWater());
            keys(false, false);
        });
    }

    /**
     * Fills the air bar, records it 20 ticks later, then logs the loss after 100 more ticks. The
     * rate is the loss divided by 5 s; for example 300 to 200 gives 20.00 per second.
     */
    private static void airTrial(String where, int x, double y, int z) {
        DDAutotest.step("swim: " + where + " air place", 20, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d %.2f %d -90 0", x, y, z));
            DDAutotest.server(p -> p.setAirSupply(p.getMaxAirSupply()));
        });
        DDAutotest.step("swim: " + where + " air start", 20, () -> DDAutotest.server(p -> airFrom = p.getAirSupply()));
        DDAutotest.step("swim: " + where + " air end", 100, () -> DDAutotest.server(p -> DDAutotest.log(
                "SWIM {}: air {} -> {} in 5 s under water ({} per second; the bar holds {})",
                where, airFrom, p.getAirSupply(), f((airFrom - p.getAirSupply()) / 5.0), p.getMaxAirSupply())));
    }

    private static void swimScene() {
        // The swim trials stay in the area from this x to x + 45.
        int x = 36000;
        DDAutotest.step("swim: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -58 0 -90 0", x));
        });
        // A hollow glass tank filled with water, so the player is in real water.
        DDAutotest.step("swim: pool", 40, () -> {
            // The glass shell spans x to x + 45, y -60 to -56 and z -3 to 3. The water fills its
            // inside, 44 blocks long, three deep and five wide.
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 -3 %d -56 3 glass hollow", x, x + 45));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -59 -2 %d -57 2 water", x + 1, x + 44));
            DDAutotest.cmd("gamemode survival");
            // Regeneration and saturation keep the survival player alive and fed through the air
            // trials, where the bar may run out.
            DDAutotest.cmd("effect give @s regeneration 600 4 true");
            DDAutotest.cmd("effect give @s saturation 600 2 true");
        });
        swimTrial("pool (real water)", x + 3, -59.0, 0, 0f);
        airTrial("pool (real water)", x + 20, -59.0, 0);

        // The tank goes and the player waits in the air above the ground for the flood.
        DDAutotest.step("swim: pool away", 20, () -> {
            // Creative and flying keep the player hanging above the ground after the tank is
            // removed, until the flood comes.
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 -3 %d -56 3 air", x, x + 45));
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -44 0 -90 30", x + 20));
            DDAutotest.server(p -> {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            });
        });
        DDAutotest.step("swim: flood", 20, () -> DDAutotest.cmd("disasters spawn disaster flood"));
        // Waits 1150 ticks after the flood is spawned before logging. Adding 60 to the water level
        // gives the depth above y -60, the bottom of the test area.
        DDAutotest.step("swim: crest", 1150, () -> {
            DDAutotest.cmd("gamemode survival");
            DDAutotest.server(p -> {
                WeatherManager m = WeatherManager.get(p.level());
                DDAutotest.log("SWIM flood: water {} deep over the test ground",
                        f(Fields.waterLevel(m, x + 3, 0, p.level().getSeaLevel()) + 60));
            });
        });
        swimTrial("flood water", x + 3, -60.0, 0, 0f);
        airTrial("flood water", x + 30, -60.0, 0);
        swimTrial("flood water, looking up", x + 3, -60.0, 6, -35f);     // the surface should appear
        DDAutotest.step("swim: surface shot", 5, () -> DDAutotest.shot("swim_flood_surface"));
        // Starts at y -57.6, a little higher than the other flood trials, and pitched down at 30
        // degrees.
        swimTrial("flood water, looking down from the surface", x + 3, -57.6, 12, 30f);

        DDAutotest.step("swim: end", 20, () -> {
            keys(false, false);
            DDAutotest.cmd("gamemode creative");
            DDAutotest.cmd("effect clear @s");
            DDAutotest.cmd("disasters clear");
            DDAutotest.server(p -> {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            });
        });
    }

    // ================================================================== sky: the contacts and the colours
    /** Looks at the sun or the moon where the sky angle attributes put it, raised by {@code up} blocks. */
    private static void aim(boolean moon, double up) {
        EnvironmentAttributeProbe probe = DDAutotest.mc().gameRenderer.mainCamera().attributeProbe();
        // The probe's angle is read in degrees and turned into radians.
        double a = Math.toRadians(probe.getValue(moon ? EnvironmentAttributes.MOON_ANGLE
                : EnvironmentAttributes.SUN_ANGLE, 1f));
        // The aim direction lies in the x–y plane. An angle of 0 gives dx 0 and dy 1, straight up.
        // An angle of 90 gives dx -1 and dy 0, the horizon toward negative x.
        double dx = -Math.sin(a), dy = Math.cos(a);
        LocalPlayer p = DDAutotest.mc().player;
        // The target is 100 blocks from the eye along that direction, then lifted by up. With up =
        // -55 the camera tips well below the body.
        DDAutotest.lookAt(p.getX(), p.getY(), p.getZ(), p.getX() + dx * 100, p.getY() + p.getEyeHeight() + dy * 100 + up, p.getZ());
    }

    /** Logs the fog and sky attribute colours beside the fog colour last drawn, and the eclipse and blood moon state. */
    private static void skyState(String when) {
        EnvironmentAttributeProbe probe = DDAutotest.mc().gameRenderer.mainCamera().attributeProbe();
        // Reads the colours the camera's environment reports, for the same partial tick of 1 as
        // the angles in aim.
        Vector3fc fogAttr = probe.getValue(EnvironmentAttributes.FOG_COLOR, 1f);
        Vector3fc skyAttr = probe.getValue(EnvironmentAttributes.SKY_COLOR, 1f);
        // Only the first three parts of the last drawn fog colour are logged.
        Vector4f fogUsed = VolumetricRenderer.INSTANCE.lastFog;
        DDAutotest.log("SKY {} colours: fog attribute {} {} {} | sky attribute {} {} {} | fog colour drawn {} {} {}",
                when, f(fogAttr.x()), f(fogAttr.y()), f(fogAttr.z()),
                f(skyAttr.x()), f(skyAttr.y()), f(skyAttr.z()),
                f(fogUsed.x), f(fogUsed.y), f(fogUsed.z));
        DDAutotest.log("SKY {}: eclipse {} | moon across the sun {} (-1 first contact, 0 totality, +1 last contact) | blood moon {} | moon drawn {}x its size",
                when, f(SkyEvents.clientEclipse), f(ClientSky.eclipseSlide()), f(SkyEvents.clientBlood), f(ClientSky.moonScale()));
    }

    private static void skyScene() {
        // The sky trials stay near this x. The tp below pitches the camera up at 40 degrees.
        int x = 44000;
        DDAutotest.step("sky: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("disasters event stop");
            DDAutotest.cmd("kill @e[type=!player]");
            // Starts at a daytime tick so the sun is up for the shot taken before the eclipse.
            DDAutotest.cmd("time set 3600");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -50 0 -90 -40", x));
            DDAutotest.server(p -> {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            });
        });
        DDAutotest.step("sky: before", 60, () -> {
            // A field of view of 30 narrows the frame so the sun or moon fills more of the shots.
            DDAutotest.mc().options.fov().set(30);
            aim(false, 0);
        });
        DDAutotest.step("sky: before shot", 20, () -> DDAutotest.shot("sky_sun_before"));

        DDAutotest.step("sky: eclipse", 10, () -> DDAutotest.cmd("disasters event start eclipse 2"));
        // Ticks to wait before each shot of the eclipse.
        int[] wait = {330, 240, 170, 400, 20, 20, 430, 200};
        String[] name = {"partial", "deep", "diamond_ring", "totality", "totality_wide", "totality_land", "third_contact", "leaving"};
        // Each shot gets an aim step that waits its entry in wait and then points the camera, and
        // a shot step 14 ticks later. The partial shot therefore comes 330 + 14 ticks after the
        // eclipse start command.
        for (int i = 0; i < wait.length; i++) {
            final String n = name[i];
            DDAutotest.step("sky: eclipse " + n + " aim", wait[i], () -> {
                // The two wide shots switch to a field of view of 80, and every other shot keeps
                // 30.
                boolean wide = n.equals("totality_wide") || n.equals("totality_land");
                DDAutotest.mc().options.fov().set(wide ? 80 : 30);
                if (n.equals("totality_land")) {
                    // Looks just above the horizon so the land is in the frame.
                    DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -50 0 -90 -8", x));
                } else {
                    aim(false, 0);
                }
            });
            DDAutotest.step("sky: eclipse " + n, 14, () -> {
                skyState("eclipse " + n);
                DDAutotest.shot("sky_eclipse_" + n);
            });
        }

        DDAutotest.step("sky: night", 20, () -> {
            DDAutotest.cmd("disasters event stop");
            DDAutotest.cmd("kill @e[type=!player]");
            // Stops the eclipse and moves to a night tick, so the moon can be shot before the
            // blood moon starts.
            DDAutotest.cmd("time set 15600");
            DDAutotest.mc().options.fov().set(30);
        });
        DDAutotest.step("sky: moon before aim", 60, () -> aim(true, 0));
        DDAutotest.step("sky: moon before", 20, () -> DDAutotest.shot("sky_moon_before"));
        DDAutotest.step("sky: blood moon", 10, () -> DDAutotest.cmd("disasters event start bloodmoon 4"));
        // Waits 1320 ticks after the blood moon start before aiming again, so the moon is found
        // where it has moved to.
        DDAutotest.step("sky: blood moon aim", 1320, () -> aim(true, 0));
        DDAutotest.step("sky: blood moon close", 20, () -> {
            skyState("blood moon");
            DDAutotest.shot("sky_blood_moon_close");
        });
        DDAutotest.step("sky: blood moon wide aim", 10, () -> {
            DDAutotest.mc().options.fov().set(80);
            aim(true, -55);                                    // aimed lower so the land is in the frame
        });
        DDAutotest.step("sky: blood moon wide", 20, () -> DDAutotest.shot("sky_blood_moon_wide"));
        DDAutotest.step("sky: end", 20, () -> {
            // Puts the field of view back to 70 and the time back to midday tick 6000.
            DDAutotest.mc().options.fov().set(70);
            DDAutotest.cmd("disasters event stop");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("time set 6000");
        });
    }

    // ================================================================== rain: every type, every temperature
    private static void rainState(String asked) {
        // Reads the rain at the camera's x and z, so the numbers logged match what the shot shows.
        ClientWeather w = ClientWeather.INSTANCE;
        Vec3 cam = DDAutotest.mc().gameRenderer.mainCamera().position();
        // The same strength is logged raw and through PrecipType.rate as mm/h.
        double p = Fields.precip(w, cam.x, cam.z);
        DDAutotest.log("RAIN asked for {}: falling at the camera: {} | strength {} = {} mm/h | streaks lean {} blocks per block of height | game rain level {} | mist {}",
                asked, RainVisuals.type(), f(p), f(PrecipType.rate(p)), f(RainVisuals.lean()),
                f(DDAutotest.mc().level.getRainLevel(1f)), f(Fields.drizzleMist(w, cam.x, cam.z)));
    }

    private static void rainScene() {
        int x = 52000;
        DDAutotest.step("rain: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            // Pitched four degrees down so the props placed along positive z stand in front of the
            // camera.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -60 0 0 -4", x));
        });
        // Two trees and a hollow hut in front of the camera for the rain to fall on.
        DDAutotest.step("rain: props", 40, () -> {
            DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -60 9", x - 4));
            DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -60 12", x + 5));
            DDAutotest.cmd(String.format(Locale.ROOT, "fill %d -60 16 %d -56 20 dark_oak_planks hollow", x - 2, x + 2));
        });
        String[] types = {"drizzle", "lightrain", "rain", "heavyrain", "showers", "supercell"};
        for (String type : types) {
            // Clears before each spawn, so only the one asked-for storm is raining when it is
            // logged and shot.
            DDAutotest.step("rain: " + type + " spawn", 30, () -> {
                DDAutotest.cmd("disasters clear");
                DDAutotest.cmd("disasters spawn storm " + type + " 0");
            });
            // 13 s for the rain to settle before the shot.
            DDAutotest.step("rain: " + type, 260, () -> {
                rainState(type);
                DDAutotest.shot("rain_" + type);
            });
        }
        // A snowy biome around the camera for the cold trials.
        DDAutotest.step("rain: cold", 20, () -> {
            DDAutotest.cmd("disasters clear");
            // Makes the box from x - 19 to x + 19, y -64 to -48 and z -19 to 19 snowy, so the
            // winter types fall cold around the camera.
            DDAutotest.cmd(String.format(Locale.ROOT, "fillbiome %d -64 -19 %d -48 19 minecraft:snowy_plains", x - 19, x + 19));
        });
        // Light rain comes last and is also tried in the cold.
        String[] winter = {"freezingrain", "sleet", "wintrymix", "lightrain"};
        for (String type : winter) {
            DDAutotest.step("rain: cold " + type + " spawn", 30, () -> {
                DDAutotest.cmd("disasters clear");
                DDAutotest.cmd("disasters spawn storm " + type + " 0");
                if (type.equals("lightrain")) {
                    // Light rain in the cold: every system's p3 is set to zero.
                    DDAutotest.server(p -> WeatherManager.get(p.level()).systems().forEach(s -> s.p3 = 0f));
                }
            });
            DDAutotest.step("rain: cold " + type, 260, () -> {
                rainState(type + " where it is cold");
                // Frozen ticks against the ticks needed to freeze show how far the cold rain has
                // frozen the player.
                DDAutotest.server(p -> DDAutotest.log("RAIN cold {}: player frozen ticks {} of {}",
                        type, p.getTicksFrozen(), p.getTicksRequiredToFreeze()));
                DDAutotest.shot("rain_cold_" + type);
            });
        }
        DDAutotest.step("rain: end", 20, () -> {
            DDAutotest.cmd("disasters clear");
            // Sets the same box back to plains.
            DDAutotest.cmd(String.format(Locale.ROOT, "fillbiome %d -64 -19 %d -48 19 minecraft:plains", x - 19, x + 19));
        });
    }

    // ================================================================== rope: the funnel on its descent
    private static void ropeState(String when) {
        ClientWeather w = ClientWeather.INSTANCE;
        // With no tornado on the client there is nothing to measure, so only that is logged.
        if (w.tornadoes().isEmpty()) {
            DDAutotest.log("ROPE {}: no tornado on the client", when);
            return;
        }
        // Only the first tornado on the client is measured.
        TornadoState t = w.tornadoes().get(0);
        // The height from the ground to the cloud base is never taken below 20 blocks, and this
        // height is used as the base of the lean angle.
        double height = Math.max(20, t.cloudBaseY - t.groundY);
        double[] mid = new double[2], top = new double[2];
        // Takes the funnel's sideways offset from its ground point at half the height (mid) and at
        // the top (top). Each is stored as two values.
        TornadoShape.offset(t, w.time(), 0.5, mid);
        TornadoShape.offset(t, w.time(), 1.0, top);
        // A straight funnel would be offset at the middle by half its top offset. The distance
        // from that point gives the bow. For example, top (10, 0) and mid (8, 0) give 3 blocks.
        double bow = Math.hypot(mid[0] - top[0] * 0.5, mid[1] - top[1] * 0.5);
        // Lean from upright is the angle whose tangent is the top offset over the height. For
        // example, 20 blocks over 200 gives about 5.71 degrees.
        double lean = Math.toDegrees(Math.atan2(Math.hypot(top[0], top[1]), height));
        // Age and lifetime are divided by 20 and speed is multiplied by 20, turning ticks into
        // seconds.
        DDAutotest.log("ROPE {}: phase {} | age {} s of {} | funnel down {}% | width {} (grown-up {}) | roped out {} | broken up {} | top {} blocks from the ground point = {} deg off upright | middle {} blocks off the straight line | ground speed {} blocks/s",
                when, t.phase, f(t.age / 20.0), f(t.lifetime / 20.0), Math.round(t.condensation * 100),
                f(t.coreRadius), f(t.targetRadius), f(t.rope), f(t.breakup), f(Math.hypot(top[0], top[1])), f(lean),
                f(bow), f(Math.hypot(t.vx, t.vz) * 20));
    }

    private static void frames(String what) {
        // Reads the average and the 99th percentile, then restarts the count. Each reading covers
        // only the frames since the last restart.
        double[] ft = VolumetricRenderer.INSTANCE.frameStats();
        VolumetricRenderer.INSTANCE.resetFrameStats();
        DDAutotest.log("ROPE detail {}: frame time avg {} ms, 99th percentile {} ms ({} fps counted by the game)",
                what, f(ft[0]), f(ft[1]), DDAutotest.mc().getFps());
    }

    private static void descentScene() {
        // The descent trials stay near this x, looking up at 14 degrees.
        int x = 60000;
        DDAutotest.step("descent: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 -14", x));
        });
        DDAutotest.step("descent: summon", 60, () -> {
            DDAutotest.formInstant = false; // lets the funnel form at its own pace
            DDAutotest.cmd("disasters spawn tornado 3 cone 230");
        });
        // Each entry is the wait before that shot. The first, 200 ticks, is 10 s after the summon,
        // and each 60 adds 3 s: 13, 16 and so on to 31. The last, 120, adds 6 s to reach 37.
        int[] at = {200, 60, 60, 60, 60, 60, 60, 60, 120};
        String[] names = {"10s", "13s", "16s", "19s", "22s", "25s", "28s", "31s", "37s"};
        for (int i = 0; i < at.length; i++) {
            final String n = names[i];
            DDAutotest.step("descent: " + n, at[i], () -> {
                ropeState("descent " + n);
                DDAutotest.shot("rope_descent_" + n);
            });
        }
        DDAutotest.step("descent: end", 20, () -> {
            // Turns instant forming back on for the scenes that follow.
            DDAutotest.formInstant = true;
            DDAutotest.cmd("disasters clear");
        });
    }

    // ================================================================== detail: the slider, the frame time
    private static void detailScene() {
        // The detail trials stay near this x, looking up at 13 degrees.
        int x = 64000;
        DDAutotest.step("detail: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -44 0 0 -13", x));
        });
        DDAutotest.step("detail: summon", 60, () -> DDAutotest.cmd("disasters spawn tornado 3 cone 250"));
        // Gives the funnel 200 ticks to grow before its state is logged and the levels are
        // compared.
        DDAutotest.step("detail: wait", 200, () -> ropeState("detail tornado"));
        // Each detail level is shot at midday and again at the later time, paired by index with
        // timeNames.
        String[] times = {"6000", "10400"};
        String[] timeNames = {"noon", "low_sun"};
        for (int ti = 0; ti < times.length; ti++) {
            final String time = times[ti];
            final String tn = timeNames[ti];
            DDAutotest.step("detail: " + tn, 10, () -> DDAutotest.cmd("time set " + time));
            for (StormDetail detail : StormDetail.values()) {
                // Sets the detail level and restarts the frame statistics before the shot.
                DDAutotest.step("detail: " + tn + " " + detail, 30, () -> {
                    DDConfig.CLIENT.stormDetail.set(detail);
                    VolumetricRenderer.INSTANCE.resetFrameStats();
                });
                // The 100 ticks waited here are the frames counted for this level, since the count
                // was restarted when the level was set.
                DDAutotest.step("detail: " + tn + " " + detail + " shot", 100, () -> {
                    frames(detail.name() + " " + tn);
                    DDAutotest.shot("detail_" + tn + "_" + detail.name().toLowerCase(Locale.ROOT));
                });
            }
        }
        DDAutotest.step("detail: end", 20, () -> {
            // Sets the detail back to high after the last level.
            DDConfig.CLIENT.stormDetail.set(StormDetail.HIGH);
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("disasters clear");
        });
    }

    // ================================================================== rope: the funnels that thin out
    private static void ropeScene() {
        // The rope trials stay near this x, and the second funnel is moved 3000 blocks further
        // along.
        int x = 68000;
        DDAutotest.step("rope: clear", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 -16", x));
            // The ultra detail level is kept for the whole rope scene and put back to high at its
            // end.
            DDConfig.CLIENT.stormDetail.set(StormDetail.ULTRA);
        });
        DDAutotest.step("rope: thin summon", 40, () -> DDAutotest.cmd("disasters spawn tornado 2 rope 190"));
        // Three shots of the thin funnel, 80 ticks (4 s) apart.
        for (String n : new String[]{"a", "b", "c"}) {
            DDAutotest.step("rope: thin " + n, 80, () -> {
                ropeState("thin funnel " + n);
                DDAutotest.shot("rope_thin_" + n);
            });
        }

        DDAutotest.step("rope: old", 10, () -> {
            DDAutotest.cmd("disasters clear");
            // Clears the thin funnel and moves 3000 blocks along x for the second one.
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -40 0 0 -16", x + 3000));
        });
        DDAutotest.step("rope: old summon", 40, () -> DDAutotest.cmd("disasters spawn tornado 3 cone 240"));
        // After a shot of the grown funnel, every tornado is aged to near the end of its lifetime so it ropes out.
        DDAutotest.step("rope: old age", 100, () -> {
            ropeState("grown, before");
            DDAutotest.shot("rope_out_0_grown");
            DDAutotest.server(p -> {
                // Leaves every tornado 2800 - 2241 = 559 ticks, about 28 s, before its lifetime
                // ends, so the roping out falls within the shots below.
                for (TornadoState t : WeatherManager.get(p.level()).tornadoes()) {
                    t.lifetime = 2800;
                    t.age = 2241;
                }
            });
        });
        // Six waits of 80 ticks (4 s) then five of 60 (3 s). This puts the shots at 4, 8 … 24 s
        // and then 27 … 39 s after the ageing step, as the names say.
        int[] at2 = {80, 80, 80, 80, 80, 80, 60, 60, 60, 60, 60};
        String[] names2 = {"04s", "08s", "12s", "16s", "20s", "24s", "27s", "30s", "33s", "36s", "39s"};
        for (int i = 0; i < at2.length; i++) {
            final String n = names2[i];
            DDAutotest.step("rope: out " + n, at2[i], () -> {
                ropeState("roping out " + n);
                DDAutotest.shot("rope_out_" + n);
            });
        }
        DDAutotest.step("rope: end", 40, () -> {
            ropeState("after");
            // Logs the state once more after the last shot, then puts the detail back to high and
            // clears the storm.
            DDConfig.CLIENT.stormDetail.set(StormDetail.HIGH);
            DDAutotest.cmd("disasters clear");
        });
    }
}

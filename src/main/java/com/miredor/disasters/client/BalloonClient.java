/*
 * Runs the client side of every live hot air balloon each tick and draws the rider's instrument
 * panel. tick walks HotAirBalloonEntity.live() and measures each balloon's squared distance to the
 * camera. It passes each one to burner, which keeps one looping sound per balloon in BURNERS with
 * a quiet-tick count in QUIET, and within 120 blocks also to effects for particles. Loops of
 * removed balloons, or of balloons in another level, are stopped. steer and shakeAngles read the
 * balloon the local player rides to give a steering direction and camera shake, and render draws
 * the panel rows and then the warnings banner.
 */
package com.miredor.disasters.client;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.entity.HotAirBalloonEntity;
import com.miredor.disasters.registry.DDSounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the balloon: steering input, the burner's looping flame sound and
 * flame/fire/cloth particles, and the personal instrument panel (height, climb rate, wind, fuel,
 * balloon health, tornado/storm warnings).
 */
public final class BalloonClient
{
    /**
     * Keyed by object identity, so each entity has its own loop whatever its equals does. An entry
     * exists only while that balloon's burner loop is playing.
     */
    private static final Map<HotAirBalloonEntity, WeatherSounds.Loop> BURNERS = new IdentityHashMap<>();
    /**
     * Counts consecutive quiet ticks per balloon. The entry is removed as soon as the burner fires
     * or flames again, or when its loop stops.
     */
    private static final Map<HotAirBalloonEntity, Integer> QUIET = new IdentityHashMap<>();

    private BalloonClient()
    {
    }

    // ---- client-side emission ----

    public static void tick(ClientLevel level, Vec3 cam)
    {
        Minecraft mc = Minecraft.getInstance();
        // Removed or other-level balloons are collected here and handled after the loop, not
        // removed while live() is being iterated.
        List<HotAirBalloonEntity> gone = new ArrayList<>();

        for (HotAirBalloonEntity b : HotAirBalloonEntity.live())
        {
            if (b.isRemoved() || b.level() != level)
            {
                gone.add(b);
                continue;
            }

            double dx = b.getX() - cam.x, dy = b.getY() - cam.y, dz = b.getZ() - cam.z;
            // Kept squared so it can be compared with squared thresholds (90² for sound, 120² for
            // particles) without a square root.
            double d2 = dx * dx + dy * dy + dz * dz;

            burner(mc, b, d2);

            // Particles are limited to 120 blocks, while burner runs at any distance so a loop
            // already playing keeps following its balloon.
            if (d2 < 120.0 * 120.0)
                effects(level, b);
        }

        // stop loops whose balloon is gone
        for (HotAirBalloonEntity b : new ArrayList<>(BURNERS.keySet()))
        {
            // A loop survives only if its balloon is still in live() and not removed. The key set
            // is copied because entries are removed inside this loop.
            if (HotAirBalloonEntity.live().contains(b) && !b.isRemoved()) continue;
            WeatherSounds.Loop l = BURNERS.remove(b);
            l.stopNow();
            QUIET.remove(b);
        }

        for (HotAirBalloonEntity b : gone)
        {
            // A gone balloon may never have started a loop, hence the null check.
            WeatherSounds.Loop l = BURNERS.remove(b);
            if (l != null) l.stopNow();
            QUIET.remove(b);
        }
    }

    private static void burner(Minecraft mc, HotAirBalloonEntity b, double d2)
    {
        // A loop starts only while F_BURNER is set and within 90 blocks; after that it follows the
        // balloon at any distance until it goes quiet.
        WeatherSounds.Loop loop = BURNERS.get(b);
        boolean firing = b.flag(HotAirBalloonEntity.F_BURNER);

        if (loop == null)
        {
            if (firing && d2 < 90.0 * 90.0)
            {
                loop = new WeatherSounds.Loop(DDSounds.BURNER_LOOP.get(), SoundSource.NEUTRAL);
                loop.range = 70;
                loop.tx = b.getX();
                // The emitter sits 2.8 blocks above the balloon's origin, the same offset used
                // when the position is updated each tick below.
                loop.ty = b.getY() + 2.8;
                loop.tz = b.getZ();
                loop.place();
                BURNERS.put(b, loop);
                mc.getSoundManager().play(loop);
            }
            return;
        }

        loop.tx = b.getX();
        loop.ty = b.getY() + 2.8;
        loop.tz = b.getZ();
        // Volume and pitch follow the flame: flame 1.0 gives volume 1.3 and pitch 1.06; flame 0
        // gives volume 0 and pitch 0.92.
        loop.targetVolume = 1.3f * b.flame;
        loop.targetPitch = 0.92f + b.flame * 0.14f;

        // A tick counts as quiet only when the flame is below 0.02 and the burner flag is off. On
        // the 13th consecutive quiet tick (q > 12) the loop is stopped and dropped, so the next
        // firing within 90 blocks starts a fresh one. Any other tick resets the count.
        if (b.flame < 0.02f && !firing)
        {
            int q = QUIET.merge(b, 1, Integer::sum);
            if (q > 12)
            {
                BURNERS.remove(b);
                QUIET.remove(b);
                loop.stopNow();
            }
        }
        else QUIET.remove(b);
    }

    private static void effects(ClientLevel level, HotAirBalloonEntity b)
    {
        RandomSource r = level.getRandom();
        double x = b.getX(), y = b.getY(), z = b.getZ();

        // Burner flame particles appear only above 0.4 flame, on about half the calls. They carry
        // the balloon's own velocity so they move with it.
        if (b.flame > 0.4f)
        {
            Vec3 vel = b.getDeltaMovement();
            if (r.nextBoolean())
                level.addParticle(ParticleTypes.SMALL_FLAME,
                        x + (r.nextDouble() - 0.5) * 0.3, y + 3.0, z + (r.nextDouble() - 0.5) * 0.3,
                        vel.x + (r.nextDouble() - 0.5) * 0.02, vel.y + 0.05 + r.nextDouble() * 0.03,
                        vel.z + (r.nextDouble() - 0.5) * 0.02);
        }

        // F_FIRE is what the panel warns about as fire.
        if (b.flag(HotAirBalloonEntity.F_FIRE))
        {
            // Each call spawns three fire particles at a random angle, at 45–100 % of this height.
            // The radius follows sin(fraction·π)·2.52: at half height it is 2.52, and at the top
            // it is 0. One particle in three is a flame and the rest are large smoke; lava appears
            // on one call in four.
            double h = 12.9;
            for (int i = 0; i < 3; i++)
            {
                double a = r.nextDouble() * Math.PI * 2;
                double hh = h * (0.45 + r.nextDouble() * 0.55);
                double rad = 2.8 * Math.sin(Math.min(1.0, hh / h) * Math.PI) * 0.9;
                double px = x + Math.cos(a) * rad, pz = z + Math.sin(a) * rad;
                level.addParticle(r.nextInt(3) == 0 ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE,
                        px, y + hh, pz, 0, 0.05, 0);
            }
            if (r.nextInt(4) == 0)
                level.addParticle(ParticleTypes.LAVA,
                        x + (r.nextDouble() - 0.5) * 2, y + 4.5 + r.nextDouble() * 3, z + (r.nextDouble() - 0.5) * 2,
                        0, 0, 0);
        }

        // On about half the calls a torn envelope sheds one white or red wool fragment, which
        // drifts sideways and falls at -0.05 per tick.
        if (b.isTorn() && r.nextInt(2) == 0)
        {
            double h = 5.4;
            level.addParticle(new ItemParticleOption(ParticleTypes.ITEM,
                            r.nextBoolean() ? Items.WOOL.white() : Items.WOOL.red()),
                    x + (r.nextDouble() - 0.5) * 2.5, y + h + r.nextDouble() * 3, z + (r.nextDouble() - 0.5) * 2.5,
                    (r.nextDouble() - 0.5) * 0.2, -0.05, (r.nextDouble() - 0.5) * 0.2);
        }
    }

    // ---- steering: WASD -> world-space horizontal direction ----

    /** World-space horizontal unit vector {x, z}, or null when there is no input. */
    public static double[] steer()
    {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // No steering while not riding a balloon or while any screen is open, so keys typed into a
        // GUI do not move it.
        if (p == null || !(p.getVehicle() instanceof HotAirBalloonEntity) || mc.gui.screen() != null)
            return null;

        Input in = p.input.keyPresses;
        // fwd and left are each -1, 0 or 1, and opposite keys cancel to 0.
        double fwd = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
        double left = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
        if (fwd == 0 && left == 0) return null;

        double yaw = p.getYRot() * Mth.DEG_TO_RAD;
        // Forward is (-sin yaw, cos yaw) and left is (cos yaw, sin yaw), which are perpendicular
        // unit vectors. At yaw 0, W+A gives (1, 1) of length √2, normalised to about (0.707,
        // 0.707). l is never zero here, because at least one input is nonzero.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double x = fx * fwd + lx * left;
        double z = fz * fwd + lz * left;
        double l = Math.sqrt(x * x + z * z);
        return new double[]{x / l, z / l};
    }

    /**
     * Camera shake angles from the ridden balloon's turbulence plus its sideways sway,
     * or null when the player is not riding or turbulence is low.
     */
    public static float[] shakeAngles(float partialTick)
    {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !(p.getVehicle() instanceof HotAirBalloonEntity b) || b.turbulence < 0.12) return null;
        // Adding the partial tick makes the shake smooth between ticks.
        float t = b.tickCount + partialTick;
        float k = (float) b.turbulence;
        // Three sines at different rates and phases keep the axes out of step, and amplitude
        // scales with turbulence. At turbulence 0.5 the peaks are 0.175, 0.15 and 0.45, with the
        // third axis adding swayZ·6.
        return new float[]{
                k * 0.35f * Mth.sin(t * 0.9f),
                k * 0.3f * Mth.sin(t * 1.3f + 1.0f),
                k * 0.9f * Mth.sin(t * 0.43f + 2.0f) + b.swayZ * 6f
        };
    }

    // ---- personal instrument panel ----

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta)
    {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Nothing is drawn while the HUD is hidden.
        if (p == null || !(p.getVehicle() instanceof HotAirBalloonEntity b) || mc.gui.hud.isHidden()) return;

        Font font = mc.font;
        final int w = 132, x = 8;
        int rows = 7;
        // The panel sits above the bottom edge with 7 rows of 12 px. With guiHeight 240, y = 240 −
        // 24 − 84 − 8 = 124.
        int y = g.guiHeight() - 24 - rows * 12 - 8;

        g.fill(x - 4, y - 4, x + w + 4, y + rows * 12 + 2, 0x90101418);
        g.outline(x - 4, y - 4, w + 8, rows * 12 + 6, 0x60c8d0d8);

        double agl = Math.max(0, b.heightAboveGround());
        int row = 0;

        label(g, font, x, y + row * 12, "height", String.format(Locale.ROOT, "%.0f m  (Y %.0f)", agl, b.getY()), 0xffffffff);
        row++;

        float climb = b.climbRate;
        // Red when sinking faster than 2.6, green when climbing faster than 0.25, otherwise
        // neutral.
        int climbColor = climb < -2.6f ? 0xffff5a50 : climb > 0.25f ? 0xff8cf08c : 0xffe6e6e6;
        label(g, font, x, y + row * 12, "climb", String.format(Locale.ROOT, "%+.1f m/s", climb), climbColor);
        row++;

        double ws = b.windSpeed();
        int windColor = ws > 30 ? 0xffff5a50 : ws > 18 ? 0xffffb347 : 0xffe6e6e6;
        label(g, font, x, y + row * 12, "wind", String.format(Locale.ROOT, "%.0f m/s", ws), windColor);
        // The rotation is the wind heading minus the player's yaw, so the arrow points relative to
        // where the player faces. It is grey when wind is at or below 0.5.
        windArrow(g, x + w - 8, y + row * 12 + 4, (float) (Math.toDegrees(b.windHeading()) - p.getYRot()),
                ws > 0.5 ? windColor : 0xff808890);
        row++;

        if (b.needsFuel())
        {
            float fuel = b.fuel();
            int fc = fuel <= 0 ? 0xffff5a50 : fuel < 60 ? 0xffffb347 : 0xffe6e6e6;
            label(g, font, x, y + row * 12, "fuel", fuel <= 0
                    ? Component.translatable("hud.dynamic_disasters.balloon.empty").getString()
                    : String.format(Locale.ROOT, "%.0f s", fuel), fc);
            // The bar is full at 900 s of fuel: 450 s fills 29 of 58 px, and anything above 900 is
            // clamped to full.
            bar(g, x + 70, y + row * 12 + 2, 58, fuel / 900.0f, fc);
        }
        else label(g, font, x, y + row * 12, "fuel",
                Component.translatable("hud.dynamic_disasters.balloon.no_fuel_needed").getString(), 0xffa0a8b0);
        row++;

        // Heat fraction shown as a temperature, with a tick mark at the 55 % warning threshold.
        float heat = b.heatSmoothed(1.0f);
        int tc = heat > 0.9f ? 0xffff5a50 : heat > 0.55 ? 0xffffb347 : 0xff9cc8ff;
        label(g, font, x, y + row * 12, "temp",
                String.format(Locale.ROOT, "%.0f °C", 20 + heat * 100), tc);
        bar(g, x + 70, y + row * 12 + 2, 58, heat, tc);
        // 58 × 0.55 = 31.9 rounds to 32, so the mark sits 32 px into the bar.
        int mark = x + 70 + Math.round(58 * 0.55f);
        g.fill(mark, y + row * 12, mark + 1, y + row * 12 + 9, 0xffffffff);
        row++;

        float health = b.health() / 100f;
        int hc = health < 0.35f ? 0xffff5a50 : health < 0.7f ? 0xffffb347 : 0xff8cf08c;
        label(g, font, x, y + row * 12, "cloth",
                String.format(Locale.ROOT, "%.0f %%", health * 100), hc);
        bar(g, x + 70, y + row * 12 + 2, 58, health, hc);
        row++;

        // When both flags are set, firing is shown rather than venting.
        label(g, font, x, y + row * 12, "burner",
                Component.translatable(b.flag(HotAirBalloonEntity.F_BURNER)
                        ? "hud.dynamic_disasters.balloon.firing"
                        : b.flag(HotAirBalloonEntity.F_VENT) ? "hud.dynamic_disasters.balloon.venting"
                        : "hud.dynamic_disasters.balloon.off").getString(),
                b.flag(HotAirBalloonEntity.F_BURNER) ? 0xffffb347 : 0xffa0a8b0);

        warnings(g, font, b);
    }

    private static void label(GuiGraphicsExtractor g, Font font, int x, int y, String key, String value, int color)
    {
        g.text(font, Component.translatable("hud.dynamic_disasters.balloon." + key), x, y, 0xff9aa4ae);
        // Values start 42 px right of the label. key is appended to the translation prefix.
        g.text(font, value, x + 42, y, color);
    }

    private static void bar(GuiGraphicsExtractor g, int x, int y, int w, float f, int color)
    {
        g.fill(x, y, x + w, y + 6, 0xff202830);
        // The fraction is clamped to 0..1 and the dark track is drawn first; f 0.5 over 58 px
        // fills 29. A zero-width fill is skipped.
        int n = Math.round(w * Mth.clamp(f, 0, 1));
        if (n > 0) g.fill(x, y, x + n, y + 6, color);
    }

    private static void windArrow(GuiGraphicsExtractor g, int cx, int cy, float relativeDegrees, int color)
    {
        // Push and pop confine the translate and rotate to this arrow. It is drawn pointing toward
        // negative y: a shaft from −2 to 6 and five head rows widening by one pixel each.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(relativeDegrees * Mth.DEG_TO_RAD);
        g.fill(-1, -2, 1, 6, color);
        for (int k = 0; k < 5; k++) g.fill(-k, -7 + k, k + 1, -6 + k, color);
        g.pose().popMatrix();
    }

    private static void warnings(GuiGraphicsExtractor g, Font font, HotAirBalloonEntity b)
    {
        List<Component> lines = new ArrayList<>();
        // Severity: 0 none, 1 caution (amber), 2 danger (red, may pulse).
        int level = 0;

        // A torn envelope shows only its own warning and hides all others.
        if (b.isTorn())
        {
            lines.add(Component.translatable("hud.dynamic_disasters.balloon.warn_torn"));
            level = 2;
        }
        else
        {
            if (b.flag(HotAirBalloonEntity.F_FIRE))
            {
                lines.add(Component.translatable("hud.dynamic_disasters.balloon.warn_fire"));
                level = 2;
            }
            // A tornado within 1200 takes precedence over a storm within 700; negative distances
            // are skipped. Tornado wind above 6 is shown as pulling and raises the level to 2.
            if (b.tornadoDistance >= 0 && b.tornadoDistance < 1200)
            {
                boolean pulling = b.tornadoWind > 6;
                lines.add(Component.translatable(pulling ? "hud.dynamic_disasters.balloon.warn_tornado_pull"
                                : "hud.dynamic_disasters.balloon.warn_tornado", Math.round(b.tornadoDistance)));
                level = Math.max(level, pulling ? 2 : 1);
            }
            else if (b.stormDistance >= 0 && b.stormDistance < 700)
            {
                lines.add(Component.translatable("hud.dynamic_disasters.balloon.warn_storm", Math.round(b.stormDistance)));
                level = Math.max(level, 1);
            }
            if (b.needsFuel() && b.fuel() <= 0 && b.heightAboveGround() > 3)
            {
                lines.add(Component.translatable("hud.dynamic_disasters.balloon.warn_no_fuel"));
                level = Math.max(level, 1);
            }
            if (b.climbRate < -4.5f && b.heightAboveGround() < 40)
            {
                lines.add(Component.translatable("hud.dynamic_disasters.balloon.warn_sink"));
                level = Math.max(level, 1);
            }
        }

        // Warnings are built first and then dropped when there are none or the HUD option is off.
        if (lines.isEmpty() || !DDConfig.CLIENT.showWarningsHud.get()) return;

        int w = 0;
        for (Component c : lines) w = Math.max(w, font.width(c));
        w += 20;
        // The banner is the widest line plus 20 px, centred horizontally at y 34.
        int x = (g.guiWidth() - w) / 2;
        int y = 34;
        int h = lines.size() * 11 + 8;
        long t = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        // Danger banners alternate background every 8 game ticks unless reduceFlashes is on.
        boolean pulse = level >= 2 && !DDConfig.CLIENT.reduceFlashes.get() && (t / 8) % 2 == 0;
        int col = level >= 2 ? 0xffff4a40 : 0xffffb347;
        g.fill(x, y, x + w, y + h, pulse ? 0xe0501010 : 0xd0181010);
        g.fill(x, y, x + 3, y + h, col);
        // The outline reuses the accent RGB at alpha 0xa0.
        g.outline(x, y, w, h, 0xa0000000 | (col & 0xffffff));
        int ly = y + 5;
        for (Component c : lines)
        {
            g.text(font, c, x + 10, ly, col);
            ly += 11;
        }
    }
}

package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.FoliageSway;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.TornadoShape;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import java.util.Locale;

/**
 * The foliage-sway wind strength must never be NaN.
 *
 * Logs a zero-width smoothstep, then the sway wind strength while the player
 * stands above the cloud base of a tornado and again back on the ground, next
 * to the funnel top offset and the wind at the cloud base of each tornado.
 */
final class DDAutotest7LeafNaN {
    private static final int X = 450000;

    private DDAutotest7LeafNaN() {}

    static void build() {
        if (!DDAutotest.want("leafnan")) return;

        DDAutotest.step("leafnan: setup", 5, () -> {
            DDAutotest.cmd("disasters clear");
            DDAutotest.cmd("kill @e[type=!player]");
            DDAutotest.cmd("time set 6000");
            DDAutotest.cmd("gamemode creative @s");
            DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d -55 0 180 0", X));
            // Both edges are 1, a span of zero; the two results are logged so the value at and
            // below that point can be checked for NaN.
            DDAutotest.log("LEAFNAN smoothstep with no width: smoothstep(1, 1, 1) = {}, smoothstep(1, 1, 0) = {}",
                    Noise.smoothstep(1.0, 1.0, 1.0), Noise.smoothstep(1.0, 1.0, 0.0));
        });

        DDAutotest.step("leafnan: trees", 60, () -> {
            // A few oak trees, so the shot has foliage under the sway to show.
            for (int i = 0; i < 6; i++)
                DDAutotest.cmd(String.format(Locale.ROOT, "place feature minecraft:oak %d -60 %d",
                        X - 10 + i * 4, -12 - i % 2 * 5));
        });

        DDAutotest.step("leafnan: summon", 60, () -> {
            // The flag is off only around this one spawn and set back to true right after, so the
            // other steps keep it on.
            DDAutotest.formInstant = false;
            DDAutotest.cmd("disasters spawn tornado 3 cone 300");
            DDAutotest.formInstant = true;
        });

        // Above the cloud base, where the sway wind is read next.
        DDAutotest.step("leafnan: fly up", 20,
                () -> DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d 200 0 180 40", X)));

        // Six readings two seconds apart, at 2, 4 through 12 s; each step waits 40 ticks, two
        // seconds at 20 ticks a second.
        for (int s = 1; s <= 6; s++) {
            final int sec = s * 2;
            DDAutotest.step("leafnan: " + sec + "s", 40, () -> {
                StringBuilder sb = new StringBuilder();
                for (TornadoState t : ClientWeather.INSTANCE.tornadoes()) {
                    double[] o = new double[2];
                    // offset writes its two values into o, logged below as the funnel top offset.
                    TornadoShape.offset(t, ClientWeather.INSTANCE.time(), 1.0, o);
                    // A spot 20 blocks to the side of the tornado, 5 above its cloud base.
                    Fields.Wind w = Fields.wind(ClientWeather.INSTANCE, t.x + 20, t.cloudBaseY + 5, t.z,
                            t.groundY, new Fields.Wind());
                    sb.append(String.format(Locale.ROOT,
                            " tornado #%d phase %d condensation %.2f: funnel top offset %.1f/%.1f, wind at the cloud base %.1f/%.1f;",
                            t.id, t.phase, t.condensation, o[0], o[1], w.u, w.v));
                }
                // String.format prints a NaN as the word NaN, so a bad value shows up in the log
                // as text.
                DDAutotest.log("LEAFNAN {} s above the cloud base: foliage sway wind {} (must be a number){}",
                        sec, String.format(Locale.ROOT, "%.3f", FoliageSway.strength()), sb);
            });
        }

        DDAutotest.step("leafnan: back down", 5,
                () -> DDAutotest.lookAt(X - 2, -52, 4, X, -56, -14));

        // Back on the ground, looking at the trees.
        DDAutotest.step("leafnan: trees shot", 40, () -> {
            DDAutotest.log("LEAFNAN back at the ground: foliage sway wind {}",
                    String.format(Locale.ROOT, "%.3f", FoliageSway.strength()));
            DDAutotest.shot("leafnan_trees");
        });

        // Clears the tornado so the next test starts without it.
        DDAutotest.step("leafnan: end", 5, () -> DDAutotest.cmd("disasters clear"));
    }
}

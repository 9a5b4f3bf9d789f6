package com.miredor.disasters.client.dev;

import com.miredor.disasters.client.ClientWeather;
import com.miredor.disasters.client.DebrisVisuals;
import com.miredor.disasters.client.RainVisuals;
import com.miredor.disasters.client.render.VolumetricRenderer;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side part of the {@code ddautotest} visual scenes: builds the rain and
 * hurricane-wind test scenes and logs frame cost, weather state and screenshots.
 */
final class DDAutotest5WeatherFx {
	private DDAutotest5WeatherFx() {}

	static void build() {
		// The two scenes are independent. If both are wanted, the rain steps come first.
		if (DDAutotest.want("rainfx")) rainScene();
		if (DDAutotest.want("galefx")) galeScene();
	}

	private static String f(double v) {
		// ROOT locale keeps the decimal separator a '.' whatever the machine locale, so log lines
		// stay comparable.
		return String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	// --- rain scene constants ----------------------------------------------------------
	private static final int RX = 60000, GY = -60;

	private static void frames(String what) {
		// The stats are read and then reset, so each report covers only the frames since the
		// previous call. ft[0] is logged as the average and ft[1] as the 99th percentile.
		double[] ft = VolumetricRenderer.INSTANCE.frameStats();
		VolumetricRenderer.INSTANCE.resetFrameStats();
		DDAutotest.log("WEATHERFX frames {}: frame time avg {} ms, 99th percentile {} ms "
			+ "({} fps) | rain: {}", what,
			f(ft[0]), f(ft[1]), DDAutotest.mc().getFps(), RainVisuals.costReport());
	}

	private static void rainState(String what) {
		ClientWeather w = ClientWeather.INSTANCE;
		Vec3 cam = DDAutotest.mc().gameRenderer.mainCamera().position();
		Fields.Wind wind = Fields.wind(w, cam.x, cam.y, cam.z, cam.y - 1.6, new Fields.Wind());
		DDAutotest.log("WEATHERFX rain {}: falling {} | strength {} | wind {} m/s | lean {} | rain level {}",
			what, RainVisuals.type(), f(w.localPrecip), f(wind.horizontal()),
			f(RainVisuals.lean()), f(DDAutotest.mc().level.getRainLevel(1f)));
	}

	/** Builds the rain scene and shoots frames for every precipitation type, then rain and
	 *  heavy rain in a downburst wind, looking level, straight up and straight down. */
	private static void rainScene() {
		DDAutotest.step("rainfx: clear", 5, () -> {
			DDAutotest.cmd("disasters clear");
			// Night vision is removed for the shots and given back in the end step.
			DDAutotest.cmd("effect clear @s night_vision");
			DDAutotest.cmd("time set 6000");
			DDAutotest.cmd("kill @e[type=!player]");
			// Yaw 0 with pitch -4 looks slightly above the horizon. The up and down views below
			// use pitch -88 and 89.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"tp @s %d %d 0 0 -4", RX, GY));
		});
		// Ground props in front of the player: strips of stone, planks and water, two oaks
		// and a small hollow dark-oak hut.
		DDAutotest.step("rainfx: props", 40, () -> {
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 2 %d %d 6 minecraft:stone", RX - 6, GY - 1, RX - 2, GY - 1));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 2 %d %d 6 minecraft:oak_planks", RX - 1, GY - 1, RX + 2, GY - 1));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 2 %d %d 6 minecraft:water", RX + 3, GY - 1, RX + 7, GY - 1));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"place feature minecraft:oak %d %d 10", RX - 4, GY));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"place feature minecraft:oak %d %d 12", RX + 5, GY));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 18 %d %d 22 minecraft:dark_oak_planks hollow",
				RX - 2, GY, RX + 2, GY + 4));
		});
		// The liquid precipitation types in still air.
		String[] types = {"drizzle", "lightrain", "rain", "heavyrain", "showers", "supercell"};
		for (String type : types) rainType(type, false);
		// The frozen types need a snowy biome around the player.
		DDAutotest.step("rainfx: cold", 20, () -> {
			// Storms are cleared before the biome changes, so no liquid-type storm is still
			// running when the frozen types spawn.
			DDAutotest.cmd("disasters clear");
			// The biome box spans x ±19 around RX, y -64 to -48 and z -19 to 29. It covers the
			// player at GY and the props.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fillbiome %d -64 -19 %d -48 29 minecraft:snowy_plains",
				RX - 19, RX + 19));
		});
		for (String type : new String[] {"freezingrain", "sleet", "wintrymix"})
			rainType(type, false);
		// Back to plains for rain in wind.
		DDAutotest.step("rainfx: warm", 20, () -> {
			DDAutotest.cmd("disasters clear");
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fillbiome %d -64 -19 %d -48 29 minecraft:plains",
				RX - 19, RX + 19));
		});
		// Only rain and heavy rain are repeated with the downburst wind. The last of these is
		// heavy rain, which the up and down shots below still show.
		rainType("rain", true);
		rainType("heavyrain", true);
		// Heavy rain in wind looking straight up, then straight down from 6 blocks up.
		DDAutotest.step("rainfx: up", 10, () -> DDAutotest.cmd(String.format(java.util.Locale.ROOT,
			"tp @s %d %d 0 0 -88", RX, GY)));
		DDAutotest.step("rainfx: up shot", 40, () -> {
			frames("heavy rain in wind, looking straight up");
			DDAutotest.shot("rainfx_heavyrain_wind_up");
		});
		DDAutotest.step("rainfx: down", 10, () -> DDAutotest.cmd(String.format(java.util.Locale.ROOT,
			"tp @s %d %d 0 0 89", RX, GY + 6)));
		DDAutotest.step("rainfx: down shot", 40, () -> {
			frames("heavy rain in wind, looking straight down from 6 blocks up");
			DDAutotest.shot("rainfx_heavyrain_wind_down");
		});
		DDAutotest.step("rainfx: end", 20, () -> {
			DDAutotest.cmd("disasters clear");
			DDAutotest.cmd("effect give @s night_vision 99999 0 true");
		});
	}

	/** Spawns a storm of one precipitation type and shoots its eye-level and ground-looking
	 *  frames, plus a state and cost line. {@code gale} adds a downburst wind over the player. */
	private static void rainType(String type, boolean gale) {
		String tag = type + (gale ? "_wind" : "");
		DDAutotest.step("rainfx: " + tag + " spawn", 30, () -> {
			// Every type starts from a cleared world and the same position, so the shots of
			// different types share a camera.
			DDAutotest.cmd("disasters clear");
			DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d 0 0 -4", RX, GY));
			DDAutotest.cmd("disasters spawn storm " + type + " 0");
			if (gale) DDAutotest.server(p -> {
				WeatherManager m = WeatherManager.get(p.level());
				com.miredor.disasters.sim.model.SystemState s =
					com.miredor.disasters.sim.DisasterLogic.newDownburst(
						m, p.getX(), p.getZ(), 0, 0, m.random());
				// The downburst starts at age 1200 of a 4000 lifetime. Its centre is one length
				// (80 blocks) west of the player.
				s.length = 80; s.radius = 160; s.p1 = 16; s.lifetime = 4000; s.age = 1200;
				s.intensity = 1; s.x = p.getX() - s.length; s.z = p.getZ();
				m.addSystem(s);
			});
		});
		DDAutotest.step("rainfx: " + tag, 200, () -> {
			rainState(tag);
			frames(tag + ", eye level");
			DDAutotest.shot("rainfx_" + tag);
			// Then look down at the ground.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %d %d 0 0 55", RX, GY));
		});
		DDAutotest.step("rainfx: " + tag + " ground", 30, () -> {
			frames(tag + ", looking at the ground");
			DDAutotest.shot("rainfx_" + tag + "_ground");
		});
	}

	// --- hurricane wind damage scene -----------------------------------------------
	/** Origin of the hurricane scene. */
	private static final int GX = 64000, G = -60;

	/** Radius of maximum wind of the last placed hurricane. */
	private static double rmw = 100.0;

	/**
	 * Holds every tropical cyclone at full strength, standing still, with the player
	 * {@code frac} radii of maximum wind east of its centre: 1 = eyewall, 0.15 = eye,
	 * -1 = back of the eyewall, 2.6 = outer wind.
	 */
	private static void placeHurricane(double frac) {
		DDAutotest.server(p -> {
			for (SystemState s : WeatherManager.get(p.level()).systems()) {
				if (s.kind != SystemKind.TROPICAL_CYCLONE) continue;
				s.p3 = 75;
				s.intensity = 1;
				// The floor of 20 keeps the offset from collapsing when s.p1 is small: with s.p1 =
				// 10 and frac 2.6 the centre lands 52 blocks west of the player, while s.p1 = 100
				// puts it 260 blocks west. Every cyclone is placed the same way, so rmw holds the
				// value from the last one in the list.
				rmw = Math.max(20, s.p1);
				// The player ends up frac radii east of the centre. A negative frac puts the
				// centre east of the player, so the player is on the far side of the eye.
				s.x = p.getX() - frac * rmw;
				s.z = p.getZ();
				// Zero velocity stops the cyclone drifting off the set offset between the steps
				// that re-place it.
				s.vx = 0;
				s.vz = 0;
			}
		});
	}

	/** Logs the wind, debris and rain at the player, and the player's health. Logging only,
	 *  not an assertion. */
	private static void galeState(String when) {
		Vec3 cam = DDAutotest.mc().gameRenderer.mainCamera().position();
		Fields.Wind w = Fields.wind(ClientWeather.INSTANCE, cam.x, cam.y, cam.z, cam.y - 1.6, new Fields.Wind());
		DDAutotest.log("WEATHERFX gale {}: wind at the player {} m/s (source {}) | litter drawn {} of {} visual debris | "
				+ "blocks torn off {}, thrown {}, flying debris now {} | rain {} lean {}",
			when, f(w.horizontal()), w.source, DebrisVisuals.galeCount(), DebrisVisuals.count(),
			com.miredor.disasters.disaster.HurricaneDebris.stripped,
			com.miredor.disasters.disaster.HurricaneDebris.thrown, com.miredor.disasters.entity.DebrisEntity.LIVE.get(),
			RainVisuals.type(), f(RainVisuals.lean()));
		// Health is read on the server thread.
		DDAutotest.server(p -> DDAutotest.log("WEATHERFX gale {}: player health {}", when, f(p.getHealth())));
	}

	private static void galeScene() {
		final String shelter = GX + " " + G + " 0";
		final double eye = 1.0;   // 1 rmw = eye wall (maximum wind); 2.6 = outer field
		DDAutotest.step("galefx: clear", 5, () -> {
			DDAutotest.cmd("disasters clear");
			DDAutotest.cmd("effect clear @s night_vision");
			DDAutotest.cmd("time set 6000");
			DDAutotest.cmd("kill @e[type=!player]");
			DDAutotest.cmd("gamemode creative");
			// This target is the same position as shelter.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %s -90 -6", GX + " " + G + " 0"));
			// This clears a 61 by 13 by 61 air volume from the ground level up, in two halves that
			// each stay under the fill block limit, so the build starts from an empty area.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d -30 %d %d 0 minecraft:air", GX - 30, G, GX + 30, G + 12));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 1 %d %d 30 minecraft:air", GX - 30, G, GX + 30, G + 12));
		});
		// The scene: a small house with windows and a slab roof, a fence with torches, a sign,
		// trees, flowers, grass, and a sand and water patch.
		DDAutotest.step("galefx: build", 40, () -> {
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 4 %d %d 10 minecraft:oak_planks hollow", GX + 6, G, GX + 12, G + 3));
			// Glass pane windows in two walls.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT, "fill %d %d 6 %d %d 8 minecraft:glass_pane", GX + 6, G + 1, GX + 6, G + 2));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT, "fill %d %d 4 %d %d 4 minecraft:glass_pane", GX + 8, G + 1, GX + 10, G + 2));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 3 %d %d 11 minecraft:spruce_slab", GX + 5, G + 4, GX + 13, G + 4));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 3 %d %d 3 minecraft:spruce_stairs[facing=south]", GX + 5, G + 4, GX + 13, G + 4));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 11 %d %d 11 minecraft:spruce_stairs[facing=north]", GX + 5, G + 4, GX + 13, G + 4));
			// A fence line with a torch every 4 blocks, and a sign.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d -6 %d %d -6 minecraft:oak_fence", GX - 2, G, GX + 14, G));
			// The torches land at GX-2, +2, +6, +10 and +14, five in all, on top of the fence row.
			for (int fx2 = GX - 2; fx2 <= GX + 14; fx2 += 4)
				DDAutotest.cmd(String.format(java.util.Locale.ROOT,
					"setblock %d %d -6 minecraft:torch", fx2, G + 1));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"setblock %d %d -5 minecraft:oak_sign", GX + 4, G));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"place feature minecraft:oak %d %d 14", GX + 2, G));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"place feature minecraft:oak %d %d -14", GX + 8, G));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"place feature minecraft:birch %d %d 18", GX + 12, G));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"place feature minecraft:fancy_oak %d %d 2", GX - 12, G));
			// Flowers and grass for the wind to tear up.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d -16 %d %d -9 minecraft:poppy", GX - 4, G, GX + 4, G));
			// With replace air, the dandelions only fill empty cells and leave any blocks already
			// placed there.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d -16 %d %d -9 minecraft:dandelion replace minecraft:air", GX + 5, G, GX + 10, G));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 8 %d %d 14 minecraft:short_grass", GX - 10, G, GX - 4, G));
			// A sand patch and a pool in the ground.
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d -14 %d %d -6 minecraft:sand", GX + 16, G - 1, GX + 24, G - 1));
			DDAutotest.cmd(String.format(java.util.Locale.ROOT,
				"fill %d %d 0 %d %d 4 minecraft:water", GX + 16, G - 1, GX + 22, G - 1));
		});
		DDAutotest.step("galefx: summon", 40, () -> DDAutotest.cmd("disasters spawn hurricane 5 0"));
		// Outer wind, 2.6 radii of maximum wind from the centre.
		DDAutotest.step("galefx: outer", 40, () -> {
			placeHurricane(2.6);
			// These counters are static and add up across the whole run. Zeroing them here makes
			// the logged counts start at the outer-wind phase.
			com.miredor.disasters.disaster.HurricaneDebris.stripped = 0;
			com.miredor.disasters.disaster.HurricaneDebris.thrown = 0;
		});
		DDAutotest.step("galefx: outer shot", 200, () -> {
			// The placement is re-applied in this step and not only once. Intensity, offset and
			// zero velocity are set again before the state is logged.
			placeHurricane(2.6);
			DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %s -90 -6", shelter));
			galeState("outer wind (2.6 radii of maximum wind)");
			// restart the frame measurement once the wind has settled
			VolumetricRenderer.INSTANCE.resetFrameStats();
		});
		DDAutotest.step("galefx: outer pic", 60, () -> {
			frames("hurricane outer wind");
			DDAutotest.shot("galefx_outer");
		});
		// Under the eyewall for ten 60-tick steps, turning the camera between shots.
		DDAutotest.step("galefx: eyewall", 40, () -> {
			placeHurricane(eye);
			DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %s -90 -6", shelter));
		});
		for (int i = 0; i < 10; i++) {
			final int n = i;
			DDAutotest.step("galefx: eyewall " + n, 60, () -> {
				placeHurricane(eye);
				// Each shot step turns the camera for the next shot: the view set at 3 is shot at
				// 5, 5 at 7, and 7 at 8. Step 8 restores the east-facing view used at the start.
				// The turned view gets a full step to render before its shot.
				if (n == 3) {
					galeState("eyewall, looking east past the house");
					frames("hurricane eyewall");
					DDAutotest.shot("galefx_eyewall_house");
					DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %s 135 -10", shelter));
				} else if (n == 5) {
					galeState("eyewall, looking north-west at the trees");
					DDAutotest.shot("galefx_eyewall_trees");
					DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %s 0 -6", shelter));
				} else if (n == 7) {
					galeState("eyewall, looking south into the wind (the litter comes at the camera)");
					frames("hurricane eyewall into the wind");
					DDAutotest.shot("galefx_eyewall_upwind");
					DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %s 0 40", shelter));
				} else if (n == 8) {
					DDAutotest.shot("galefx_eyewall_ground");
					DDAutotest.cmd(String.format(java.util.Locale.ROOT, "tp @s %s -90 -6", shelter));
				}
			});
		}
		// Ten 60-tick steps are 600 ticks, which is half a minute at 20 ticks per second.
		DDAutotest.step("galefx: eyewall end", 20, () -> galeState("after half a minute under the eyewall"));
		// Into the eye, then to the back of the eyewall where the wind blows the other way.
		DDAutotest.step("galefx: eye", 20, () -> placeHurricane(0.15));
		DDAutotest.step("galefx: eye wait", 200, () -> {
			placeHurricane(0.15);
			galeState("in the eye");
			DDAutotest.shot("galefx_eye");
		});
		DDAutotest.step("galefx: back wall", 20, () -> placeHurricane(-eye));
		DDAutotest.step("galefx: back wall wait", 200, () -> {
			placeHurricane(-eye);
			galeState("back of the eyewall (wind the other way)");
			frames("hurricane back eyewall");
			DDAutotest.shot("galefx_back_eyewall");
		});
		DDAutotest.step("galefx: end", 20, () -> {
			galeState("end");
			DDAutotest.cmd("disasters clear");
			DDAutotest.cmd("effect give @s night_vision 99999 0 true");
			// remove leftover debris entities
			DDAutotest.cmd("kill @e[type=dynamic_disasters:debris]");
		});
	}

}

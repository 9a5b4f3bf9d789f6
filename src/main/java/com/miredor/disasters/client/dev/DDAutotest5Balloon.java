/*
 * Runs a scripted dev scene through queued DDAutotest steps. It places a balloon launcher at a
 * fixed column and launches a weather balloon. It then follows the climb, burst, parachute and
 * landing with camera moves, screenshots and server-side flight logs, and finally launches a
 * second balloon and damages it as the player. The static launchTime and lastLog are shared
 * between the step bodies and waitLogging, so a launch step must set launchTime before any wait
 * reads it. The camera follows the balloon found in the client level, while the logs read the
 * balloon and launcher from the server level.
 */
package com.miredor.disasters.client.dev;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Dev-only: the weather-balloon sounding scene.
 *
 * <p>The screenshots watch one ascent up to the 13-point readout, the burst,
 * the parachute, the landing, and a second balloon that is knocked down in
 * mid-flight by a plain punch.
 */
final class DDAutotest5Balloon
{
	private DDAutotest5Balloon() {}

	private static final int X = 90_000;
	private static final int Z = 0;
	/**
	 * The launcher sits at y -60 with its top face at -59, so logFlight reports height over the
	 * launcher as getY() + 59.
	 */
	private static final BlockPos LAUNCHER = new BlockPos(X, -60, Z);

	/**
	 * Game tick of the latest launch; the waits and the logged t= values count from it, e.g. 400
	 * ticks after launch logs t=20s.
	 */
	private static long launchTime;
	/**
	 * Tick of the last periodic flight log; waitLogging uses it to log at most once every 60
	 * ticks.
	 */
	private static long lastLog;

	static void build()
	{
		if (DDAutotest.want("balloon")) scene();
	}

	private static long now()
	{
		// Game time in ticks from the client level, or 0 while no level is loaded.
		return DDAutotest.mc().level == null ? 0 : DDAutotest.mc().level.getGameTime();
	}

	private static com.miredor.disasters.entity.WeatherBalloonEntity clientBalloon()
	{
		if (DDAutotest.mc().level == null) return null;
		// Searches a box reaching 600 blocks out from the launcher in x and z and from y -128 to
		// 700, so a drifting balloon stays in view.
		java.util.List<com.miredor.disasters.entity.WeatherBalloonEntity> list = DDAutotest
				.mc().level.getEntitiesOfClass(com.miredor.disasters.entity.WeatherBalloonEntity.class,
						new AABB(X - 600, -128, Z - 600, X + 600, 700, Z + 600));
		// Only the first match is used; with several balloons present, which one is taken depends
		// on the list order.
		return list.isEmpty() ? null : list.get(0);
	}

	private static com.miredor.disasters.block.entity.InstrumentBlockEntity launcher(ServerPlayer p)
	{
		// Yields null when the block at LAUNCHER has no block entity or one of another type.
		return p.level().getBlockEntity(LAUNCHER) instanceof com.miredor.disasters.block.entity
				.InstrumentBlockEntity be ? be : null;
	}

	private static void logFlight(String when)
	{
		DDAutotest.server(p ->
		{
			ServerLevel level = p.level();
			com.miredor.disasters.block.entity.InstrumentBlockEntity be = launcher(p);
			java.util.List<com.miredor.disasters.entity.WeatherBalloonEntity> list = level.getEntitiesOfClass(
					com.miredor.disasters.entity.WeatherBalloonEntity.class,
					new AABB(X - 600, -128, Z - 600, X + 600, 700, Z + 600));
			// Launcher sounding summary: levels recorded out of 13, state, loss and balloon height
			// in km.
			String sounding = be == null ? "no launcher" : String.format(Locale.ROOT,
					"levels %d/13 state %d loss %d km %.1f", be.soundingLevels,
					be.soundingState, be.soundingLoss, be.balloonKm);
			if (list.isEmpty())
			{
				DDAutotest.log("BALLOON {} t={}s: no balloon | {}", when,
						(now() - launchTime) / 20, sounding);
				return;
			}
			com.miredor.disasters.entity.WeatherBalloonEntity b = list.get(0);
			// Drift is measured from the centre of the launcher block.
			double dx = b.getX() - (X + 0.5);
			double dz = b.getZ() - (Z + 0.5);
			// Phase 0 prints as rising and any other phase as falling; vertical speed is the
			// per-tick delta times 20, e.g. 0.25 per tick becomes 5.0 b/s.
			DDAutotest.log("BALLOON {} t={}s: {} y {} (+{} over launcher), drift {} " +
					"blocks (dx {}, dz {}), speed up {} b/s, diameter {} | {} entities | {}",
					when, (now() - launchTime) / 20,
					b.phase() == 0 ? "rising" : "falling", f(b.getY()), f(b.getY() + 59),
					f(Math.hypot(dx, dz)), f(dx), f(dz), f(b.getDeltaMovement().y * 20),
					f(b.diameter(1)), list.size(), sounding);
		});
	}

	private static String f(double v)
	{
		return String.format(Locale.ROOT, "%.1f", v);
	}

	/** Logs the flight every 60 ticks; done when the condition holds or the timeout runs out. */
	private static boolean waitLogging(String what, BooleanSupplier done, int timeout)
	{
		// Throttles logging to every 60 ticks (3 s) however often the wait condition is polled.
		if (now() - lastLog >= 60)
		{
			lastLog = now();
			logFlight(what);
		}
		// The timeout counts from launchTime, not from the start of this wait, so each timeout is
		// a tick count since launch; the 10 s wait gives up 400 ticks after launch.
		if (now() - launchTime > timeout)
		{
			DDAutotest.log("BALLOON {}: timed out", what);
			return true;
		}
		return done.getAsBoolean();
	}

	// ---- camera ---------------------------------------------------------

	/** From the ground beside the launcher: looking up, the balloon in view. */
	private static void lookUpFromGround()
	{
		com.miredor.disasters.entity.WeatherBalloonEntity b = clientBalloon();
		// Camera stands 4.5 blocks off in x and z, one block above the floor, and aims 7 blocks
		// above the balloon's position.
		if (b != null) DDAutotest.lookAt(X + 4.5, -60 + 1, Z + 4.5,
				b.getX(), b.getY() + 7, b.getZ());
	}

	/** Beside the balloon at about its height. */
	private static void lookFromSide(double distance)
	{
		com.miredor.disasters.entity.WeatherBalloonEntity b = clientBalloon();
		// Camera sits distance blocks east and 0.3 × distance south of the balloon, 4 blocks up,
		// aiming 6 blocks above it.
		if (b != null) DDAutotest.lookAt(b.getX() + distance, b.getY() + 4, b.getZ() +
				distance * 0.3, b.getX(), b.getY() + 6, b.getZ());
	}

	private static void launch(String what)
	{
		DDAutotest.server(p ->
		{
			com.miredor.disasters.block.entity.InstrumentBlockEntity be = launcher(p);
			if (be == null)
			{
				DDAutotest.log("BALLOON {}: no launcher", what);
				return;
			}
			// The boolean result is logged so a refused launch, as in the spam step, shows as
			// false.
			boolean ok = com.miredor.disasters.instrument.StationLogic.launchBalloon(p, be,
					null);
			DDAutotest.log("BALLOON {}: launched {} | levels {} state {}", what, ok,
					be.soundingLevels, be.soundingState);
		});
	}

	private static void scene()
	{
		// ---- the floor ----------------------------------------------------
		DDAutotest.step("balloon: clear", 5, () ->
		{
			// Resets the world around the scene before anything is placed.
			DDAutotest.cmd("disasters clear");
			DDAutotest.cmd("time set 6000");
			DDAutotest.cmd("effect clear @s night_vision");
			DDAutotest.cmd("kill @e[type=!player]");
			// Teleports 9 blocks south of the launcher at yaw 180, facing north toward it, and
			// pitch -15, tilted slightly upward.
			DDAutotest.cmd(String.format(Locale.ROOT,
					"tp @s %d.5 -60 %d.5 180 -15", X, Z + 9));
		});
		DDAutotest.step("balloon: place", 40, () ->
		{
			DDAutotest.cmd(String.format(Locale.ROOT,
					"setblock %d -60 %d dynamic_disasters:balloon_launcher[facing=south]",
					X, Z));
			// Let the player hover during the scene.
			DDAutotest.server(p ->
			{
				p.getAbilities().flying = true;
				// Sends the changed abilities to the client so the flying flag takes effect there.
				p.onUpdateAbilities();
			});
		});

		DDAutotest.step("balloon: launch", 40, () ->
		{
			// Both clocks start on the same tick, so the first periodic log comes 60 ticks after
			// launch.
			launchTime = now();
			lastLog = now();
			launch("first");
		});
		// The launch itself: from the ground, looking up at the balloon
		// rising over the launcher.
		DDAutotest.step("balloon: launch view", 1, () ->
				DDAutotest.lookAt(X + 0.5, -60 + 0.6, Z + 9.5, X + 0.5, -60 + 5, Z + 0.5));
		DDAutotest.step("balloon: launch shot", 4, () ->
		{
			DDAutotest.shot("balloon_launch");
			logFlight("launch");
		});
		// A second launch straight away must be refused.
		DDAutotest.step("balloon: spam", 2,
				() -> launch("again at once (must be refused)"));

		// ---- climb --------------------------------------------------------
		// Watched from the ground, looking up.
		DDAutotest.stepWhen("balloon: to 10 s", () -> waitLogging("climb",
				() -> now() - launchTime >= 196, 400), 0, DDAutotest5Balloon::lookUpFromGround);
		// After the ground shot, the camera moves 26 blocks out beside the balloon for the side
		// shot in the next step.
		DDAutotest.step("balloon: 10 s up", 4, () ->
		{
			DDAutotest.shot("balloon_10s_up");
			lookFromSide(26);
		});
		DDAutotest.step("balloon: 10 s side", 4, () -> DDAutotest.shot("balloon_10s_side"));
		// The first readout, on the way up.
		DDAutotest.stepWhen("balloon: to 20 s", () -> waitLogging("climb",
				() -> now() - launchTime >= 400, 600), 0,
				() -> DDAutotest.server(p ->
		{
			// Opens the launcher's readout screen once 400 ticks (20 s) have passed since launch,
			// or when the wait times out at 600.
			com.miredor.disasters.block.entity.InstrumentBlockEntity be = launcher(p);
			if (be != null) com.miredor.disasters.instrument.StationLogic.open(p, be);
		}));
		DDAutotest.step("balloon: readout rising", 20,
				() -> DDAutotest.shot("balloon_readout_rising"));
		// Closes the readout so later camera steps and shots are not covered by the screen.
		DDAutotest.step("balloon: close readout", 2,
				() -> DDAutotest.mc().gui.setScreen(null));
		DDAutotest.stepWhen("balloon: to 30 s", () -> waitLogging("climb",
				() -> now() - launchTime >= 596, 800), 0, DDAutotest5Balloon::lookUpFromGround);
		DDAutotest.step("balloon: 30 s up", 4, () ->
		{
			DDAutotest.shot("balloon_30s_up");
			lookFromSide(30);
		});
		DDAutotest.step("balloon: 30 s side", 4, () -> DDAutotest.shot("balloon_30s_side"));
		// Nearly at the top of the climb, seen from the side.
		DDAutotest.stepWhen("balloon: near the top", () -> waitLogging("climb",
				() ->
				{
					com.miredor.disasters.entity.WeatherBalloonEntity b = clientBalloon();
					// A balloon missing from the client box also ends the wait, so it does not
					// stall until the 2600-tick timeout.
					return b == null || b.climbFraction(1) > 0.95f;
				}, 2600), 0, () -> lookFromSide(32));
		// ---- burst --------------------------------------------------------
		DDAutotest.stepWhen("balloon: burst", () -> waitLogging("top", () ->
		{
			com.miredor.disasters.entity.WeatherBalloonEntity b = clientBalloon();
			// Phase 1 is taken as the burst; a missing balloon also ends the wait.
			return b == null || b.phase() == 1;
		}, 2800), 1, () ->
		{
			// The shot is taken in the same step that sees the burst, before the camera moves.
			DDAutotest.shot("balloon_burst");
			logFlight("burst");
		});
		DDAutotest.step("balloon: burst after", 8,
				() -> DDAutotest.shot("balloon_burst_after"));
		// From the side, for the parachute.
		DDAutotest.step("balloon: parachute view", 80, () -> lookFromSide(9));
		DDAutotest.step("balloon: parachute", 4, () -> DDAutotest.shot("balloon_parachute"));
		DDAutotest.stepWhen("balloon: landed", () -> waitLogging("fall",
				() -> clientBalloon() == null, 5200), 10, () ->
		{
			logFlight("after landing");
			// Moves the player 3 blocks south of the launcher, pitched 10 degrees down toward it,
			// for the readout.
			DDAutotest.cmd(String.format(Locale.ROOT, "tp @s %d.5 -59 %d.5 180 10",
					X, Z + 3));
		});
		// The complete readout.
		DDAutotest.step("balloon: readout complete", 20, () -> DDAutotest.server(p ->
		{
			// Opened again after landing so the shot shows the complete sounding.
			com.miredor.disasters.block.entity.InstrumentBlockEntity be = launcher(p);
			if (be != null) com.miredor.disasters.instrument.StationLogic.open(p, be);
		}));
		DDAutotest.step("balloon: readout complete shot", 20,
				() -> DDAutotest.shot("balloon_readout_complete"));
		DDAutotest.step("balloon: close", 2, () -> DDAutotest.mc().gui.setScreen(null));

		// ---- a second ascent, and hitting it ------------------------------
		DDAutotest.step("balloon: second launch", 320, () ->
		{
			// Only launchTime is reset here; lastLog is left as it was, and no later wait uses it.
			launchTime = now();
			launch("second");
		});
		DDAutotest.step("balloon: pop it", 100, () -> DDAutotest.server(p ->
		{
			// A narrower 200-block box is enough because the second balloon has only risen for a
			// short time.
			java.util.List<com.miredor.disasters.entity.WeatherBalloonEntity> list = p.level()
					.getEntitiesOfClass(com.miredor.disasters.entity.WeatherBalloonEntity.class,
							new AABB(X - 200, -128, Z - 200, X + 200, 700, Z + 200));
			if (!list.isEmpty())
			{
				// A single point of player-attack damage; whether the balloon accepted the hit is
				// logged.
				boolean hit = list.get(0).hurtServer(p.level(),
						p.level().damageSources().playerAttack(p), 1);
				DDAutotest.log("BALLOON hit by the player: {}", hit);
			}
		}));
		DDAutotest.step("balloon: popped", 10, () -> logFlight("after the hit"));
		DDAutotest.step("balloon: readout partial", 10, () -> DDAutotest.server(p ->
		{
			// Opened after the hit so the shot shows the partial sounding recorded before it.
			com.miredor.disasters.block.entity.InstrumentBlockEntity be = launcher(p);
			if (be != null) com.miredor.disasters.instrument.StationLogic.open(p, be);
		}));
		DDAutotest.step("balloon: readout partial shot", 20,
				() -> DDAutotest.shot("balloon_readout_partial"));
		DDAutotest.step("balloon: end", 2, () ->
		{
			// Undoes the scene's setup: closes the screen, removes any balloons, restores night
			// vision and ends flight.
			DDAutotest.mc().gui.setScreen(null);
			DDAutotest.cmd("kill @e[type=dynamic_disasters:weather_balloon]");
			DDAutotest.cmd("effect give @s night_vision 99999 0 true");
			DDAutotest.server(p ->
			{
				p.getAbilities().flying = false;
				p.onUpdateAbilities();
			});
		});
		// Counts the balloons left around the floor after the scene.
		DDAutotest.step("balloon: leftovers", 20, () -> DDAutotest.server(p ->
		{
			// Counted on the server in the same 600-block box the other searches use, after the
			// kill command.
			int left = p.level().getEntitiesOfClass(
					com.miredor.disasters.entity.WeatherBalloonEntity.class,
					new AABB(X - 600, -128, Z - 600, X + 600, 700, Z + 600)).size();
			DDAutotest.log("BALLOON entities left after the scene: {}", left);
		}));
	}
}

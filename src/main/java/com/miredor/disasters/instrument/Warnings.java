/*
 * Turns radar detections, tracked tornadoes, tsunami surges and sensor readings into alerts posted
 * through WarningNetwork.issue. Each alert carries a kind string, a level, a start point, a
 * projected end point, a radius and an expiry tick taken from the level's current game time. The
 * public and package methods keep no shared state; each reads the game time on entry and builds
 * its alerts on its own. The tsunami path also sends every player within reach a direct alert
 * packet with an arrival estimate, and isLocalSensor names exactly the seven instrument types that
 * fromSensor checks.
 */
package com.miredor.disasters.instrument;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.net.InstrumentPayloads;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Turns instrument output and detected disaster conditions into {@link WarningNetwork} alerts.
 */
public final class Warnings {
	private static final double WARNING_LEAD = 7200.0;

	/**
	 * Only static methods, so the class is never instantiated.
	 */
	private Warnings() {
	}

	// ---------------------------------------------------------------- from radar

	/**
	 * Converts radar detections into warnings whose area is projected along the detection's motion.
	 * Features below the thresholds produce no alert.
	 */
	static void fromRadar(ServerLevel level, InstrumentBlockEntity radar, List<Radar.Detection> detections) {
		long now = level.getGameTime();
		for (Radar.Detection d : detections) {
			double lead = 6.0; //how far along its motion the warning area is projected
			// The end point is the detection moved six steps of its motion, e.g. x=100 with mx=2
			// gives x2=112; the alert covers the stretch from (x, z) to (x2, z2).
			double x2 = d.x() + d.mx() * lead;
			double z2 = d.z() + d.mz() * lead;
			// Kinds 1 to 6 each map to one alert below; any other kind is ignored.
			switch (d.kind()) {
				case 1:
					// Kind 1 needs a value strictly above 28.0, while kinds 2 and 3 warn whatever
					// their value.
					if (d.value() > 28.0) {
						WarningNetwork.issue(level, new WarningNetwork.Alert("tornado",
								WarningNetwork.Level.WARNING, d.x(), d.z(), x2, z2, 280, now + 2400,
								"TORNADO WARNING - strong rotation, a tornado could form at any moment."));
					}
					break;
				case 2:
					WarningNetwork.issue(level, new WarningNetwork.Alert("tornado",
							WarningNetwork.Level.WARNING, d.x(), d.z(), x2, z2, 300, now + 2400,
							String.format(Locale.ROOT, "TORNADO WARNING - radar indicated tornado "
									+ "(shear %.0f m/s). Take shelter!", d.value())));
					break;
				case 3:
					WarningNetwork.issue(level, new WarningNetwork.Alert("tornado",
							WarningNetwork.Level.WARNING, d.x(), d.z(), x2, z2, 320, now + 2400,
							"TORNADO WARNING - confirmed tornado (debris signature). Take shelter now!"));
					break;
				case 4:
					// The hail threshold is inclusive, so a value of exactly 2.5 already warns.
					if (d.value() >= 2.5) {
						WarningNetwork.issue(level, new WarningNetwork.Alert("severe",
								WarningNetwork.Level.WARNING, d.x(), d.z(), x2, z2, 380, now + 2400,
								String.format(Locale.ROOT, "SEVERE THUNDERSTORM WARNING - hail up to %.0f cm.",
										d.value())));
					}
					break;
				case 5:
					if (d.value() >= 25.0) {
						WarningNetwork.issue(level, new WarningNetwork.Alert("severe",
								WarningNetwork.Level.WARNING, d.x(), d.z(), x2, z2, 450, now + 2400,
								String.format(Locale.ROOT, "SEVERE THUNDERSTORM WARNING - damaging winds near %.0f m/s.",
										d.value())));
					}
					break;
				case 6:
					// Kind 6 has two tiers with a longer 4800-tick expiry: 40 gives a hurricane
					// warning, 20 a tropical storm warning, and anything below 17 gives nothing.
					if (d.value() >= 33.0) {
						WarningNetwork.issue(level, new WarningNetwork.Alert("hurricane",
								WarningNetwork.Level.WARNING, d.x(), d.z(), x2, z2, 1100, now + 4800,
								"HURRICANE WARNING - hurricane conditions expected. Secure windows, "
										+ "move away from the coast."));
					} else if (d.value() >= 17.0) {
						WarningNetwork.issue(level, new WarningNetwork.Alert("tropical",
								WarningNetwork.Level.WARNING, d.x(), d.z(), x2, z2, 900, now + 4800,
								"TROPICAL STORM WARNING - strong winds and heavy rain expected."));
					}
					break;
				default:
					break;
			}
		}
	}

	// ---------------------------------------------------------------- emergencies

	/**
	 * Issues warnings for grounded tornadoes within range of a station: an emergency text for strong
	 * legendary tornadoes, and a fire whirl warning for burning firenadoes.
	 */
	static void special(ServerLevel level, WeatherManager m, double rx, double rz, double range) {
		long now = level.getGameTime();
		for (TornadoState t : m.tornadoes()) {
			// Airborne tornadoes, phase 3 and tornadoes beyond range are skipped; a tornado
			// exactly at range still counts.
			if (!t.onGround() || t.phase == 3 || Math.sqrt(t.distSq(rx, rz)) > range) {
				continue;
			}
			//project the warning area ahead of the funnel along its heading
			double lead = 6.0;
			// The velocity is scaled by 1200 and then by 6, i.e. 7200 times the velocity, so
			// vx=0.01 puts the end point 72 blocks ahead.
			double x2 = t.x + t.vx * 1200.0 * lead;
			double z2 = t.z + t.vz * 1200.0 * lead;
			// The legendary test comes first, so a legendary firenado above 30 wind gets the
			// tornado emergency, not the fire warning. Radius example: coreRadius 100 gives 500,
			// and coreRadius 60 gives 400, raised to the 450 floor.
			if (t.isLegendary() && t.maxWind > 30.0f) {
				WarningNetwork.issue(level, new WarningNetwork.Alert("tornado",
						WarningNetwork.Level.WARNING, t.x, t.z, x2, z2,
						Math.max(450, t.coreRadius * 2.5 + 250), now + 2400, emergencyText(t)));
			} else if (t.isFirenado() && t.burn > 0.15f) {
				//the warning area points downwind, where the embers are carried
				double wx = t.x + m.backgroundU(t.x, t.z) * 8.0;
				// The end point is eight steps of the background wind from the funnel. The radius
				// is at least 120, e.g. coreRadius 10 gives 140, and this alert lasts 1200 ticks.
				double wz = t.z + m.backgroundV(t.x, t.z) * 8.0;
				WarningNetwork.issue(level, new WarningNetwork.Alert("fire",
						WarningNetwork.Level.WARNING, t.x, t.z, wx, wz,
						Math.max(120, t.coreRadius * 6.0f + 80), now + 1200,
						"FIRE WHIRL WARNING - a firenado is spinning over the wildfire. It throws burning "
								+ "embers that start new fires far downwind. Move away from the fire, upwind "
								+ "and across the wind; do not shelter in wooden buildings."));
			}
		}
	}

	/** The emergency text for a legendary tornado, by its kind. */
	static String emergencyText(TornadoState t) {
		// The width shown in the texts is the full diameter, twice the core radius.
		double width = t.coreRadius * 2.0f;
		// The name is used only by the default branch.
		String name = String.valueOf(t.legendName());
		// Kinds 2 to 7 get fixed texts with the width filled in; any other kind falls back to the
		// generic text with the name.
		switch (t.kind) {
			case 2:
				return String.format(Locale.ROOT, "TORNADO EMERGENCY - the El Reno tornado: a violent, "
						+ "rain-wrapped tornado %.0f blocks wide with fast subvortices inside it. Its path is "
						+ "erratic and it can turn without warning. You cannot outrun it in its rain: take "
						+ "shelter underground NOW.", width);
			case 3:
				return String.format(Locale.ROOT, "TORNADO EMERGENCY - Bridge Creek-Moore: winds over 300 mph, "
						+ "the strongest ever measured, in a violent wedge %.0f blocks wide under a huge cloud "
						+ "of debris. Nothing above ground survives it and flying debris kills in the open: "
						+ "take shelter underground NOW.", width);
			case 4:
				return String.format(Locale.ROOT, "TORNADO EMERGENCY - Jarrell: a slow-moving tornado that can "
						+ "sit over one place for minutes, %.0f blocks wide and scouring the ground bare. "
						+ "It does not follow its storm: stay sheltered underground until it has gone, and "
						+ "do not come out because the wind drops.", width);
			case 5:
				return String.format(Locale.ROOT, "TORNADO EMERGENCY - Joplin: a rain-wrapped tornado %.0f "
						+ "blocks wide that cannot be seen in the rain. It can jump from moderate to "
						+ "catastrophic strength within seconds: do not wait to see it, take shelter "
						+ "underground NOW.", width);
			case 6:
				return String.format(Locale.ROOT, "TORNADO EMERGENCY - Pilger: twin tornadoes, each about %.0f "
						+ "blocks wide, side by side about 200 blocks apart. Getting clear of one can be "
						+ "the way into the other: take shelter underground NOW.", width);
			case 7:
				return String.format(Locale.ROOT, "TORNADO EMERGENCY - Tri-State: a fast-moving, long-track "
						+ "tornado %.0f blocks wide in a low shroud of rain and dust that crosses the land for "
						+ "many minutes at highway speed. It will reach places far down its track: take "
						+ "shelter underground NOW.", width);
			default:
				return "TORNADO EMERGENCY - " + name + ": take shelter underground NOW.";
		}
	}

	// ---------------------------------------------------------------- tsunami

	/**
	 * Issues the tsunami warning for a surge, and sends each player in reach an alert with the
	 * estimated time until the wave arrives.
	 */
	public static void tsunami(ServerLevel level, SystemState s, int surge) {
		long now = level.getGameTime();
		// Surge 0 is the first wave and 1 the second; every other value is reported as the third.
		String which = surge == 0 ? "first" : surge == 1 ? "second" : "third";
		// Only the first surge gets the full explanation of the wave train; later surges get the
		// short text.
		String text = surge == 0
				? "TSUNAMI WARNING - a strong earthquake under the sea has set off a tsunami. Several "
						+ "waves are coming, minutes apart, and the second can be the biggest. Often the "
						+ "sea draws back from the shore first: that is the warning, do not walk out "
						+ "onto the seabed. Go to high ground inland now, and stay there until the last "
						+ "wave is over."
				: "TSUNAMI WARNING - the " + which + " wave has left the quake. The sea will draw back again, "
						+ "then a wall of water comes in. Stay on high ground.";
		// Reach 300 blocks past the surge's length
		WarningNetwork.issue(level, new WarningNetwork.Alert("tsunami",
				WarningNetwork.Level.WARNING, s.x, s.z, s.x, s.z, s.length + 300,
				now + Math.max(1200, s.lifetime - s.age), text));
		//ETA per player from the surge's advance speed
		for (ServerPlayer p : level.players()) {
			// Players farther than the alert's own reach, length + 300, get no direct packet.
			double d = Math.sqrt(s.distSq(p.getX(), p.getZ()));
			if (d > s.length + 300) {
				continue;
			}
			// The speed s.p2 is scaled by 20 ticks per second, so d=600 with p2=0.5 gives 60
			// seconds. The max keeps the estimate from going negative.
			double seconds = Math.max(0.0, d / (s.p2 * 20.0));
			// Under 20 seconds the text says the wave is almost here, under 90 it gives rounded
			// seconds, otherwise whole minutes. For example, 150 seconds is 2.5 minutes and
			// formats as "3 minutes".
			String eta = seconds < 20 ? "The " + which + " wave is almost here!"
					: String.format(Locale.ROOT, "The %s wave reaches you in about %s.", which,
							seconds < 90 ? Math.round(seconds) + " seconds"
									: String.format(Locale.ROOT, "%.0f minutes", seconds / 60.0));
			// The packet repeats the warning text with the personal estimate appended, at the
			// surge's position.
			PacketDistributor.sendToPlayer(p, new InstrumentPayloads.Alert(
					1, "TSUNAMI WARNING",
					text + " " + eta, s.x, s.z), new CustomPacketPayload[0]);
		}
	}

	// ---------------------------------------------------------------- from sensors

	/**
	 * Turns a sensor crossing its danger threshold into a position-attached alert.
	 */
	public static void fromSensor(ServerLevel level, InstrumentBlockEntity be) {
		// Only instruments whose status is 0 or 2 can raise an alert.
		if (be.status != 0 && be.status != 2) {
			return;
		}
		// What each slot of values means depends on the instrument type, as the cases below read
		// them.
		float[] v = be.values;
		String text = null;
		switch (be.type()) {
			case ANEMOMETER:
				// The wind threshold comes from the server config; every other threshold here is
				// fixed.
				if (v[0] >= ((Double) DDConfig.SERVER.warningWindThreshold.get()).doubleValue()) {
					text = String.format(Locale.ROOT, "DANGER - wind %.0f m/s at the station", v[0]);
				}
				break;
			case TORNADO_PROBE:
				if (v[0] >= 40.0f) {
					text = String.format(Locale.ROOT, "DANGER - tornado probe reading %.0f m/s", v[0]);
				}
				break;
			case FLOOD_GAUGE:
				// Flood water needs both a depth above 0.4 and a positive second value, so high
				// but falling water raises nothing.
				if (v[0] > 0.4 && v[1] > 0) {
					text = String.format(Locale.ROOT, "DANGER - flood water %.1f m and rising", v[0]);
				}
				break;
			case SURGE_GAUGE:
				if (v[0] > 0.6) {
					text = String.format(Locale.ROOT, "DANGER - storm surge %.1f m", v[0]);
				}
				break;
			case SEISMOGRAPH:
				if (v[0] > 0.25) {
					text = String.format(Locale.ROOT, "DANGER - strong shaking %.2f g", v[0]);
				}
				break;
			case HAIL_SENSOR:
				if (v[0] >= 2.5) {
					text = String.format(Locale.ROOT, "DANGER - large hail %.1f cm", v[0]);
				}
				break;
			case LIGHTNING_DETECTOR:
				// The second value must lie in [0, 250), so a negative reading never counts, and
				// the first must exceed 1.
				if (v[1] >= 0 && v[1] < 250 && v[0] > 1) {
					text = "DANGER - lightning within 250 blocks";
				}
				break;
			default:
				break;
		}
		// When no case matched or no threshold was met, text is still null and nothing is issued.
		if (text != null) {
			// The alert is centred on the block middle, covers 64 around it and expires after 400
			// ticks. The "local_" kind prefix gives each sensor type its own kind.
			double x = be.getBlockPos().getX() + 0.5;
			double z = be.getBlockPos().getZ() + 0.5;
			WarningNetwork.issue(level, new WarningNetwork.Alert("local_" + be.type().id(),
					WarningNetwork.Level.DANGER, x, z, x, z, 64, level.getGameTime() + 400, text));
		}
	}

	/** Posts a WATCH alert. */
	static void watch(ServerLevel level, String kind, double x, double z, double radius, String text, long duration) {
		// Start and end are the same point, so the alert is a circle; the duration is counted from
		// the current game time.
		WarningNetwork.issue(level, new WarningNetwork.Alert(kind, WarningNetwork.Level.WATCH, x, z, x, z,
				radius, level.getGameTime() + duration, text));
	}

	/** Whether a type is a local danger sensor. */
	static boolean isLocalSensor(InstrumentType t) {
		// These are the same seven types that fromSensor's switch checks; all other types return
		// false.
		switch (t) {
			case ANEMOMETER:
			case TORNADO_PROBE:
			case FLOOD_GAUGE:
			case SURGE_GAUGE:
			case SEISMOGRAPH:
			case HAIL_SENSOR:
			case LIGHTNING_DETECTOR:
				return true;
			default:
				return false;
		}
	}
}

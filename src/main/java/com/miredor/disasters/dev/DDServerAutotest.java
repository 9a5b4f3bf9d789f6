package com.miredor.disasters.dev;

import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.disaster.Triggers;
import com.miredor.disasters.entity.event.EventMonster;
import com.miredor.disasters.event.EventMob;
import com.miredor.disasters.event.SkyEvents;
import com.miredor.disasters.instrument.Instruments;
import com.miredor.disasters.instrument.WarningNetwork;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.sim.Atmosphere;
import com.miredor.disasters.sim.CycloneLogic;
import com.miredor.disasters.sim.DisasterLogic;
import com.miredor.disasters.sim.StormLogic;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.CellType;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.Units;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Headless server soak test. It spawns a disaster matrix (storm, cyclone,
 * quake, blizzard, heatwave, flood), an instrument station, every event
 * creature and a sky event, logs the state periodically, then saves and stops
 * the server. On {@link #started} it reports how many test systems were
 * loaded back from disk.
 */
public final class DDServerAutotest {
    /** Server ticks between the observation log lines. */
    private static final int INTERVAL = 400;
    /** Ticks of natural sim runtime before phase 0 (the disaster matrix). */
    private static final int WARMUP = 100;

    /**
     * Static counters advance on every post-tick from registration on, and the phase only ever
     * moves forward.
     */
    private static int ticks;
    private static int phase; // 0 warmup, 1 running, 2 station checked, 3 done

    private DDServerAutotest() {}

    public static void register() {
        // Fires once the server has started, so the reload check reads what the world loaded from
        // disk before any test tick runs.
        NeoForge.EVENT_BUS.addListener((final ServerStartedEvent e) -> started(e.getServer()));
        NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post e) -> tick(e.getServer()));
    }

    private static void log(final String msg, final Object... args) {
        DynamicDisasters.LOG.info("[DD-SERVERTEST] " + msg, args);
    }

    private static void started(final MinecraftServer server) {
        final ServerLevel level = server.overworld();
        final WeatherManager wm = WeatherManager.get(level);
        // Reload check: systems tagged by a previous run come back from disk.
        // FLAG_COMMAND is the test flag set on every spawned system below.
        final long fromDisk = wm.systems().stream()
            .filter(s -> s.has(SystemState.FLAG_COMMAND)).count();
        log("reload check: {} systems ({} from the test), {} tornadoes, sky event {}",
            wm.systems().size(), fromDisk, wm.tornadoes().size(),
            SkyEvents.get(level).kind);
        // Keep chunk 0,0 loaded so the station and creatures stay simulated.
        level.setChunkForced(0, 0, true);
    }

    private static void tick(final MinecraftServer server) {
        ticks++;
        final ServerLevel level = server.overworld();
        final WeatherManager wm = WeatherManager.get(level);
        try {
            // Gives the simulation WARMUP ticks of natural running before the matrix is added.
            if (phase == 0 && ticks >= WARMUP) {
                phase = 1;
                final RandomSource rng = wm.random();
                // Storm (tagged so the reload check can tell the two runs apart).
                final Atmosphere.Sample a = wm.atmosphere().sample(300, 0, new Atmosphere.Sample());
                final SystemState storm = StormLogic.newCell(wm, CellType.SUPERCELL, 300, 0, a, rng);
                // These fields are overwritten after newCell, so the cell starts from fixed values
                // whatever atmosphere was sampled at 300, 0.
                storm.cellType = CellType.SUPERCELL;
                storm.intensity = 0.9f;
                storm.precip = 0.9f;
                storm.p1 = 0;
                storm.p3 = 0;
                storm.p4 = 1f;
                storm.set(SystemState.FLAG_COMMAND, true);
                wm.addSystem(storm);
                // Cyclone.
                final Atmosphere.Sample o = wm.atmosphere().sample(2500, 2500, new Atmosphere.Sample());
                // Floors the sampled o.sst at 29.0 so the disturbance is never built below that
                // value at this spot.
                o.sst = Math.max(o.sst, 29.0);
                final SystemState cyc = CycloneLogic.newDisturbance(wm, 2500, 2500, o, rng);
                // Sets p3 three above the entry at index 2 of Units.CAT_MIN.
                cyc.p3 = (float) (Units.CAT_MIN[2] + 3);
                // Integer division: a lifetime of 1000 starts the cyclone at age 200.
                cyc.age = cyc.lifetime / 5;
                cyc.set(SystemState.FLAG_COMMAND, true);
                wm.addSystem(cyc);
                // Remaining disasters.
                for (final SystemState d : new SystemState[] {
                        DisasterLogic.newBlizzard(wm, -600, 0, a, rng),
                        DisasterLogic.newHeatwave(wm, 0, -900, a, rng),
                        DisasterLogic.newFlood(wm, 40, 40, level.getSeaLevel(), true, rng)}) {
                    // Same FLAG_COMMAND as the storm and cyclone, so all five added systems count in
                    // the next reload check; the quake below is not tagged here.
                    d.set(SystemState.FLAG_COMMAND, true);
                    wm.addSystem(d);
                }
                Triggers.quake(level, wm, 100, 100, 6.2, rng);
                // Instrument station around a loaded block.
                final int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 4, 4);
                final InstrumentType[] types = {
                    InstrumentType.ANEMOMETER, InstrumentType.BAROMETER,
                    InstrumentType.DOPPLER_RADAR, InstrumentType.DUAL_POL_RADAR,
                    InstrumentType.FORECAST_COMPUTER, InstrumentType.WARNING_RECEIVER,
                    InstrumentType.TORNADO_SIREN, InstrumentType.STATION_CONTROLLER,
                    InstrumentType.SEISMOGRAPH, InstrumentType.DATA_LOGGER};
                for (int i = 0; i < types.length; i++) {
                    level.setBlockAndUpdate(new BlockPos(2 + i, gy, 4),
                        DDBlocks.block(types[i]).defaultBlockState());
                }
                // Sky event.
                SkyEvents.get(level).begin(level, SkyEvents.Kind.BLOOD_MOON, level.getGameTime(), 2400);
                // Every event creature, next to the station.
                final EntityType<?>[] creatures = {
                    DDEntities.UMBRA_STALKER.get(), DDEntities.ECLIPSE_MOTH.get(),
                    DDEntities.CRIMSON_HOWLER.get(), DDEntities.BLOODBOUND_MARAUDER.get(),
                    DDEntities.AURORA_WISP.get(), DDEntities.STORMGLASS_GOLEM.get(),
                    DDEntities.SUN_EATER.get(), DDEntities.HALO_WATCHER.get(),
                    DDEntities.GOREWING.get(), DDEntities.BLOOD_SHAMAN.get()};
                for (int i = 0; i < creatures.length; i++) {
                    // create may give null or a non-Mob; the instanceof skips both instead of
                    // failing the run.
                    final var e = creatures[i].create(level, EntitySpawnReason.COMMAND);
                    if (e instanceof Mob mob) {
                        // Creatures stand two blocks apart at x 2..20, z 10, one block above the
                        // station height.
                        mob.snapTo(2 + i * 2, gy + 1, 10, 0, 0);
                        level.addFreshEntity(mob);
                    }
                }
                log("spawned: {} systems, {} tornadoes, station of {} instruments at y {}, {} creatures",
                    wm.systems().size(), wm.tornadoes().size(), types.length, gy, creatures.length);
            }
            // At 20 ticks per second this logs every 20 seconds; ticks / 20 below relies on that
            // same rate.
            if (phase >= 1 && ticks % INTERVAL == 0) {
                log("t={}s: {} ms/tick, {} systems, {} tornadoes, sky {}",
                    ticks / 20,
                    java.lang.String.format(Locale.ROOT, "%.2f", server.getAverageTickTimeNanos() / 1e6),
                    wm.systems().size(), wm.tornadoes().size(), SkyEvents.get(level).kind);
            }
            // Checkpoint: report instrument readings and alerts.
            if (phase == 1 && ticks >= 1300) {
                // Runs 1200 ticks after the matrix spawned at tick 100.
                phase = 2;
                // Placing an instrument at column 4,4 raises that column's height by one if the
                // block blocks motion, hence the -1; scanning y -2..+2 tolerates further shifts.
                final int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 4, 4) - 1;
                for (int x = 0; x < 10; x++) {
                    for (int y = -2; y <= 2; y++) {
                        // Only instrument block entities are reported; empty or replaced spots are
                        // skipped silently.
                        if (level.getBlockEntity(new BlockPos(2 + x, gy + y, 4)) instanceof InstrumentBlockEntity ib) {
                            log("station {}: status {} | {}",
                                ib.type().id(), ib.status,
                                java.lang.String.join(" / ", Instruments.describe(ib.type(), ib.values, ib.status)));
                        }
                    }
                }
                log("alerts: {}", WarningNetwork.alerts(level).size());
            }
            if (phase == 2 && ticks >= 3000) {
                phase = 3;
                // Report the event creatures still around, then save and stop.
                final List<Mob> strays = level.getEntitiesOfClass(Mob.class,
                    new AABB(-64, -64, -64, 128, 320, 128),
                    m -> m instanceof EventMob);
                final StringBuilder strayNames = new StringBuilder();
                for (final Mob m : strays) {
                    strayNames.append(EntityType.getKey(m.getType()).getPath())
                        .append(m instanceof EventMonster em && em.leaving() ? "(leaving) " : " ")
                        .append(m.isPersistenceRequired() ? "[persistent] " : "");
                }
                log("end: {} systems, {} tornadoes, sky event {}, {} event creatures left: {}",
                    wm.systems().size(), wm.tornadoes().size(), SkyEvents.get(level).kind,
                    strays.size(), strayNames);
                // Saving before the halt is what lets the next start find the FLAG_COMMAND systems.
                server.saveEverything(true, true, true);
                log("saved; stopping");
                server.halt(false);
            }
        } catch (final Throwable t) {
            // Catching Throwable includes errors, so any failure is logged and the headless run
            // stops instead of ticking on.
            DynamicDisasters.LOG.error("[DD-SERVERTEST] failed", t);
            server.halt(false);
        }
    }
}

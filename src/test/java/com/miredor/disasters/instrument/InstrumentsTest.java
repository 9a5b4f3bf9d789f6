/*
 * Places instrument blocks on the surface inside a force-loaded chunk so the level ticks their
 * block entities, then checks a Doppler radar's scan against a spawned supercell, and an
 * anemometer's readings and danger alert against a tornado's wind. quiet() saves the storm cap
 * returned by quietWeather and the warning threshold. restore() turns the placed block back to
 * air, releases its chunk and puts both values back. Only one position is kept in placed, so each
 * test places a single instrument.
 */
package com.miredor.disasters.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Instruments placed in the world, their block entities ticked by the level. */
class InstrumentsTest {

    private final TestGame game = TestGame.get();
    private final ServerLevel level = game.level();
    private final WeatherManager m = WeatherManager.get(level);
    /**
     * The value quietWeather returned, handed back to restoreWeather after the test.
     */
    private int stormCap;
    private double windThreshold;
    private BlockPos placed;

    @BeforeEach
    void quiet() {
        stormCap = game.quietWeather();
        windThreshold = DDConfig.SERVER.warningWindThreshold.get();
    }

    @AfterEach
    void restore() {
        if (placed != null) {
            level.setBlockAndUpdate(placed, Blocks.AIR.defaultBlockState());
            // Shifting right by 4 turns block coordinates into chunk coordinates.
            level.setChunkForced(placed.getX() >> 4, placed.getZ() >> 4, false);
        }
        game.restoreWeather(stormCap);
        DDConfig.SERVER.warningWindThreshold.set(windThreshold);
    }

    private InstrumentBlockEntity place(InstrumentType type, int x, int z) {
        // Forcing the chunk keeps it loaded, so the block entity ticks even though it is far from
        // the player.
        level.setChunkForced(x >> 4, z >> 4, true);
        placed = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
        level.setBlockAndUpdate(placed, DDBlocks.block(type).defaultBlockState());
        return (InstrumentBlockEntity) level.getBlockEntity(placed);
    }

    @Test
    void aRadarFindsASpawnedSupercell() {
        InstrumentBlockEntity radar = place(InstrumentType.DOPPLER_RADAR, 2800, 2800);
        // Before any storm exists, the scan shows no storm mark.
        assertTrue(Radar.scan(level, radar, m).stream().noneMatch(d -> d.kind() == Radar.MARK_STORM));

        SystemState cell = game.supercell(3600, 2800);
        // Precipitation is set to 0.9 before the tick that lets the radar see the cell.
        cell.precip = 0.9f;
        game.tick(1);

        List<Radar.Detection> found = Radar.scan(level, radar, m);
        // The mark has to lie within the cell's radius of its centre.
        assertTrue(found.stream().anyMatch(d -> d.kind() == Radar.MARK_STORM
                && Math.hypot(d.x() - cell.x, d.z() - cell.z) < cell.radius), "detections " + found);
        // Beyond the radar's range it is gone from the scope.
        cell.x = 2800 + Radar.range(InstrumentType.DOPPLER_RADAR) + 2 * cell.radius;
        assertTrue(Radar.scan(level, radar, m).stream().noneMatch(d -> d.kind() == Radar.MARK_STORM));
    }

    @Test
    void anAnemometerWarnsOnceTheWindReachesTheThreshold() {
        TornadoState t = game.tornado(game.supercell(2900, 2900), 2, 4000);
        // Sixty ticks let the tornado touch down and grow before the instrument goes in.
        game.tick(60); // touched down and grown
        // A threshold of 120 lies above the wind this storm produces, as the no-alert assertion
        // relies on.
        DDConfig.SERVER.warningWindThreshold.set(120.0);
        // On the edge of the core, where the wind is strongest.
        InstrumentBlockEntity anemometer = place(InstrumentType.ANEMOMETER, (int) (t.x + t.coreRadius), (int) t.z);
        // Waiting the interval plus one tick ensures at least one reading has been taken.
        game.tick(anemometer.intervalTicks() + 1);
        assertEquals(Instruments.OK, anemometer.status);
        // values[0] is the wind reading; it must exceed 5 for the lowered threshold below to be
        // reached.
        assertTrue(anemometer.values[0] > 5, "wind " + anemometer.values[0]);
        assertFalse(alerted(), "an alert under the threshold");

        // The same storm's wind raises a danger alert at the station once it reaches the threshold.
        DDConfig.SERVER.warningWindThreshold.set(5.0);
        game.tick(anemometer.intervalTicks() + 1);
        assertTrue(anemometer.values[0] >= 5, "wind " + anemometer.values[0]);
        assertTrue(alerted());
    }

    private boolean alerted() {
        // Looks up alerts at the station's block centre for one of kind local_anemometer at DANGER
        // level.
        return WarningNetwork.allAt(level, placed.getX() + 0.5, placed.getZ() + 0.5).stream()
                .anyMatch(a -> a.kind().equals("local_anemometer") && a.level() == WarningNetwork.Level.DANGER);
    }
}

/*
 * Places one block of every InstrumentType in a row along x from X0 at z Z, ticks the server, then
 * uses them as a player would. The tests read values, open menus by right-click, send menu actions
 * over the network and read redstone output. The static state is shared by every test: AT maps
 * each type to its block, VIEWS collects view payloads the client handlers receive, and OVERLAY
 * collects overlay messages. A single operator player does every placement and action. placeAll
 * runs once, so every test sees blocks already ticked for 201 ticks. Only the reading test has
 * @Order(1), so it runs before the others, before the menu test resets the seismograph history it
 * expects to be non-empty.
 */
package com.miredor.disasters.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.instrument.Instruments;
import com.miredor.disasters.instrument.StationLogic;
import com.miredor.disasters.net.InstrumentPayloads;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.testing.TestGame;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostStart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The 25 instruments placed from their items in a row on open ground, ticked by the server, read, opened by a
 * right-click, driven by menu actions over the network, and read by redstone.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstrumentBlockTest {

    private static final TestGame GAME = TestGame.get();
    private static final ServerLevel LEVEL = GAME.level();
    /**
     * With one column per type starting at 64, the row runs from x 64 to x 88.
     */
    private static final int X0 = 64;
    private static final int Z = -72;
    /**
     * An EnumMap, so iterating AT.values() follows the types' declaration order.
     */
    private static final Map<InstrumentType, BlockPos> AT = new EnumMap<>(InstrumentType.class);
    private static final List<Object> VIEWS = new ArrayList<>();
    private static final List<String> OVERLAY = new ArrayList<>();
    private static ServerPlayer player;

    @BeforeAll
    static void placeAll() {
        // The row's chunks stay loaded wherever the other tests take the players.
        for (int cx = X0 >> 4; cx <= (X0 + 24) >> 4; cx++) LEVEL.setChunkForced(cx, Z >> 4, true);
        // Making the name an operator is needed for the creative controller's command later.
        GAME.server.getPlayerList().op(NameAndId.offline("Observer"));
        // Overlay messages are recorded instead of sent, so the balloon launcher's refusal can be
        // read back.
        player = new ServerPlayer(LEVEL, "Observer") {
            @Override
            public void sendOverlayMessage(Component message) {
                OVERLAY.add(message.getString());
            }
        };
        player.setPermissions(LevelBasedPermissionSet.GAMEMASTER);
        // Both client handlers append to VIEWS, so tests find each reply by its order since the
        // last clear.
        NetworkRegistry.registerClientHandler(InstrumentPayloads.View.TYPE, (p, ctx) -> VIEWS.add(p));
        NetworkRegistry.registerClientHandler(InstrumentPayloads.RadarView.TYPE, (p, ctx) -> VIEWS.add(p));
        for (InstrumentType t : InstrumentType.values()) {
            // The ordinal gives each type its own column along x.
            int x = X0 + t.ordinal();
            BlockPos ground = LEVEL.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, Z)).below();
            // A stack of two, so the count check below proves placing used up exactly one item.
            ItemStack stack = new ItemStack(DDBlocks.INSTRUMENT_ITEMS.get(t).get(), 2);
            InteractionResult r = stack.useOn(new UseOnContext(LEVEL, player, InteractionHand.MAIN_HAND, stack,
                    new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false)));
            // The type's id is the failure message, naming which instrument did not place.
            assertEquals(InteractionResult.SUCCESS, r, t.id());
            assertEquals(1, stack.getCount());
            AT.put(t, ground.above());
        }
        // Moves the player to the row's middle at the seismograph's height, one block south of the
        // row, so later actions are judged from here.
        player.snapTo(X0 + 13, AT.get(InstrumentType.SEISMOGRAPH).getY(), Z + 1, 0, 0);
        // Every instrument takes a reading within its longest interval (the forecast computer's 200 ticks).
        GAME.tick(201);
    }

    @AfterAll
    static void removeAll() {
        // Clears every placed instrument, then unforces the same chunk range placeAll forced.
        for (BlockPos p : AT.values()) LEVEL.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        for (int cx = X0 >> 4; cx <= (X0 + 24) >> 4; cx++) LEVEL.setChunkForced(cx, Z >> 4, false);
    }

    @BeforeEach
    void clear() {
        VIEWS.clear();
        OVERLAY.clear();
        // Each test starts in survival, since the creative controller test switches modes.
        player.setGameMode(GameType.SURVIVAL);
    }

    private static InstrumentBlockEntity be(InstrumentType t) {
        // The cast throws if the block at that position holds no InstrumentBlockEntity.
        return (InstrumentBlockEntity) LEVEL.getBlockEntity(AT.get(t));
    }

    @Test
    @Order(1)
    void everyInstrumentIsPlacedTicksAndReads() {
        for (InstrumentType t : InstrumentType.values()) {
            InstrumentBlockEntity be = be(t);
            assertEquals(t, be.type(), t.id());
            // A surge gauge belongs on a coast; this row stands inland.
            // A surge gauge belongs on a coast and an alarm interface beside a sensor; the row stands inland
            // on uneven ground, so neither is placed well.
            boolean bad = t == InstrumentType.SURGE_GAUGE || t == InstrumentType.ALARM_INTERFACE;
            // Status is OK everywhere except on the two types this inland row places badly.
            assertEquals(bad ? Instruments.BAD_PLACEMENT : Instruments.OK, be.status, t.id());
            // Only sensors must have recorded history during the 201 ticks.
            if (t.isSensor()) assertTrue(be.historyCount > 0, t.id());
        }
        // The front faces the placing player (who looked south).
        assertEquals(Direction.NORTH, LEVEL.getBlockState(AT.get(InstrumentType.ANEMOMETER)).getValue(InstrumentBlock.FACING));
        float hPa = be(InstrumentType.BAROMETER).values[0];
        // The pressure must fall strictly between 900 and 1100 hPa.
        assertTrue(hPa > 900 && hPa < 1100, "pressure " + hPa);
        // The logger records the nearest sensors; the wall display mirrors the controller nearby.
        assertTrue(be(InstrumentType.DATA_LOGGER).values[2] >= 0);
        assertFalse(be(InstrumentType.WALL_DISPLAY).display.startsWith("No station"));
    }

    @Test
    void rightClickOpensTheMenuOrTheRadar() {
        BlockPos logger = AT.get(InstrumentType.DATA_LOGGER);
        // A use at the logger's coordinates, driven as the player; its reply is the first payload
        // since clear.
        HostStart.playerLine(GAME.server, player, "use " + logger.getX() + " " + logger.getY() + " " + logger.getZ());
        InstrumentPayloads.View view = assertInstanceOf(InstrumentPayloads.View.class, VIEWS.get(0));
        assertTrue(view.open());
        // The view names its instrument by the type's ordinal.
        assertEquals(InstrumentType.DATA_LOGGER.ordinal(), view.instrument());
        assertTrue(view.lines().get(0).startsWith("Channel A: "), view.lines().get(0));
        BlockPos radar = AT.get(InstrumentType.DOPPLER_RADAR);
        HostStart.playerLine(GAME.server, player, "use " + radar.getX() + " " + radar.getY() + " " + radar.getZ());
        // The radar answers with a RadarView instead, as the second payload collected.
        InstrumentPayloads.RadarView rv = assertInstanceOf(InstrumentPayloads.RadarView.class, VIEWS.get(1));
        assertEquals(radar, rv.radarPos());
    }

    private static void act(InstrumentType t, int action, int arg) {
        // Sends a menu action payload to the server as if from this player; the server replies
        // with a View payload that lands in VIEWS.
        NetworkRegistry.toServer(player, new InstrumentPayloads.Action(AT.get(t), action, arg));
    }

    @Test
    void menuActionsSetResetLaunchAndCommand() {
        act(InstrumentType.ALARM_INTERFACE, InstrumentPayloads.Action.THRESHOLD, 40);
        // Asking for 40 leaves 15, so the alarm interface's threshold is capped at 15.
        assertEquals(15, be(InstrumentType.ALARM_INTERFACE).threshold);
        act(InstrumentType.TORNADO_SIREN, InstrumentPayloads.Action.THRESHOLD, 2);
        // For the siren, argument 2 selects the StationLogic tornado level.
        assertEquals(StationLogic.SIREN_TORNADO, be(InstrumentType.TORNADO_SIREN).threshold);
        // Every action answers with a fresh view, not an opening one.
        assertFalse(((InstrumentPayloads.View) VIEWS.get(1)).open());

        assertTrue(be(InstrumentType.SEISMOGRAPH).historyCount > 0);
        act(InstrumentType.SEISMOGRAPH, InstrumentPayloads.Action.RESET, 0);
        // Reset empties the history count to zero.
        assertEquals(0, be(InstrumentType.SEISMOGRAPH).historyCount);
        // Out of reach (more than 12 blocks away), actions do nothing.
        act(InstrumentType.ANEMOMETER, InstrumentPayloads.Action.RESET, 0);
        assertTrue(be(InstrumentType.ANEMOMETER).historyCount > 0);

        // A survival player without a balloon cannot launch.
        act(InstrumentType.BALLOON_LAUNCHER, InstrumentPayloads.Action.LAUNCH, 0);
        // The refusal is the first overlay message since clear.
        assertEquals("You need a weather balloon.", OVERLAY.get(0));

        // The creative controller runs its command for an operator in creative mode only.
        player.setGameMode(GameType.CREATIVE);
        WeatherManager wm = WeatherManager.get(LEVEL);
        int before = wm.tornadoes().size();
        act(InstrumentType.CREATIVE_CONTROLLER, InstrumentPayloads.Action.CREATIVE, 0);
        // Argument 0 spawns one tornado.
        assertEquals(before + 1, wm.tornadoes().size());
        act(InstrumentType.CREATIVE_CONTROLLER, InstrumentPayloads.Action.CREATIVE, 14);
        // Argument 14 clears every tornado, so the count drops to zero rather than by one.
        assertEquals(0, wm.tornadoes().size());
        player.setGameMode(GameType.SURVIVAL);
        act(InstrumentType.CREATIVE_CONTROLLER, InstrumentPayloads.Action.CREATIVE, 0);
        // Back in survival the same command is refused and nothing spawns.
        assertEquals(0, wm.tornadoes().size());
    }

    @Test
    void redstoneAndComparatorsReadTheInstrument() {
        BlockPos anemometer = AT.get(InstrumentType.ANEMOMETER);
        // The field is set directly, with no tick, so the block's redstone methods must read it
        // straight from the entity.
        be(InstrumentType.ANEMOMETER).redstone = 7;
        var state = LEVEL.getBlockState(anemometer);
        assertEquals(7, state.getSignal(LEVEL, anemometer, Direction.NORTH));
        assertEquals(7, state.getAnalogOutputSignal(LEVEL, anemometer, Direction.NORTH));
        // The block north of the anemometer sees the signal as a neighbour input.
        assertTrue(LEVEL.hasNeighborSignal(anemometer.north()));
        // A barometer gives no output at all.
        BlockPos barometer = AT.get(InstrumentType.BAROMETER);
        be(InstrumentType.BAROMETER).redstone = 7;
        // Even with a non-zero redstone field, the barometer reports no direct or comparator
        // output.
        assertFalse(LEVEL.getBlockState(barometer).isSignalSource());
        assertFalse(LEVEL.getBlockState(barometer).hasAnalogOutputSignal());
        // Resets the anemometer's output so its signal does not carry into tests that run after
        // this one.
        be(InstrumentType.ANEMOMETER).redstone = 0;
    }
}

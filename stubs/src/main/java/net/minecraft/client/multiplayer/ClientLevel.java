// Stand-in of the host (Minecraft): the level as the client sees it. With the integrated server in the same JVM it
// shares the server level's blocks, time and weather, and holds its own copies of the entities and block entities the
// server has in the player's view: made and kept in step once a client tick, as the game's entity tracker and
// block-entity updates do, and ticked here. The server's player of this client is the client's own player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {

    private final ServerLevel server;
    /** The copies of the server's entities, by id, with the position and rotation last sent for them. */
    private final Map<Integer, Tracked> tracked = new HashMap<>();
    /** The copies of the server's block entities, by position. */
    private final Map<BlockPos, BlockEntityCopy> blockEntities = new HashMap<>();

    private static final class Tracked {
        final Entity copy;
        Vec3 pos;
        float yRot, xRot;

        Tracked(Entity copy, Entity from) {
            this.copy = copy;
            this.pos = from.position();
            this.yRot = from.getYRot();
            this.xRot = from.getXRot();
        }
    }

    private record BlockEntityCopy(BlockEntity source, BlockEntity copy, BlockEntityTicker<BlockEntity> ticker) {
    }

    public ClientLevel(ServerLevel server) {
        super(server);
        this.server = server;
        server.addBlockChangeListener(this::setBlocksDirty);
    }

    /** The client's copy of the block entity there (null until its chunk reached the client). */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntityCopy c = blockEntities.get(pos);
        return c == null ? null : c.copy();
    }

    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    /** The block entities the client holds (the renderer draws those near the camera). */
    public List<BlockEntity> blockEntitiesForRendering() {
        List<BlockEntity> out = new ArrayList<>();
        for (BlockEntityCopy c : blockEntities.values()) out.add(c.copy());
        return out;
    }

    /**
     * The client's tick: the block entities of the chunks in view reach the client and the packets the server sent
     * are handled; the entities tick (riders after their vehicle); the tracker brings the copies in step with the
     * server's entities; the block entities' client tickers run.
     */
    public void tickEntities() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        ServerPlayer viewer = connection == null ? null : connection.serverPlayer();
        if (viewer != null) trackBlockEntities(viewer);
        if (connection != null) connection.handlePackets(this);
        for (Entity e : entitySnapshot()) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tick();
            for (Entity rider : new ArrayList<>(e.getPassengers())) if (!rider.isRemoved()) rider.rideTick();
        }
        if (viewer != null) trackEntities(viewer, mc.player);
        dropRemovedEntities();
        for (BlockEntityCopy c : new ArrayList<>(blockEntities.values())) {
            if (c.ticker() != null && !c.copy().isRemoved()) {
                c.ticker().tick(this, c.copy().getBlockPos(), c.copy().getBlockState(), c.copy());
            }
        }
    }

    private static boolean inView(ServerPlayer viewer, int chunkX, int chunkZ) {
        return Math.abs((viewer.getBlockX() >> 4) - chunkX) <= ServerLevel.VIEW_DISTANCE
                && Math.abs((viewer.getBlockZ() >> 4) - chunkZ) <= ServerLevel.VIEW_DISTANCE;
    }

    // ------------------------------------------------------------------ entities

    /**
     * The server's entities in view (not players) get a copy here, made from their type with the same id, and
     * the copies follow them: position and rotation (through the copy's interpolation, if it has one) and motion,
     * but for a vehicle this client's player controls (the client moves it); synced data; passengers (this client's
     * server player rides as the client's own player). A copy whose entity is gone or out of view is removed.
     */
    private void trackEntities(ServerPlayer viewer, Player self) {
        Map<Integer, Entity> seen = new HashMap<>();
        for (Entity e : server.getAllEntities()) {
            if (!(e instanceof Player) && inView(viewer, e.getBlockX() >> 4, e.getBlockZ() >> 4)) seen.put(e.getId(), e);
        }
        tracked.entrySet().removeIf(t -> {
            if (seen.containsKey(t.getKey()) && !t.getValue().copy.isRemoved()) return false;
            t.getValue().copy.remove(Entity.RemovalReason.DISCARDED);
            return true;
        });
        for (Entity e : seen.values()) {
            Tracked t = tracked.get(e.getId());
            if (t == null) {
                Entity copy = e.getType().create(this, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                copy.setDeltaMovement(e.getDeltaMovement());
                copy.setOnGround(e.onGround());
                copy.getEntityData().assignValues(e.getEntityData());
                tracked.put(e.getId(), new Tracked(copy, e));
                addFreshEntity(copy);
                continue;
            }
            Entity copy = t.copy;
            // A vehicle this client's player controls is moved here: the server's moves of it are not applied.
            if (!copy.isLocalInstanceAuthoritative()) {
                if (!e.position().equals(t.pos) || e.getYRot() != t.yRot || e.getXRot() != t.xRot) {
                    t.pos = e.position();
                    t.yRot = e.getYRot();
                    t.xRot = e.getXRot();
                    InterpolationHandler steps = copy.getInterpolation();
                    if (steps != null) {
                        steps.interpolateTo(t.pos, t.yRot, t.xRot);
                    } else {
                        copy.setPos(t.pos);
                        copy.setYRot(t.yRot);
                        copy.setXRot(t.xRot);
                    }
                }
                copy.setDeltaMovement(e.getDeltaMovement());
                copy.setOnGround(e.onGround());
            }
            copy.getEntityData().assignValues(e.getEntityData());
        }
        for (Entity e : seen.values()) {
            Tracked t = tracked.get(e.getId());
            if (t == null) continue;
            List<Entity> riders = new ArrayList<>();
            for (Entity p : e.getPassengers()) {
                Tracked r = tracked.get(p.getId());
                Entity rider = p == viewer ? self : r == null ? null : r.copy;
                if (rider != null) riders.add(rider);
            }
            if (riders.equals(t.copy.getPassengers())) continue;
            for (Entity p : new ArrayList<>(t.copy.getPassengers())) if (!riders.contains(p)) p.stopRiding();
            for (Entity p : riders) if (p.getVehicle() != t.copy) p.startRiding(t.copy);
        }
    }

    // ------------------------------------------------------------------ block entities

    /**
     * Each block entity of the server's chunks in view that the client has no copy of gets one, made from its type
     * and filled from its update tag (as when its chunk reaches the client), then loaded, with the ticker its block
     * gives the client side; copies follow their block's state; those whose block entity is gone or out of view
     * are removed.
     */
    private void trackBlockEntities(ServerPlayer viewer) {
        Set<BlockPos> seen = new HashSet<>();
        for (LevelChunk chunk : allChunks()) {
            if (!inView(viewer, chunk.x(), chunk.z())) continue;
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (be.isRemoved()) continue;
                BlockPos pos = be.getBlockPos();
                seen.add(pos);
                BlockEntityCopy c = blockEntities.get(pos);
                if (c != null && c.source() == be) {
                    c.copy().setBlockState(be.getBlockState());
                    continue;
                }
                if (c != null) c.copy().setRemoved();
                blockEntities.put(pos, copyOf(be));
            }
        }
        blockEntities.values().removeIf(c -> {
            if (seen.contains(c.copy().getBlockPos())) return false;
            c.copy().setRemoved();
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    private BlockEntityCopy copyOf(BlockEntity source) {
        BlockState state = source.getBlockState();
        BlockEntity copy = source.getType().create(source.getBlockPos(), state);
        copy.setLevel(this);
        copy.handleUpdateTag(new ValueInput(source.getUpdateTag(registryAccess())));
        copy.onLoad();
        BlockEntityTicker<BlockEntity> ticker = state.getBlock() instanceof EntityBlock eb
                ? (BlockEntityTicker<BlockEntity>) eb.getTicker(this, state, (BlockEntityType<BlockEntity>) copy.getType())
                : null;
        return new BlockEntityCopy(source, copy, ticker);
    }

    /** What falls at the position, as the client's weather effects and renderer ask it. */
    @Override
    public Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        return super.getPrecipitationAt(pos);
    }

    /** A block changed in view (its block update reached the client): its section is redrawn (headless: nothing). */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Each client tick: the weather's particles and sounds near the camera (headless: none). */
    public void tickWeatherEffects() {
    }
}

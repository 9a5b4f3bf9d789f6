/*
 * Keeps a shared deflector registry in step with this block entity and flags the block as engaged
 * while a tornado is near. On load the position and apex flag go into the server or client
 * registry, and removal takes the position out of the same one. The server tick reads the tornado
 * list from the weather manager and writes the ENGAGED property.
 */
package com.miredor.disasters.block.entity;

import com.miredor.disasters.block.TornadoDeflectorBlock;
import com.miredor.disasters.disaster.Deflectors;
import com.miredor.disasters.registry.DDBlocks;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Registers itself with {@link Deflectors} and tracks per-block engagement in its block state. */
public class DeflectorBlockEntity extends BlockEntity {
    public DeflectorBlockEntity(BlockPos pos, BlockState state) {
        super(DDBlocks.DEFLECTOR_BE.get(), pos, state);
    }

    /**
     * Apex comes from the block itself; any block that is not a TornadoDeflectorBlock counts as
     * non-apex.
     */
    public boolean isApex() {
        return getBlockState().getBlock() instanceof TornadoDeflectorBlock b && b.isApex();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Server and client keep separate registries, so each side must register on its own; with
        // no level yet, nothing is registered.
        if (level instanceof ServerLevel server) {
            Deflectors.register(server, worldPosition, isApex());
        } else if (level != null) {
            Deflectors.registerClient(worldPosition, isApex());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel server) {
            Deflectors.unregister(server, worldPosition);
        } else if (level != null) {
            Deflectors.unregisterClient(worldPosition);
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DeflectorBlockEntity be) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // staggered: checked once every 10 ticks per block
        if ((server.getGameTime() + pos.hashCode()) % 10 != 0) {
            return;
        }
        WeatherManager m = WeatherManager.get(server);
        boolean engaged = false;
        // reach a little past the influence radius so engagement starts as the
        // centre approaches rather than the instant it arrives
        double reach = Deflectors.radius(be.isApex()) * 1.25;
        for (TornadoState t : m.tornadoes()) {
            double dx = t.x - pos.getX();
            double dz = t.z - pos.getZ();
            // Distance is horizontal only, and squared values are compared to avoid a square root;
            // the first tornado in reach ends the search.
            if (dx * dx + dz * dz < reach * reach) {
                engaged = true;
                break;
            }
        }
        // The block is only rewritten when the flag flips, since each setBlock with flag 3 updates
        // neighbours and is sent to clients.
        if (state.getValue(TornadoDeflectorBlock.ENGAGED) != engaged) {
            level.setBlock(pos, state.setValue(TornadoDeflectorBlock.ENGAGED, engaged), 3);
        }
    }
}

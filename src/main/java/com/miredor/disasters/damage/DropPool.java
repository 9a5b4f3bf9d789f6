package com.miredor.disasters.damage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared item pool for broken blocks.
 *
 * <p>Drops are queued per level in 16×16 column cells, where matching stacks merge
 * before anything spawns. {@link #flush} spawns at most {@link #SPAWNS_PER_TICK}
 * stacks per tick, holding partial stacks for up to {@link #HOLD_TICKS} so more
 * drops can merge in. Once {@link #MAX_LIVE} pool items are alive, leftovers top up
 * live items nearby instead of spawning new ones.
 */
public final class DropPool {

	/** 16×16 horizontal columns per cell. */
	private static final int CELL_SHIFT = 4;
	/** ~5 s for partial stacks to collect more items before spawning. */
	private static final int HOLD_TICKS = 100;
	/** At most this many stacks spawn per level per tick. */
	private static final int SPAWNS_PER_TICK = 24;
	/** Above this many live pool items, flushes top up instead of spawning more. */
	private static final int MAX_LIVE = 300;
	/** Top-up radius: a leftover stack may join live items within this distance. */
	private static final double TOP_UP_RANGE = 32.0;
	/** Cap on waiting stacks; past it, new drops are discarded. */
	private static final int MAX_PENDING = 2048;

	private static final class Pending {
		ItemStack stack;
		double x, y, z;
		long born;
	}

	private static final class Pool {
		final Long2ObjectMap<List<Pending>> cells = new Long2ObjectOpenHashMap<>();
		final List<WeakReference<ItemEntity>> live = new ArrayList<>();
		int pending;
	}

	/** Weak: the pool of an unloaded level goes away with it. */
	private static final Map<ServerLevel, Pool> POOLS = new WeakHashMap<>();

	private DropPool() {
	}

	/** Enqueue a failed block's drops. */
	public static void add(ServerLevel level, BlockPos pos, BlockState state) {
		for (ItemStack stack : Block.getDrops(state, level, pos, null)) {
			add(level, pos, stack);
		}
	}

	/** Enqueue one stack, topping up matching waiting stacks in the cell first. */
	public static void add(ServerLevel level, BlockPos pos, ItemStack stack) {
		if (stack.isEmpty()) return;
		Pool pool = POOLS.computeIfAbsent(level, l -> new Pool());
		// Cell x goes in the high 32 bits; z is masked so a negative cell z can't overwrite them.
		// Block x -20 falls in cell -2.
		long key = ((long) (pos.getX() >> CELL_SHIFT) << 32)
				| ((pos.getZ() >> CELL_SHIFT) & 0xFFFF_FFFFL);
		List<Pending> cell = pool.cells.computeIfAbsent(key, k -> new ArrayList<>(4));

		// Work on a copy so the caller's stack is left unchanged.
		ItemStack rest = stack.copy();
		for (Pending p : cell) {
			if (rest.isEmpty()) return;
			if (ItemStack.isSameItemSameComponents(p.stack, rest)
					&& p.stack.getCount() < p.stack.getMaxStackSize()) {
				int move = Math.min(rest.getCount(), p.stack.getMaxStackSize() - p.stack.getCount());
				p.stack.grow(move);
				rest.shrink(move);
			}
		}
		// Once MAX_PENDING stacks wait, whatever is left of this drop is not queued.
		while (!rest.isEmpty() && pool.pending < MAX_PENDING) {
			Pending p = new Pending();
			p.stack = rest.split(rest.getMaxStackSize());
			p.x = pos.getX() + 0.5;
			p.y = pos.getY() + 0.5;
			p.z = pos.getZ() + 0.5;
			p.born = level.getGameTime();
			cell.add(p);
			pool.pending++;
		}
	}

	/** Drain the level's pending stacks into the world. */
	public static void flush(ServerLevel level) {
		Pool pool = POOLS.get(level);
		if (pool == null || pool.pending == 0) return;
		// Prune despawned or picked-up items before checking them against MAX_LIVE.
		pool.live.removeIf(r -> {
			ItemEntity e = r.get();
			return e == null || e.isRemoved();
		});
		long now = level.getGameTime();
		int spawned = 0;
		var it = pool.cells.long2ObjectEntrySet().iterator();
		// A flush can stop partway through a cell; the rest of it waits for later ticks.
		while (it.hasNext() && spawned < SPAWNS_PER_TICK) {
			List<Pending> cell = it.next().getValue();
			var pi = cell.iterator();
			while (pi.hasNext() && spawned < SPAWNS_PER_TICK) {
				Pending p = pi.next();
				// Young partial stacks keep collecting; full or held-long-enough ones spawn.
				if (p.stack.getCount() < p.stack.getMaxStackSize()
						&& now - p.born < HOLD_TICKS && now >= p.born) continue;
				pi.remove();
				pool.pending--;
				spawned++;
				if (pool.live.size() < MAX_LIVE) {
					ItemEntity e = new ItemEntity(level, p.x, p.y, p.z, p.stack);
					e.setDefaultPickUpDelay();
					// Tracked only when the level accepted the entity.
					if (level.addFreshEntity(e)) pool.live.add(new WeakReference<>(e));
				} else {
					// Over budget: merge into live items in range instead of spawning.
					topUp(pool, p);
				}
			}
			if (cell.isEmpty()) it.remove();
		}
	}

	private static void topUp(Pool pool, Pending p) {
		for (WeakReference<ItemEntity> r : pool.live) {
			if (p.stack.isEmpty()) return;
			ItemEntity e = r.get();
			if (e == null) continue;
			ItemStack there = e.getItem();
			if (e.distanceToSqr(p.x, p.y, p.z) < TOP_UP_RANGE * TOP_UP_RANGE
					&& ItemStack.isSameItemSameComponents(there, p.stack)
					&& there.getCount() < there.getMaxStackSize()) {
				int move = Math.min(p.stack.getCount(), there.getMaxStackSize() - there.getCount());
				// The grown copy goes through setItem instead of changing the entity's stack in
				// place.
				ItemStack grown = there.copy();
				grown.grow(move);
				e.setItem(grown);
				p.stack.shrink(move);
			}
		}
	}
}

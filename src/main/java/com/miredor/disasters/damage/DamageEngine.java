package com.miredor.disasters.damage;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.disaster.Deflectors;
import com.miredor.disasters.entity.DebrisEntity;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.TornadoLogic;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Converts simulated wind into terrain damage. Each tick every grounded tornado samples
 * random positions around its core and subvortices; a sampled block breaks when the
 * wind there, with random gusting, beats its wind resistance.
 */
public final class DamageEngine {

	private DamageEngine() {
	}

	/**
	 * Scratch object handed to every Fields.wind call instead of allocating one per sample; being
	 * a shared static, tick must not run on two levels at once.
	 */
	private static final Fields.Wind TMP = new Fields.Wind();

	/** Remaining block-break allowance for legendary tornadoes this tick (from LegendBudget). */
	private static int legendBreaksLeft;

	public static void tick(ServerLevel level, WeatherManager m) {
		DDConfig.Server cfg = DDConfig.SERVER;
		if (!cfg.terrainDamage.get() || m.tornadoes().isEmpty()) {
			return;
		}

		// Timer start is taken before any tornado runs, so the recorded time covers every storm's
		// damage this tick, not only the legendary ones.
		long budgetWatchdog = System.nanoTime();
		// Count the tornadoes that can do damage this tick so the op budget can be split.
		int active = 0;
		int legends = 0;
		for (TornadoState t : m.tornadoes()) {
			// Must stay identical to the filter in the second loop, or the split counts storms
			// that never spend ops.
			if (!t.onGround() || t.maxWind <= 28.0F || Deflectors.isHeld(level, t)) {
				continue;
			}
			active++;
			if (t.isLegendary()) {
				legends++;
			}
		}
		if (active == 0) {
			return;
		}
		int budget = cfg.damageOpsPerTick.get();
		// The floor of 6 can overspend the budget: with 20 ops and 5 storms each takes 6, then 6,
		// 6, 2 and the fifth gets nothing.
		int perTornado = Math.max(6, budget / active);
		// Extra ops are taken from the full budget before the loop spends it, e.g. budget 200 and
		// scale 1.5 with 2 legends gives 50 extra each.
		int legendExtra = legends == 0 ? 0
				: (int) (budget * (LegendBudget.scale(level) - 1.0) / legends);
		// One allowance shared by all legendary storms this tick; earlier storms in the list can
		// use it up.
		legendBreaksLeft = LegendBudget.breakCap();

		RandomSource r = m.random();
		for (TornadoState t : m.tornadoes()) {
			if (!t.onGround() || t.maxWind <= 28.0F || Deflectors.isHeld(level, t)) {
				continue;
			}
			int ops = Math.min(perTornado, budget);
			damageAround(level, m, t, t.isLegendary() ? ops + legendExtra : ops, r);
			budget -= perTornado;
			if (budget <= 0) {
				break;
			}
		}
		if (legends > 0) {
			LegendBudget.record(System.nanoTime() - budgetWatchdog);
		}
	}

	private static void damageAround(ServerLevel level, WeatherManager m, TornadoState t, int ops, RandomSource r) {
		double vmax = t.maxWind * Fields.phaseStrength(t);
		double rc = Math.max(2.0F, t.coreRadius);
		// The damage swath widens with peak wind, capped at six core radii.
		double swath = Math.min(rc * 6.0, rc * Math.pow(Math.max(1.0, vmax / 27.0), 1.6129032258064517));
		// El Reno keeps a narrower swath and concentrates its damage in the subvortices.
		boolean elReno = t.isElReno();
		float subShare = elReno ? 0.6F : 0.3F;
		double subReach = elReno ? Fields.subvortexRadius(t) * 2.2 : Math.max(2.0, rc * 0.3);
		if (elReno) swath = Math.min(swath, rc * 2.0);
		boolean legend = boosted(t);
		boolean moore = t.kind == 3;
		boolean jarrell = t.kind == 4;
		// Moore and Jarrell spend more samples per tick than other storms.
		if (moore || jarrell) {
			ops = (int) (ops * (moore ? 1.4 : 1.3));
		}
		// breakShare scales the final break chance; weak and sure are the fractions of resistance
		// where failure starts and becomes certain; tearOn is the tear-through step count, 0
		// disabling it.
		double breakShare = moore ? 1.0 : (legend ? 0.9 : 0.55);
		double weak = legend ? 0.78 : 0.88;
		double sure = legend ? 1.08 : 1.20;
		int tearOn = moore ? 6 : (legend ? 4 : 0);
		double[] sx = new double[8];
		double[] sz = new double[8];
		// nsub is the number of filled sx/sz entries and bounds the index picked below.
		int nsub = Fields.subvortices(t, m.time(), sx, sz);
		// Collects block ids for the client burst payload, capped at 48 where sent.
		IntArrayList burst = new IntArrayList();
		double burstX = 0, burstY = 0, burstZ = 0;
		int broken = 0;
		double maxIndicated = 0;

		for (int i = 0; i < ops; i++) {
			if (legend && legendBreaksLeft <= 0) break;  // legendary break allowance used up
			double x, z;
			if (nsub > 0 && r.nextFloat() < subShare) {
				// Hit a random point within reach of one subvortex, uniform over the disc.
				int k = r.nextInt(nsub);
				double rr = Math.sqrt(r.nextDouble()) * subReach;
				double a = r.nextDouble() * Math.PI * 2.0;
				x = sx[k] + Math.cos(a) * rr;
				z = sz[k] + Math.sin(a) * rr;
			} else {
				double rr;
				// 55% of samples are uniform over the core disc; the rest pick a uniform radius in
				// the outer ring, which puts them more densely near its inner edge.
				if (r.nextFloat() < 0.55f) {
					rr = Math.sqrt(r.nextDouble()) * rc;
				} else {
					rr = rc + r.nextDouble() * (swath - rc);
				}
				double a = r.nextDouble() * Math.PI * 2.0;
				x = t.x + Math.cos(a) * rr;
				z = t.z + Math.sin(a) * rr;
			}
			int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
			// Skips unloaded chunks so sampling never forces a chunk load.
			if (!level.hasChunk(bx >> 4, bz >> 4)) continue;

			int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
			// Columns more than 60 blocks from the storm's ground level are out of reach.
			if (Math.abs(top - t.groundY) > 60) continue;

			int y = top;
			// 40% of samples dig up to 9 blocks below the top instead of hitting the surface.
			if (r.nextFloat() < 0.4f) y = top - r.nextInt(10);

			BlockPos pos = new BlockPos(bx, y, bz);
			BlockState state = level.getBlockState(pos);
			if (state.isAir()) continue;
			if (!exposed(level, pos)) continue;  // only exposed surfaces take wind damage

			Fields.Wind w = Fields.wind(m, x, y + 0.5, z, t.groundY, TMP);
			// Gusting scales horizontal wind by 0.92 to 1.14; only updraft adds, at 35%. 40
			// horizontal with 10 up gives 36.8 to 45.6, plus 3.5.
			double v = w.horizontal() * (0.92 + 0.22 * r.nextDouble())
					+ Math.max(0.0, w.w) * 0.35;
			if (v < 24.0) continue;
			if (Protection.areaProtected(level, pos) || Protection.protectedBlock(level, pos, state)) continue;
			double res = WindResistance.effective(level, pos, state, w.u / Math.max(1.0, v), w.v / Math.max(1.0, v));
			if (res >= WindResistance.NEVER) continue;  // unbreakable

			// Failure chance eases from 0 to 1 between res*weak and res*sure.
			double p = Noise.smoothstep(res * weak, res * sure, v);
			// With res 50 and no boost the ramp runs from 44 to 60, then breakShare 0.55 cuts the
			// chance further.
			if (r.nextDouble() >= p * breakShare) continue;

			int n = fail(level, m, t, pos, state, v, w, r, burst, 0);
			if (n > 0 && tearOn > 0) {
				// The wind keeps tearing through the structure behind the failed block.
				n += tearThrough(level, m, t, pos, v, w, r, burst, tearOn, weak, sure);
			}
			// n may be 0 when a branch of fail declines to remove anything.
			if (legend) legendBreaksLeft -= n;

			if (n > 0) {
				broken += n;
				// Only the sampled block's base resistance counts, not blocks torn through behind
				// it.
				maxIndicated = Math.max(maxIndicated, WindResistance.base(state));
				burstX = x; burstY = y; burstZ = z;
			}
		}

		if (broken > 0) {
			TornadoLogic.recordDamage(t, maxIndicated, broken);
			if (!burst.isEmpty()) sendBurst(level, t, burstX, burstY, burstZ, burst);
		}
	}

	/** True if any face other than the bottom borders air. */
	private static boolean exposed(ServerLevel level, BlockPos pos) {
		for (Direction d : Direction.values()) {
			if (d != Direction.DOWN && level.getBlockState(pos.relative(d)).isAir()) return true;
		}
		return false;
	}

	/**
	 * Fail one block: Jarrell stripping, surface scouring, plain destruction, or removal
	 * as debris with neighbours peeled and log stacks taken along.
	 *
	 * @param depth 0 for the sampled block, >0 for neighbours broken along with it.
	 * @return blocks removed (the block + peeled neighbours + stacked logs).
	 */
	private static int fail(ServerLevel level, WeatherManager m, TornadoState t, BlockPos pos,
							BlockState state, double v, Fields.Wind w, RandomSource r,
							IntArrayList burst, int depth) {
		DDConfig.Server cfg = DDConfig.SERVER;
		Block b = state.getBlock();
		// Runs before every branch, including those that return 0 and leave the block in place.
		Shelter.invalidate(pos);  // the geometry under this shelter is gone, dig or not

		// Jarrell strips surface cover; -1 means the block wasn't handled there.
		if (t.kind == 4 && cfg.groundScouring.get()) {
			int stripped = jarrellStrip(level, pos, state, burst);
			if (stripped >= 0) return stripped;
		}

		// Surface scouring of exposed soil.
		if (WindResistance.scourable(state) && level.getBlockState(pos.above()).isAir()) {
			// Scourable soil under air is handled only here, so with scouring off it is never
			// broken and the tear stops.
			if (!cfg.groundScouring.get()) return 0;
			// Lawn-type surfaces lose their cover and become dirt.
			if (b == Blocks.GRASS_BLOCK || b == Blocks.MYCELIUM || b == Blocks.PODZOL
					|| b == Blocks.FARMLAND || b == Blocks.DIRT_PATH || b == Blocks.MOSS_BLOCK) {
				// Flag 3 updates neighbours and sends the change to clients.
				level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
				burst.add(Block.getId(state));
				return 1;
			}
			boolean moore = t.kind == 3;
			boolean jarrell = t.kind == 4;
			boolean legend = boosted(t);
			double patch = Noise.value3(t.seed, pos.getX() / 5.0, pos.getZ() / 5.0, 0.3);
			// Soil is removed only by strong enough wind inside a noise patch; Moore, Jarrell
			// and legendary storms have lower thresholds.
			if (v < (moore ? 60 : (jarrell || legend ? 70 : 80))
					|| patch < (moore ? -0.3 : (jarrell || legend ? -0.1 : 0.1))) return 0;
			// Depth limit below the surrounding surface; Moore and legendary storms dig deeper.
			int surface = referenceSurface(level, pos);
			// maxScourDepth 3 gives 5 for Moore and 4 for legends; 0 stays 0, and since surface is
			// never below the block, no scouring happens then.
			int depthLimit = cfg.maxScourDepth.get()
					+ (cfg.maxScourDepth.get() > 0 ? (moore ? 2 : (legend ? 1 : 0)) : 0);
			if (surface - pos.getY() >= depthLimit) return 0;
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			launchOrDrop(level, pos, state, w, r, impact(t));
			burst.add(Block.getId(state));
			return 1;
		}

		// Checked before the <= 31 branch, so blocks at 26 or below always take this path.
		if (state.is(BlockTags.LEAVES) || WindResistance.base(state) <= 26.0) {
			level.destroyBlock(pos, cfg.debrisMode.get() == DDConfig.DebrisMode.DROPS);
			if (burst.size() < 48 && r.nextFloat() < 0.5f) burst.add(Block.getId(state));
			return 1;
		}

		// These break without drops and add nothing to the burst.
		if (WindResistance.base(state) <= 31.0 || state.is(Tags.Blocks.GLASS_BLOCKS)) {  // weak blocks and glass just break
			level.destroyBlock(pos, false);
			return 1;
		}

		// Block entities and two-part blocks fall back to vanilla destruction: turning them
		// into debris would strip their contents or delete one half of a pair.
		if (state.hasBlockEntity() || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				|| state.hasProperty(BlockStateProperties.BED_PART)) {
			// Always drops its contents, whatever the debris mode.
			level.destroyBlock(pos, true);
			return 1;
		}

		// Replace the block with its own fluid (or air) and send the old state off as debris.
		level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
		launchOrDrop(level, pos, state, w, r, impact(t));
		if (burst.size() < 48) burst.add(Block.getId(state));
		int count = 1;

		// A block that hung over air may take overhanging horizontal neighbours with it.
		if (depth == 0 && level.getBlockState(pos.below()).isAir()) {
			// count starts at 1, so a cap of 4 peels at most 3 of the 4 neighbours; 8 lets all
			// four go.
			int peel = boosted(t) ? 8 : 4;
			for (Direction d : Direction.Plane.HORIZONTAL) {
				if (count >= peel) break;
				BlockPos n = pos.relative(d);
				BlockState ns = level.getBlockState(n);
				if (ns.isAir() || !level.getBlockState(n.below()).isAir() || Protection.protectedBlock(level, n, ns)) continue;
				double nr = WindResistance.effective(level, n, ns, w.u / Math.max(1.0, v), w.v / Math.max(1.0, v)) * 0.8;
				if (nr < v && r.nextFloat() < 0.6f) count += fail(level, m, t, n, ns, v, w, r, burst, 1);
			}
		}

		// A broken log takes up to six logs stacked above it along.
		if (depth == 0 && state.is(BlockTags.LOGS)) {
			BlockPos up = pos.above();
			for (int i = 0; i < 6 && level.getBlockState(up).is(BlockTags.LOGS); i++) {
				BlockState us = level.getBlockState(up);
				level.setBlock(up, Blocks.AIR.defaultBlockState(), 3);
				launchOrDrop(level, up, us, w, r, impact(t));
				up = up.above();
				count += 1;
			}
		}

		if (r.nextFloat() < 0.15f) {
			level.playSound(null, pos, state.getSoundType().getBreakSound(),
					SoundSource.BLOCKS, 1.0f, 0.8f + r.nextFloat() * 0.3f);
		}
		return count;
	}

	/**
	 * After a block fails, the wind keeps tearing downward or downwind through further
	 * blocks with a slowly decaying gust. Bounded by the legendary break allowance.
	 *
	 * @return extra blocks removed (each via {@link #fail}, depth 1).
	 */
	private static int tearThrough(ServerLevel level, WeatherManager m, TornadoState t, BlockPos from, double v,
								   Fields.Wind w, RandomSource r, IntArrayList burst, int steps, double weak, double sure) {
		int removed = 0;
		BlockPos pos = from;
		// Downwind unit component so the tear walks with the push.
		double ux = w.u / Math.max(1.0, v), uz = w.v / Math.max(1.0, v);
		// Ties between the components go to north or south.
		Direction downwind = Math.abs(ux) > Math.abs(uz)
				? (ux > 0 ? Direction.EAST : Direction.WEST)
				: (uz > 0 ? Direction.SOUTH : Direction.NORTH);
		// The legendary allowance also bounds non-legendary Moore tears.
		for (int k = 0; k < steps && legendBreaksLeft - removed > 0; k++) {
			// 65% of steps go straight down, the rest one block downwind.
			BlockPos next = r.nextFloat() < 0.65f ? pos.below() : pos.relative(downwind);
			BlockState ns = level.getBlockState(next);
			if (ns.isAir()) {
				// Try one block lower; two air blocks in a row end the tear.
				next = next.below();
				ns = level.getBlockState(next);
				if (ns.isAir()) break;
			}
			if (Math.abs(next.getY() - t.groundY) > 60
					|| Protection.areaProtected(level, next) || Protection.protectedBlock(level, next, ns)) break;
			double res = WindResistance.effective(level, next, ns, ux, uz);
			if (res >= WindResistance.NEVER) break;
			// The gust loses 6% of v per step: step 5 uses 70%.
			double gust = v * (1.0 - 0.06 * k);
			if (r.nextDouble() >= Noise.smoothstep(res * weak, res * sure, gust)) break;
			int n = fail(level, m, t, next, ns, gust, w, r, burst, 1);
			if (n <= 0) break;
			removed += n;
			pos = next;
		}
		return removed;
	}

	/** True for legendary storms while legendary destruction is enabled. */
	private static boolean boosted(TornadoState t) {
		return t.isLegendary() && DDConfig.SERVER.legendaryDestruction.get() > 0.0;
	}

	/** Debris impact multiplier; Moore's debris hits harder. */
	private static float impact(TornadoState t) {
		return t.kind == 3 ? 1.5f : 1.0f;
	}

	/**
	 * Jarrell stripping: grass-tier blocks become dirt, dirt and rooted dirt become coarse
	 * dirt, logs become their stripped variant. Light blocks sitting on stripped soil are
	 * cleared. Returns the number of blocks replaced, or {@code -1} for "not handled here".
	 */
	private static int jarrellStrip(ServerLevel level, BlockPos pos, BlockState state, IntArrayList burst) {
		Block b = state.getBlock();

		BlockState stripped = null;
		if (b == Blocks.GRASS_BLOCK || b == Blocks.MYCELIUM || b == Blocks.PODZOL || b == Blocks.FARMLAND
				|| b == Blocks.DIRT_PATH || b == Blocks.MOSS_BLOCK) {
			stripped = Blocks.DIRT.defaultBlockState();
		} else if (b == Blocks.DIRT || b == Blocks.ROOTED_DIRT) {
			stripped = Blocks.COARSE_DIRT.defaultBlockState();
		} else if (state.is(BlockTags.LOGS)) {
			Identifier id = BuiltInRegistries.BLOCK.getKey(b);
			// Already-stripped logs fall through to ordinary handling.
			if (!id.getPath().startsWith("stripped_")) {
				Optional<Block> bare = BuiltInRegistries.BLOCK.getOptional(Identifier
						.fromNamespaceAndPath(id.getNamespace(), "stripped_" + id.getPath()));
				if (bare.isPresent()) {
					// Copying properties keeps the log's axis; stripped logs add nothing to the
					// burst.
					level.setBlock(pos, bare.get().withPropertiesOf(state), 3);
					return 1;
				}
			}
		}

		if (stripped == null) return -1;

		BlockState above = level.getBlockState(pos.above());
		if (!above.isAir() && WindResistance.base(above) <= 26.0) {
			level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 3);
		}
		// A heavier block resting on the soil blocks stripping and hands it back to normal
		// handling.
		if (!level.getBlockState(pos.above()).isAir()) return -1;

		level.setBlock(pos, stripped, 3);

		burst.add(Block.getId(state));
		return 1;
	}

	/**
	 * Reference surface for the scour depth limit: the highest of the block's own height
	 * and four samples 4 blocks out, so one hit can't dig a deep pit.
	 */
	private static int referenceSurface(ServerLevel level, BlockPos pos) {
		int max = pos.getY();
		for (int[] o : new int[][]{{4, 0}, {-4, 0}, {0, 4}, {0, -4}}) {
			int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					pos.getX() + o[0], pos.getZ() + o[1]) - 1;
			max = Math.max(max, h);
		}
		return max;
	}

	/**
	 * Debris disposal: with a player nearby a failed block may become a flying
	 * {@link DebrisEntity}; otherwise it goes to the drop pool unless debris vanishes.
	 */
	private static void launchOrDrop(ServerLevel level, BlockPos pos, BlockState state,
									 Fields.Wind w, RandomSource r, float impact) {
		boolean nearPlayer = false;
		for (var p : level.players()) {
			// Only within 96 blocks of a player does a failed block get a chance to fly as debris.
			if (p.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) < 96.0 * 96.0) {
				nearPlayer = true;
				break;
			}
		}
		if (nearPlayer && DebrisEntity.canSpawnMore() && r.nextFloat() < 0.6f) {
			// A horizontal wind of 40 gives 0.8 blocks per tick; the lift is 0.35 to 0.75 plus 2%
			// of the updraft.
			Vec3 v = new Vec3(w.u * 0.05 * 0.4,
					0.35 + r.nextDouble() * 0.4 + Math.max(0.0, w.w) * 0.02,
					w.v * 0.05 * 0.4);
			DebrisEntity.spawn(level, pos, state, v).impact = impact;
		} else if (DDConfig.SERVER.debrisMode.get() != DDConfig.DebrisMode.VANISH) {
			DropPool.add(level, pos, state);
		}
	}

	/** One payload per storm per tick with up to 48 broken block ids, sent to nearby players. */
	private static void sendBurst(ServerLevel level, TornadoState t, double x, double y, double z, IntArrayList ids) {
		// Only the first 48 ids are sent; players within 1500 blocks receive them.
		int[] arr = ids.size() > 48 ? ids.subList(0, 48).toIntArray() : ids.toIntArray();
		DDPayloads.DebrisBurst payload = new DDPayloads.DebrisBurst(t.id, x, y, z, arr);
		for (var p : level.players()) {
			if (p.distanceToSqr(x, y, z) < 1500.0 * 1500.0) PacketDistributor.sendToPlayer(p, payload);
		}
	}

}

/*
 * Runs the weather hazards for one level, driven by a WeatherManager: each pass loops over the
 * level's players, samples a field or the active systems at the player, skips the player below a
 * threshold, then picks random columns or blocks nearby to change, or hurts or chills nearby
 * entities. All passes draw from the manager's RandomSource. quakes triggers landslide for
 * LANDSLIDE systems in their first tick. drought is a point query that uses the same falloff as
 * heatAndDrought. Block changes in hail, winds, quakes and landslide are gated by the Protection
 * checks.
 */
package com.miredor.disasters.disaster;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.damage.Shelter;
import com.miredor.disasters.damage.WindResistance;
import com.miredor.disasters.registry.DDRegistries;
import com.miredor.disasters.sim.Fields;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.util.Noise;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

/** The secondary hazards that accompany the storm systems: hail, straight-line wind damage, snow and
 *  ice accretion, heat stress and drought, earthquakes and landslides. Each works around the players
 *  in the level and applies its effect directly to the sampled blocks and entities. */
final class Hazards {

    /**
     * Holds only static methods, so the private constructor keeps it from being instantiated.
     */
    private Hazards() {}

    /**
     * One shared instance passed as the output argument of both Fields.wind calls in
     * straightLineWinds, for every player and every sample, rather than a new object per call.
     */
    private static final Fields.Wind TMP = new Fields.Wind();

    /* --------------------------------------------------------------- hail (hazard) */

    static void hail(ServerLevel level, WeatherManager m) {
        // Strength h is the hail field at the player scaled by maxSeverity; for example, a field
        // of 0.5 with maxSeverity 1.0 gives h = 0.5.
        DDConfig.Disaster cfg = DDConfig.SERVER.hailstorms;
        if (!cfg.enabled.get()) return;
        RandomSource r = m.random();
        for (ServerPlayer p : level.players()) {
            double h = Fields.hail(m, p.getX(), p.getZ()) * cfg.maxSeverity.get();
            if (h < 0.05) continue;
            // damage exposed entities
            if (r.nextDouble() < 0.25) {
                // Entities get hit only on a quarter of passes, within 24 blocks horizontally and
                // 8 vertically of the player. Each is hit with chance h*0.18 for 0.5 + 6h damage,
                // so h = 0.5 gives a 9% chance of 3.5 damage.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(24, 8, 24))) {
                    // The sky check is made one block above the entity's position, so anything
                    // under a roof is skipped.
                    if (e.isSpectator() || !level.canSeeSky(e.blockPosition().above())) continue;
                    if (r.nextDouble() > h * 0.18) continue;
                    if (e instanceof ServerPlayer sp && sp.isCreative()) continue;
                    e.hurtServer(level, level.damageSources().source(DDRegistries.HAIL), (float) (0.5 + h * 6.0));
                }
            }
            // Block wear needs the damage option and then runs with chance h*0.6 per player (30%
            // at h = 0.5), trying 3 columns.
            if (!cfg.damage.get() || r.nextDouble() > h * 0.6) continue;
            for (int i = 0; i < 3; i++) {
                // nextInt(33) yields 0..32, so offsets span -16..16 around the player.
                int x = p.getBlockX() + r.nextInt(33) - 16, z = p.getBlockZ() + r.nextInt(33) - 16;
                // Shifting by 4 gives chunk coordinates, so columns in chunks that are not loaded
                // are passed over.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // The WORLD_SURFACE height is one above the highest non-air block, so subtracting
                // 1 lands on that block.
                BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
                BlockState s = level.getBlockState(top);
                // golf-ball wear: cracks glass, shreds crops, strips a few leaves.
                if (Protection.areaProtected(level, top) || Protection.protectedBlock(level, top, s)) continue;
                // The else-if chain tries glass first. Glass breaks without drops only above h =
                // 0.4 with chance h*0.5. Crops and flowers drop items with chance h. Leaves go
                // above h = 0.5 with chance h*0.2.
                boolean glass = s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES);
                if (glass && h > 0.4 && r.nextDouble() < h * 0.5) level.destroyBlock(top, false);
                else if ((s.is(BlockTags.CROPS) || s.is(BlockTags.FLOWERS)) && r.nextDouble() < h)
                    level.destroyBlock(top, true);
                else if (s.is(BlockTags.LEAVES) && h > 0.5 && r.nextDouble() < h * 0.2)
                    level.destroyBlock(top, false);
            }
        }
    }

    /* -------------------------------------------------- straight-line winds (hazard) */

    /** Wind damage to surface blocks around players: where the local wind exceeds a block's
     *  resistance ({@link WindResistance}), the block can be torn out. Work per player is bounded by
     *  a quarter of {@code damageOpsPerTick} (at least 4 samples). */
    static void straightLineWinds(ServerLevel level, WeatherManager m) {
        DDConfig.Server cfg = DDConfig.SERVER;
        if (!cfg.terrainDamage.get()) return;
        RandomSource r = m.random();
        // For example, damageOpsPerTick 40 gives 10 samples per player, while 8 gives 2, which is
        // raised to the floor of 4.
        int budget = Math.max(4, cfg.damageOpsPerTick.get() / 4);
        for (ServerPlayer p : level.players()) {
            // Wind is sampled one block above the player's feet.
            Fields.Wind w = Fields.wind(m, p.getX(), p.getY() + 1, p.getZ(), p.getY(), TMP);
            // Horizontal wind below 26 does nothing here, and source 2 never causes damage from
            // this pass.
            if (w.horizontal() < 26.0 || w.source == 2) continue;
            // source 3 always damages; any other source needs one of the wind damage options
            boolean windthrow = w.source == 3
                || cfg.straightLineWinds.damage.get() || cfg.downbursts.damage.get();
            if (!windthrow) continue;
            for (int i = 0; i < budget; i++) {
                // nextInt(97) spreads the samples over a square from -48 to 48 around the player.
                int x = p.getBlockX() + r.nextInt(97) - 48, z = p.getBlockZ() + r.nextInt(97) - 48;
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // 70% of samples take the top motion-blocking block; the rest go 0 to 5 blocks
                // further down, so blocks under the top layer can also be hit.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1
                      - (r.nextFloat() < 0.3f ? r.nextInt(6) : 0);
                BlockPos pos = new BlockPos(x, y, z);
                BlockState s = level.getBlockState(pos);
                // Air and scourable blocks are skipped by this pass.
                if (s.isAir() || WindResistance.scourable(s)) continue;
                // The player sample w is not read after the check above, so this block sample can
                // reuse TMP.
                Fields.Wind lw = Fields.wind(m, x + 0.5, y + 0.5, z + 0.5, y, TMP);
                // Speed is jittered to between 0.9 and 1.15 times the local horizontal wind.
                double v = lw.horizontal() * (0.9 + 0.25 * r.nextDouble());
                // resistance of this block against wind coming from the local direction
                double res = WindResistance.effective(level, pos, s, lw.u / Math.max(1.0, v), lw.v / Math.max(1.0, v));
                if (v < res * 0.9) continue;           // below the block's resistance nothing gives
                // The chance of giving way follows the ramp from 0.9 to 1.2 times the resistance,
                // scaled by 0.4. For example, with res 30 the ramp spans speeds 27 to 36.
                if (r.nextDouble() > Noise.smoothstep(res * 0.9, res * 1.2, v) * 0.4) continue;
                if (Protection.areaProtected(level, pos) || Protection.protectedBlock(level, pos, s)) continue;
                Shelter.invalidate(pos);   // the block is gone, so the shelter around it changes
                // Drops happen unless debris mode is VANISH, and leaves never drop.
                boolean drops = cfg.debrisMode.get() != DDConfig.DebrisMode.VANISH && !s.is(BlockTags.LEAVES);
                level.destroyBlock(pos, drops);
            }
        }
    }

    /* ----------------------------------------------------------------- snow */

    static void snow(ServerLevel level, WeatherManager m) {
        DDConfig.Disaster cfg = DDConfig.SERVER.blizzards;
        RandomSource r = m.random();
        // The cap of 8 matches the top of the snow LAYERS property, whatever the game rule says.
        int maxLayers = Math.min(8, level.getGameRules().get(GameRules.MAX_SNOW_ACCUMULATION_HEIGHT));
        for (ServerPlayer p : level.players()) {
            double precip = Fields.precip(m, p.getX(), p.getZ());
            // Players with precipitation below 0.25 get no snow around them.
            if (precip < 0.25) continue;
            // Blizzard = the player stands within the radius of an active blizzard system.
            boolean blizzard = false;
            for (SystemState s : m.systems()) {
                if (s.kind == SystemKind.BLIZZARD && s.distSq(p.getX(), p.getZ()) < (double) s.radius * s.radius) {
                    blizzard = true;
                    break;
                }
            }
            // In a blizzard with damage on, the layer cap is raised to at least 4; otherwise it is
            // at most 2 and never above the game rule. For example, with the rule at 1, a damaging
            // blizzard caps at 4 and other snow at 1. With the rule at 0, outside a damaging
            // blizzard no snow is placed or thickened.
            int tries = blizzard ? 8 : 3;
            int cap = blizzard && cfg.damage.get() ? Math.max(maxLayers, 4) : Math.min(maxLayers, 2);
            for (int i = 0; i < tries; i++) {
                // Columns are picked within 32 blocks, and each is checked again for its own
                // precipitation.
                int x = p.getBlockX() + r.nextInt(65) - 32, z = p.getBlockZ() + r.nextInt(65) - 32;
                if (!level.hasChunk(x >> 4, z >> 4) || Fields.precip(m, x, z) < 0.25) continue;
                // getHeightmapPos returns the space just above the top motion-blocking block, so
                // top is where a snow layer sits and top.below() is the surface.
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
                Biome biome = level.getBiome(top).value();
                // Freezable water takes precedence and turns to ice; that try then places no snow.
                if (biome.shouldFreeze(level, top.below(), false)) {
                    level.setBlockAndUpdate(top.below(), Blocks.ICE.defaultBlockState()); // open water freezes
                    continue;
                }
                if (!biome.coldEnoughToSnow(top, level.getSeaLevel())) continue;
                int winter = blizzard ? 0 : Fields.winterKind(m, x, z); // blizzard columns are definitionally snow
                if (winter == 3 || winter == 2) continue;                // these kinds lay no snow
                // Kind 1 lays snow on only one try in three. When the cap is above 1 it skips
                // columns already holding snow, so kind 1 never thickens an existing layer.
                if (winter == 1 && (r.nextInt(3) != 0 || (cap > 1 && level.getBlockState(top).is(Blocks.SNOW)))) continue;
                BlockState s = level.getBlockState(top);
                if (s.is(Blocks.SNOW)) {
                    int layers = s.getValue(SnowLayerBlock.LAYERS);
                    if (layers < cap) level.setBlockAndUpdate(top, s.setValue(SnowLayerBlock.LAYERS, layers + 1));
                } else if (s.isAir() && Blocks.SNOW.defaultBlockState().canSurvive(level, top) && cap > 0) {
                    level.setBlockAndUpdate(top, Blocks.SNOW.defaultBlockState());
                }
            }
            if (blizzard) { // chill exposed entities that can freeze
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(16))) {
                    if (!level.canSeeSky(e.blockPosition().above()) || !e.canFreeze()) continue;
                    // Frost rises by 6 per pass and is capped at 10 past full freezing, so a long
                    // stay fully freezes the entity; a requirement of 140 gives a cap of 150.
                    e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 10, e.getTicksFrozen() + 6));
                }
            }
        }
    }

    /* --------------------------------------------------------- freezing rain (ice) */

    /** Glaze ice and wet-cold: where freezing rain falls, water that the biome would freeze turns to ice,
     *  and exposed entities in snow-cold biomes build up frost to a little over half of full freezing. */
    static void freezingRain(ServerLevel level, WeatherManager m) {
        RandomSource r = m.random();
        for (ServerPlayer p : level.players()) {
            double precip = Fields.precip(m, p.getX(), p.getZ());
            // The precipitation threshold of 0.015 is far below the snow threshold of 0.25, so
            // light freezing rain is enough.
            if (precip < 0.015
                || Fields.winterKind(m, p.getX(), p.getZ()) != 3) continue; // only ice-zone columns glaze
            for (int i = 0; i < 3; i++) {
                int x = p.getBlockX() + r.nextInt(65) - 32, z = p.getBlockZ() + r.nextInt(65) - 32;
                if (!level.hasChunk(x >> 4, z >> 4) || Fields.precip(m, x, z) < 0.015) continue;
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
                // The water under the surface block of a sampled column turns to ice wherever the
                // biome would freeze it.
                if (level.getBiome(top).value().shouldFreeze(level, top.below(), false))
                    level.setBlockAndUpdate(top.below(), Blocks.ICE.defaultBlockState());
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(16))) {
                BlockPos at = e.blockPosition();
                if (!e.canFreeze() || !level.canSeeSky(at.above())
                    || !level.getBiome(at).value().coldEnoughToSnow(at, level.getSeaLevel())) continue;
                // For example, a requirement of 140 gives a limit of 77; frost climbs by 13 per
                // pass up to that limit, and entities already above it are left alone.
                int limit = (int) (e.getTicksRequiredToFreeze() * 0.55);
                if (e.getTicksFrozen() < limit) e.setTicksFrozen(Math.min(limit, e.getTicksFrozen() + 13));
            }
        }
    }

    /* ------------------------------------------------------------ heat / drought */

    static void heatAndDrought(ServerLevel level, WeatherManager m) {
        DDConfig.Server cfg = DDConfig.SERVER;
        RandomSource r = m.random();
        // Day is the first 12500 ticks of each 24000-tick cycle.
        boolean day = (level.getOverworldClockTime() % 24000L) < 12500L;
        for (ServerPlayer p : level.players()) {
            double heat = 0.0, drought = 0.0;
            // Each of heat and drought takes the strongest weighted intensity among systems of its
            // kind that reach the player. The weight ramps from the rim at the radius inward to
            // half the radius.
            for (SystemState s : m.systems()) {
                double d = Math.sqrt(s.distSq(p.getX(), p.getZ()));
                if (s.kind == SystemKind.HEATWAVE && d < s.radius)
                    heat = Math.max(heat, s.intensity * Noise.smoothstep(s.radius, s.radius * 0.5, d));
                else if (s.kind == SystemKind.DROUGHT && d < s.radius)
                    drought = Math.max(drought, s.intensity * Noise.smoothstep(s.radius, s.radius * 0.5, d));
            }
            // thermal stress (non-creative players only)
            if (heat > 0.2 && day && cfg.heatwaves.enabled.get() && !p.isCreative() && !p.isInWater()
                && level.canSeeSky(p.blockPosition().above()) && !p.hasEffect(MobEffects.FIRE_RESISTANCE)) {
                p.causeFoodExhaustion((float) (heat * 0.6));
                if (heat > 0.6) p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, true, false, true));
                // Above 0.85 heat, with damage on, heatstroke deals 1 damage with an 8% chance per
                // pass.
                if (heat > 0.85 && cfg.heatwaves.damage.get() && r.nextDouble() < 0.08)
                    p.hurtServer(level, level.damageSources().source(DDRegistries.HEATSTROKE), 1.0F);
            }
            // drought dries out farmland where no rain falls
            if (drought > 0.2 && cfg.droughts.damage.get()) {
                // Six columns within 24 blocks are tried.
                for (int i = 0; i < 6; i++) {
                    int x = p.getBlockX() + r.nextInt(49) - 24, z = p.getBlockZ() + r.nextInt(49) - 24;
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    // Crops have no collision, so this heightmap ignores them and the position
                    // below is the farmland itself.
                    BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z)).below();
                    BlockState s = level.getBlockState(top);
                    if (s.getBlock() instanceof FarmlandBlock && s.getValue(FarmlandBlock.MOISTURE) > 0
                        && r.nextDouble() < drought * 0.6 && Fields.precip(m, x, z) < 0.05)
                        level.setBlock(top, s.setValue(FarmlandBlock.MOISTURE, Math.max(0, s.getValue(FarmlandBlock.MOISTURE) - 2)), 2);
                }
            }
        }
    }

    /** Drought intensity felt at a point. */
    static double drought(WeatherManager m, double x, double z) {
        // Returns 0 when there are no drought systems; unlike heatAndDrought, no radius check is
        // made before weighting.
        double v = 0.0;
        for (SystemState s : m.systems()) {
            if (s.kind != SystemKind.DROUGHT) continue;
            double d = Math.sqrt(s.distSq(x, z));
            v = Math.max(v, s.intensity * Noise.smoothstep(s.radius, s.radius * 0.5, d));
        }
        return v;
    }

    /* ------------------------------------------------- earthquakes + landslides */

    static void quakes(ServerLevel level, WeatherManager m) {
        DDConfig.Server cfg = DDConfig.SERVER;
        RandomSource r = m.random();
        // landslides act once, on the first tick of their system
        for (SystemState s : m.systems()) {
            // This runs before the earthquake enabled check, so landslides do not depend on that
            // option; landslide checks its own flag.
            if (s.kind == SystemKind.LANDSLIDE && s.age == 1) landslide(level, m, s, r);
        }
        if (!cfg.earthquakes.enabled.get()) return;
        for (ServerPlayer p : level.players()) {
            double shake = Fields.shaking(m, p.getX(), p.getZ());
            if (shake < 0.05) continue;
            // The rumble plays every 10 game ticks, louder with stronger shaking.
            if (level.getGameTime() % 10 == 0)
                level.playSound(null, p.blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.AMBIENT, (float) (0.4 + shake), 0.4F);
            if (!cfg.earthquakes.damage.get()) continue;
            // Tries round down, so shaking below about 0.17 gives none, and shaking of 1.0 gives
            // 6.
            int tries = (int) (shake * 6);
            for (int i = 0; i < tries; i++) {
                // Positions are picked from a box 41 wide and 17 tall centred on the player.
                int x = p.getBlockX() + r.nextInt(41) - 20, y = p.getBlockY() + r.nextInt(17) - 8, z = p.getBlockZ() + r.nextInt(41) - 20;
                BlockPos pos = new BlockPos(x, y, z);
                // isLoaded is used because the picked y varies, not just the column.
                if (!level.isLoaded(pos) || Protection.areaProtected(level, pos)) continue;
                BlockState st = level.getBlockState(pos);
                if (Protection.protectedBlock(level, pos, st)) continue;
                Block b = st.getBlock();
                // A block counts as unsupported only when the block right below it is air.
                boolean unsupported = level.getBlockState(pos.below()).isAir();
                // The chain picks one outcome per block. Glass shatters with chance shake*0.3.
                // Dripstone and lanterns always break with drops. Loose blocks over air fall with
                // chance shake*0.5. Stone cracks to cobblestone above 0.5 shaking, 3.6% at 0.6.
                // Stone bricks crack above 0.4 shaking.
                if ((st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES)) && r.nextDouble() < shake * 0.3) level.destroyBlock(pos, false);
                else if (b == Blocks.POINTED_DRIPSTONE || b == Blocks.LANTERN || b == Blocks.SOUL_LANTERN)
                    level.destroyBlock(pos, true);
                else if (unsupported && (b == Blocks.GRAVEL || st.is(BlockTags.SAND) || b == Blocks.COBBLESTONE || b == Blocks.DIRT)
                    && r.nextDouble() < shake * 0.5) FallingBlockEntity.fall(level, pos, st);
                else if (b == Blocks.STONE && shake > 0.5 && r.nextDouble() < shake * 0.06)
                    level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                else if (b == Blocks.STONE_BRICKS && shake > 0.4 && r.nextDouble() < shake * 0.1)
                    level.setBlock(pos, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
            }
        }
    }

    /** A slope giving way: a one-shot, bounded mass of surface blocks around the system's centre becomes
     *  falling blocks pushed along the system's direction. */
    static void landslide(ServerLevel level, WeatherManager m, SystemState s, RandomSource r) {
        if (!DDConfig.SERVER.landslides.damage.get()) return;
        int cx = (int) s.x, cz = (int) s.z;
        // The block budget grows with peak; for example, a peak of 0.5 allows 55 blocks.
        int moved = 0, max = (int) (25 + 60 * s.peak);
        double dirX = s.dirX, dirZ = s.dirZ;
        // At most 400 columns are picked within 8 blocks of the centre, even when few blocks
        // qualify.
        for (int i = 0; i < 400 && moved < max; i++) {
            int x = cx + r.nextInt(17) - 8, z = cz + r.nextInt(17) - 8;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            // Up to 3 blocks per column are taken from the top down. The first block that does not
            // qualify breaks the loop before moved is incremented, so moved counts only blocks set
            // falling.
            for (int k = 0; k < 3 && moved < max; k++, moved++) {
                BlockPos pos = new BlockPos(x, top - k, z);
                BlockState st = level.getBlockState(pos);
                if (st.isAir() || !(WindResistance.scourable(st) || st.is(BlockTags.BASE_STONE_OVERWORLD) || st.is(BlockTags.LEAVES))
                    || Protection.areaProtected(level, pos) || Protection.protectedBlock(level, pos, st)) break;
                // Grass blocks fall as dirt; every other block falls as itself.
                FallingBlockEntity fb = FallingBlockEntity.fall(level, pos, st.is(Blocks.GRASS_BLOCK) ? Blocks.DIRT.defaultBlockState() : st);
                // Each falling block gets a horizontal push of 0.35 along the system's direction
                // plus a small lift.
                fb.setDeltaMovement(dirX * 0.35, 0.05, dirZ * 0.35);
                // Falling blocks hurt entities they land on: 1 damage per block fallen, up to 20.
                fb.setHurtsEntities(1.0F, 20);
            }
        }
        // The sound plays once at the centre column, at cloud-base height, whether or not any
        // block moved.
        level.playSound(null, new BlockPos(cx, (int) s.cloudBase, cz), SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 3.0F, 0.5F);
    }
}

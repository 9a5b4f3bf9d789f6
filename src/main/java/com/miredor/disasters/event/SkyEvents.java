package com.miredor.disasters.event;

import com.mojang.serialization.Codec;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.damage.Protection;
import com.miredor.disasters.entity.event.UmbraStalker;
import com.miredor.disasters.net.DDPayloads;
import com.miredor.disasters.registry.DDEntities;
import com.miredor.disasters.registry.DDItems;
import com.miredor.disasters.registry.DDSounds;
import com.miredor.disasters.util.Noise;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Scheduler for the Sky Events block.
 *
 * Each overworld day:
 *   • at dawn, roll the eclipse; at dusk, roll blood-moon and aurora;
 *   • at most one event runs at a time;
 *   • while an event is active, event mobs are spawned around players on a fixed
 *     timer (respecting the mob cap and protected regions);
 *   • the state is saved to a SavedData and synced to clients so the client-side
 *     sky effects can fade the event in and out.
 */
public final class SkyEvents extends SavedData {
    public enum Kind {
        NONE, ECLIPSE, BLOOD_MOON, AURORA;

        /**
         * Ordinals are saved and synced as plain ints, so reordering or inserting constants
         * changes what stored data and packets mean.
         */
        public static final Kind[] VALUES = values();
    }

    public static final SavedDataType<SkyEvents> TYPE = new SavedDataType<>(
        DynamicDisasters.id("sky_events"), SkyEvents::new, CompoundTag.CODEC.xmap(SkyEvents::load, SkyEvents::save), null);

    /** Client-side 0..1 intensities. */
    public static volatile float clientEclipse;
    public static volatile float clientBlood;
    public static volatile float clientAurora;

    public Kind kind = Kind.NONE;
    /**
     * Both are game-time ticks, not day-clock ticks; start may lie in the future, with the kind
     * already set while the event waits to begin.
     */
    public long start, end;
    private long lastRollDay = -1, lastNightRoll = -1;
    private int spawnTimer, syncTimer;

    public static SkyEvents get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static SkyEvents load(CompoundTag t) {
        SkyEvents e = new SkyEvents();
        // An out-of-range stored int is clamped rather than rejected, e.g. 7 loads as AURORA and
        // -2 as NONE.
        e.kind = Kind.VALUES[Math.max(0, Math.min(Kind.VALUES.length - 1, t.getIntOr("kind", 0)))];
        e.start = t.getLongOr("start", 0);
        e.end = t.getLongOr("end", 0);
        e.lastRollDay = t.getLongOr("rollDay", -1);
        e.lastNightRoll = t.getLongOr("nightRoll", -1);
        return e;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("kind", kind.ordinal()); t.putLong("start", start); t.putLong("end", end);
        t.putLong("rollDay", lastRollDay); t.putLong("nightRoll", lastNightRoll);
        return t;
    }

    // ---------- shader factors ----------

    /**
     * Ramping eclipse intensity in [0,1]: eases in and back out, peaking in the
     * middle of the event so the visual never just pops on and off.
     * Returns 0 for any other event kind or a time outside [start,end].
     */
    public static float eclipseFactor(Kind kind, long start, long end, double now) {
        if (kind != Kind.ECLIPSE || now < start || now > end) return 0f;
        // The floor of 1 avoids dividing by zero when end equals start. With the 4,200-tick
        // eclipse, full strength is reached 1,596 ticks in and fading starts at 2,604.
        double f = (now - start) / Math.max(1.0, end - start);
        return (float) (Noise.smoothstep(0, 0.38, f) * (1 - Noise.smoothstep(0.62, 1, f)));
    }

    /**
     * Shared night-event intensity (blood moon & aurora): eases in over the first
     * minute and back out over the last, so the night never hard-switches on.
     */
    public static float nightFactor(Kind kind, Kind want, long start, long end, double now) {
        if (kind != want || now < start || now > end) return 0f;
        // 1,200 ticks is one minute. At the 1,200-tick minimum duration the two ramps overlap, so
        // the peak at the midpoint is 0.5 × 0.5 = 0.25.
        return (float) (Noise.smoothstep(start, start + 1_200, now)
                * (1 - Noise.smoothstep(end - 1_200, end, now)));
    }

    public float eclipse(double now) { return eclipseFactor(kind, start, end, now); }

    /** Ease in/out around the current event window so it doesn't hard-switch. */
    public float blood(double now) { return nightFactor(kind, Kind.BLOOD_MOON, start, end, now); }
    public float aurora(double now) { return nightFactor(kind, Kind.AURORA, start, end, now); }

    /** [eclipse, blood, aurora] for the current side. */
    public static float[] factors(Level level) {
        if (level.isClientSide()) return new float[] { clientEclipse, clientBlood, clientAurora };
        // Other dimensions get a fresh zero array and never touch the saved data.
        if (!(level instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return new float[3];
        long now = sl.getGameTime();
        // The cache is keyed on both the tick and the level instance, so a second ServerLevel
        // never reads the first one's values. Callers get the shared array itself and must not
        // write to it.
        if (now != cacheTick || cacheLevel != sl) {
            SkyEvents e = SkyEvents.get(sl);
            cache = new float[] { e.eclipse(now), e.blood(now), e.aurora(now) };
            cacheTick = now;
            cacheLevel = sl;
        }
        return cache;
    }

    private static float[] cache = new float[3];
    private static long cacheTick = Long.MIN_VALUE;
    private static ServerLevel cacheLevel;

    // ---------- Natural Tech Interference ----------

    /**
     * True while the level's aurora is strong enough to disrupt electronics. During
     * an aurora storm, interference arrives in periodic surges lasting
     * `interferenceSeconds`, then a gap with none, repeating on a fixed cycle.
     * The position is not used.
     */
    public static boolean interference(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        if (!com.miredor.disasters.config.DDConfig.SERVER.electronicsInterference.get()) return false;
        if (level.dimension() != Level.OVERWORLD) return false;
        SkyEvents e = get(level);
        long now = level.getGameTime();
        // The 0.3 threshold drops the faint start and end of the fade ramps.
        if (e.aurora(now) < 0.3f) return false;            // need a real, active aurora
        long period = 1_800L;                               // a surge cycle every 90s
        long burst = com.miredor.disasters.config.DDConfig.SERVER.interferenceSeconds.get() * 20L;
        // now >= start always holds here, because aurora() is 0 outside the window, so the
        // remainder is never negative. With interferenceSeconds = 10, the burst is 200 ticks,
        // giving interference for the first 200 of every 1,800 ticks. A burst of 1,800 or more
        // means interference runs nonstop.
        return (now - e.start) % period < burst;            // periodic surges within the storm
    }

    // ---------- scheduling (server tick) ----------

    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return;
        SkyEvents e = get(level);
        long now = level.getGameTime();
        long dayTime = level.getOverworldClockTime();
        // floorDiv and floorMod keep tod in 0..23,999 even for a negative clock.
        long day = Math.floorDiv(dayTime, 24_000L);
        long tod = Math.floorMod(dayTime, 24_000L);
        RandomSource r = level.getRandom();

        DDConfig.Server cfg = DDConfig.SERVER;
        // 1) end current event
        if (e.kind != Kind.NONE && now > e.end) e.finish(level);
        // 2) roll a new one: at dawn for the eclipse and at dusk for the night events.
        //    Each window is marked as rolled for the day so it rolls exactly once.
        if (e.kind == Kind.NONE) {
            // The 400-tick window gives the roll room to happen even if the exact tick is skipped.
            // The day is marked before rolling, so a failed chance is not retried that day. The
            // eclipse starts at tod 5,000. Rolled at tod 1,000, it starts 4,000 ticks later and
            // ends at tod 9,200, well before the dusk window.
            if (tod >= 1_000 && tod < 1_400 && e.lastRollDay != day) {
                e.lastRollDay = day; e.setDirty();
                if (cfg.solarEclipse.get() && r.nextDouble() < cfg.eclipseChance.get()) {
                    e.begin(level, Kind.ECLIPSE, now + (5_000L - tod), 4_200);
                }
            }
            // Only one night event can start. The aurora is rolled only when the blood-moon roll
            // fails.
            if (tod >= 12_000 && tod < 12_400 && e.lastNightRoll != day) {
                e.lastNightRoll = day; e.setDirty();
                // Blood moon starts at tod 12,800. Rolled at tod 12,000, nightLen is 11,000, so it
                // lasts 10,200 ticks and ends at tod 23,000.
                long nightLen = 23_000L - tod;        // blood moon reliably spans the night
                if (cfg.bloodMoon.get() && r.nextDouble() < cfg.bloodMoonChance.get()) {
                    e.begin(level, Kind.BLOOD_MOON, now + (12_800L - tod), nightLen - 800);
                } else if (cfg.auroraTempest.get() && r.nextDouble() < cfg.auroraChance.get()
                        * (coldPlayers(level) ? 2.0 : 1.0)) {
                    // The aurora runs from tod 13,200 to 20,200. When a player stands where it is
                    // cold enough to snow, the chance is doubled, and a doubled chance of 0.5 or
                    // more is certain.
                    e.begin(level, Kind.AURORA, now + (13_200L - tod), 7_000);
                }
            }
        }
        // 3) spawn ambient event mobs periodically while active
        if (e.kind != Kind.NONE && now >= e.start && ++e.spawnTimer >= 100) {
            e.spawnTimer = 0;
            EventSpawner.spawnAround(level, e, now);
        }
        // 4) periodic sync for late-joiners / drift
        if (++e.syncTimer >= 100) { e.syncTimer = 0; e.sync(level, null); }
    }

    private static boolean coldPlayers(ServerLevel l) {
        for (ServerPlayer p : l.players()) {
            if (l.getBiome(p.blockPosition()).value().coldEnoughToSnow(p.blockPosition(), l.getSeaLevel())) return true;
        }
        return false;
    }

    public void begin(ServerLevel level, Kind k, long startTick, long duration) {
        // Durations under 1,200 ticks are raised to 1,200, matching the one-minute fade ramps.
        kind = k; start = startTick; end = startTick + Math.max(1_200, duration);
        setDirty(); sync(level, null);
        var key = switch (k) { case ECLIPSE -> "eclipse"; case BLOOD_MOON -> "blood_moon"; case AURORA -> "aurora"; default -> null; };
        // begin(NONE) still resets and syncs the state, but sends no message or sound.
        if (key == null) return;
        Component msg = Component.translatable("dynamic_disasters.event." + key + ".start")
            .withStyle(k == Kind.ECLIPSE ? ChatFormatting.DARK_PURPLE : k == Kind.BLOOD_MOON ? ChatFormatting.DARK_RED : ChatFormatting.AQUA);
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(msg);
            var pos = p.blockPosition();
            var sound = switch (k) {
                case ECLIPSE -> com.miredor.disasters.registry.DDSounds.EVENT_ECLIPSE.get();
                case BLOOD_MOON -> com.miredor.disasters.registry.DDSounds.EVENT_BLOOD_MOON.get();
                default -> com.miredor.disasters.registry.DDSounds.EVENT_AURORA.get();
            };
            level.playSound(null, pos, sound, net.minecraft.sounds.SoundSource.AMBIENT, 1f, 1f);
        }
    }

    public void finish(ServerLevel level) {
        // State is cleared and synced before the NONE check, so calling this with no event still
        // resyncs clients.
        Kind old = kind; kind = Kind.NONE; setDirty(); sync(level, null);
        if (old == Kind.NONE) return;
        var key = old == Kind.ECLIPSE ? "eclipse" : old == Kind.BLOOD_MOON ? "blood_moon" : "aurora";
        for (ServerPlayer p : level.players())
            p.sendSystemMessage(Component.translatable("dynamic_disasters.event." + key + ".end").withStyle(ChatFormatting.GRAY));

        // Event mobs with no player within 64 blocks are discarded outright. Mobs near
        // a player, named ones and persistent ones stay and get their end-of-event handling.
        List<Entity> mobs = new ArrayList<>();
        // Mobs are gathered into a list first, so nothing is discarded while the level's entity
        // iteration is still running.
        for (Entity ent : level.getAllEntities())
            if (ent instanceof EventMob && ent.isAlive()) mobs.add(ent);
        for (Entity ent : mobs) {
            boolean seen = level.getNearestPlayer(ent, 64) != null;
            boolean kept = ent.hasCustomName() || (ent instanceof net.minecraft.world.entity.Mob m && m.isPersistenceRequired());
            if (seen || kept) ((EventMob) ent).onEventEnd();   // near a player / kept
            else ent.discard();                                // out of range: just vanish
        }
    }

    public void sync(ServerLevel level, net.minecraft.server.level.ServerPlayer only) {
        var msg = new com.miredor.disasters.net.DDPayloads.SkyEventSync(kind.ordinal(), start, end, level.getGameTime());
        // A null target broadcasts to every player in this level.
        if (only != null) PacketDistributor.sendToPlayer(only, msg);
        else for (ServerPlayer p : level.players()) PacketDistributor.sendToPlayer(p, msg);
    }

    /** Ambient event spawning around players, limited by the event mob cap. */
    static final class EventSpawner {
        private EventSpawner() {}

        static void spawnAround(ServerLevel level, SkyEvents e, long now) {
            int cap = DDConfig.SERVER.eventMobCap.get();
            // A cap of 0 or less turns event spawning off.
            if (cap <= 0 || level.getDifficulty() == Difficulty.PEACEFUL) return;
            float strength = switch (e.kind) {
                case ECLIPSE -> e.eclipse(now);
                case BLOOD_MOON -> e.blood(now);
                case AURORA -> e.aurora(now);
                default -> 0f;
            };
            // The eclipse needs 0.6, which keeps its spawns to the middle part of the event.
            if (strength < (e.kind == Kind.ECLIPSE ? 0.6f : 0.4f)) return;

            RandomSource r = level.getRandom();
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator()) continue;
                AABB near = p.getBoundingBox().inflate(64);
                // The cap counts event mobs within 64 blocks of each player, not across the level,
                // so nearby players share one count.
                List<Mob> present = level.getEntitiesOfClass(Mob.class, near, m -> m instanceof EventMob);
                if (present.size() >= cap) continue;

                int group = 1;
                EntityType<? extends Mob> type;
                float roll = r.nextFloat();
                switch (e.kind) {
                    case ECLIPSE -> {
                        boolean hasEater = present.stream().anyMatch(m -> m.getType() == DDEntities.SUN_EATER.get());
                        // Odds are stalker 30%, watcher 20%, and sun eater 14% only when none is
                        // nearby; moth takes the rest.
                        type = roll < 0.3f ? DDEntities.UMBRA_STALKER.get()
                            : roll < 0.5f ? DDEntities.HALO_WATCHER.get()
                            : roll < 0.64f && !hasEater ? DDEntities.SUN_EATER.get()
                            : DDEntities.ECLIPSE_MOTH.get();
                    }
                    case BLOOD_MOON -> {
                        boolean hasShaman = present.stream().anyMatch(m -> m.getType() == DDEntities.BLOOD_SHAMAN.get());
                        boolean hasPack = present.stream().anyMatch(m -> m.getType() == DDEntities.CRIMSON_HOWLER.get() || m.getType() == DDEntities.BLOODBOUND_MARAUDER.get());
                        // Odds are marauder 20%, gorewing 28%, and shaman 16% only when a howler
                        // or marauder is near and no shaman is; howler takes the rest.
                        type = roll < 0.20f ? DDEntities.BLOODBOUND_MARAUDER.get()
                            : roll < 0.48f ? DDEntities.GOREWING.get()
                            : roll < 0.64f && !hasShaman && hasPack ? DDEntities.BLOOD_SHAMAN.get()
                            : DDEntities.CRIMSON_HOWLER.get();
                        // Howlers come in pairs, or threes 30% of the time.
                        if (type == DDEntities.CRIMSON_HOWLER.get()) group = r.nextFloat() < 0.30f ? 3 : 2;
                    }
                    case AURORA -> {
                        boolean hasGolem = present.stream().anyMatch(m -> m.getType() == DDEntities.STORMGLASS_GOLEM.get());
                        // The golem has a 12% chance and never appears while one is already
                        // nearby.
                        type = !hasGolem && r.nextFloat() < 0.12f ? DDEntities.STORMGLASS_GOLEM.get() : DDEntities.AURORA_WISP.get();
                    }
                    default -> { return; }
                }
                // spawn within ~ 24..48 blocks, on solid ground (flyers anywhere), away from fluids
                boolean flyer = type == DDEntities.ECLIPSE_MOTH.get() || type == DDEntities.AURORA_WISP.get()
                    || type == DDEntities.GOREWING.get() || type == DDEntities.HALO_WATCHER.get();
                // This replaces any group size set earlier. Halo watchers stay single.
                if (type == DDEntities.ECLIPSE_MOTH.get() || type == DDEntities.AURORA_WISP.get() || type == DDEntities.GOREWING.get())
                    group = 1 + r.nextInt(2);                 // small surges of swarming flyers
                double ang = r.nextDouble() * Math.PI * 2;
                double dist = 24 + r.nextDouble() * 24;
                int x = (int) Math.floor(p.getX() + Math.cos(ang) * dist);
                int z = (int) Math.floor(p.getZ() + Math.sin(ang) * dist);
                // Columns in unloaded chunks are skipped rather than loaded.
                if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos pos = new BlockPos(x, y, z);
                if (Protection.areaProtected(level, pos)) continue;
                // Only the centre position is checked for protection, ground and fluid. Group
                // members are offset from it afterwards.
                if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP) && !flyer) continue;
                if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.below()).isEmpty()) continue;

                // Each attempt counts toward the cap even if it fails. With cap 6, 5 present and a
                // group of 3, only one mob is tried.
                for (int i = 0; i < group && present.size() + i < cap; i++) {
                    BlockPos at = pos.offset(r.nextInt(5) - 2, 0, r.nextInt(5) - 2);
                    at = new BlockPos(at.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ()), at.getZ());
                    // Flyers appear 4 to 8 blocks above the surface.
                    if (flyer) at = at.above(4 + r.nextInt(5));
                    Mob mob = type.create(level, EntitySpawnReason.EVENT);
                    if (mob == null) continue;
                    mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, r.nextFloat() * 360f, 0f);
                    // A colliding spot is skipped without retrying.
                    if (!level.noCollision(mob)) continue;
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
                    level.addFreshEntity(mob);
                }
            }
        }
    }

    /** Eclipse glasses clear darkness and blindness and make nearby Umbra stalkers glow. */
    public static void glasses(ServerLevel level) {
        // The glowing outline lasts 30 ticks, so it fades unless this runs again within that time.
        for (ServerPlayer p : level.players()) {
            if (!p.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).is(DDItems.ECLIPSE_GLASSES.get())) continue;
            p.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
            p.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
            // Umbra stalkers within 32 blocks of this player get a short visible outline.
            for (UmbraStalker u : level.getEntitiesOfClass(UmbraStalker.class, p.getBoundingBox().inflate(32)))
                u.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.GLOWING, 30, 0, false, false));
        }
    }

    public static Codec<Kind> kindCodec() {
        // Uses the same clamping as load, so bad ints decode to the nearest valid kind.
        return Codec.INT.xmap(i -> Kind.VALUES[Math.max(0, Math.min(Kind.VALUES.length - 1, i))], Kind::ordinal);
    }
}

/*
 * Drives the client's continuous weather audio from a per-tick call to tick(level, cam), plus a
 * per-frame flush of queued hail impacts. Each continuous sound is a Loop: the tick sets its
 * target position, volume and pitch, and the Loop eases toward them and fades itself by its own
 * distance to the camera. Sirens are keyed by block position and are added or dropped through
 * sirenState. The tornado roar, wind, flood, quake and six hail beds are static singletons created
 * on demand. Hail impacts take their sound from the block surface under a random point near the
 * camera, wait in PENDING for a short random delay, then play as StoneSound instances pinned to
 * one file. stopLoops runs whenever the weather reports inactive, and clear also stops the sirens.
 */
package com.miredor.disasters.client;

import com.miredor.disasters.block.InstrumentType;
import com.miredor.disasters.block.entity.InstrumentBlockEntity;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Continuous weather sounds: a tornado roar steered toward the loudest tornado;
 * per-siren loops at the emitter positions; wind, flood and ground-quake beds
 * around the camera; and layered hail beds with individual stone impacts.
 */
@net.neoforged.fml.common.EventBusSubscriber(
    modid = "dynamic_disasters", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class WeatherSounds {
    private WeatherSounds() {}

    /**
     * A looping sound whose volume and pitch are steered from outside: callers write tx/ty/tz and
     * targetVolume/targetPitch, and tick copies the position and eases toward the targets. Nothing
     * in tick stops it, so a faded Loop keeps playing at the 1e-3 floor until stopNow is called.
     */
    static final class Loop extends AbstractTickableSoundInstance {
        /**
         * Target position, copied to the real x/y/z by place() and on every tick.
         */
        double tx, ty, tz;
        float targetVolume;
        float targetPitch = 1f;
        /**
         * Moves 8% of the remaining gap toward targetVolume per tick, so from 0 toward 1 it
         * reaches about 0.63 after 12 ticks; the emitted volume is this times the distance fade.
         */
        float level;        // smoothed base volume
        /** Audible range: the distance at which the volume fades down to the floor. */
        float range = 64f;

        Loop(SoundEvent event, SoundSource source) {
            super(event, source, RandomSource.create());
            looping = true;
            delay = 0;
            // The same floor tick clamps to, so a faded-out loop stays playing rather than
            // reaching zero.
            volume = 1e-3f;
            attenuation = Attenuation.NONE;
        }

        /**
         * Moves the sound to its target at once, so a loop handed to the sound manager before its
         * first tick starts at the right spot instead of its default position.
         */
        void place() {
            x = tx;
            y = ty;
            z = tz;
        }

        /**
         * Exposes the protected stop() to this class's static code.
         */
        void stopNow() {
            stop();
        }

        @Override
        public void tick() {
            x = tx;
            y = ty;
            z = tz;
            // Exponential easing at 8% of the gap per tick; pitch uses the same rate.
            level += (targetVolume - level) * 0.08f;
            pitch += (targetPitch - pitch) * 0.08f;
            // Custom distance falloff. The NONE attenuation above skips the engine's range
            // curve so we compute the volume per tick against the real camera instead.
            var cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
            double dd = Math.sqrt((x - cam.x) * (x - cam.x) + (y - cam.y) * (y - cam.y) + (z - cam.z) * (z - cam.z));
            // Linear fade from 1 at the emitter to 0 at range, squared on the next line; range is
            // floored at 1 to avoid dividing by zero. Example: range 64 at 32 blocks gives
            // edgeFade 0.5, so volume = level × 0.25.
            float edgeFade = (float) Math.max(0, 1.0 - (dd / Math.max(1f, range)));
            volume = Math.max(1e-3f, Math.min(1f, level * edgeFade * edgeFade));
        }

        @Override
        public boolean canStartSilent() {
            // Lets the engine start a loop whose initial volume is only 1e-3, since every loop
            // begins there and fades in.
            return true;
        }
    }

    /**
     * Active siren loops keyed by an immutable copy of the emitter position; sirenState adds and
     * removes entries, and tick prunes stale ones.
     */
    private static final Map<BlockPos, Loop> SIRENS = new HashMap<>();
    /**
     * Singleton weather loops, created on demand by tick and reset to null by stopLoops.
     */
    private static Loop roar;
    private static Loop wind;
    private static Loop quake;
    private static Loop flood;
    // Hail: three intensity beds crossfade by amount, a roof-material bed takes over
    // indoors, and per-stone clicks are scheduled on top; the surface below decides
    // which stone an impact becomes.
    private static final Loop[] HAIL_BEDS = new Loop[3];   // light / moderate / severe
    private static final Loop[] HAIL_ROOFS = new Loop[3];  // wood / metal / stone
    /**
     * Ground materials a stone can land on. file is the prefix of numbered sound files, gain
     * scales the impact volume, and last holds the previous variant index so the same file is not
     * picked twice in a row; last is mutable and shared by every caller.
     */
    private enum Surface {
        STONE("hail_hit_stone", 1.00f), WOOD("hail_hit_wood", 1.00f), SOFT("hail_hit_soft", 1.00f),
        METAL("hail_hit_metal", 0.90f), GLASS("hail_hit_glass", 0.95f),
        WATER("hail_hit_water", 1.00f), LEAVES("hail_hit_leaves", 1.00f);

        final String file;
        final float gain;
        int last = -1;

        Surface(String file, float gain) {
            this.file = file;
            this.gain = gain;
        }
    }

    // Stone clicks waiting for their due time.
    private static final java.util.List<PendingStone> PENDING = new java.util.ArrayList<>();
    /**
     * One Wind instance reused for the Fields.wind call on every tick.
     */
    private static final com.miredor.disasters.sim.Fields.Wind TMP = new com.miredor.disasters.sim.Fields.Wind();

    /**
     * A queued impact: due is a System.nanoTime deadline, event and file choose the sound, and
     * volume and pitch are already final.
     */
    private record PendingStone(
            long due, net.minecraft.sounds.SoundEvent event, net.minecraft.resources.Identifier file,
            double x, double y, double z, float volume, float pitch) {}

    /** Resolves directly to the given sound file instead of the event's registered variants. */
    static final class StoneSound extends AbstractSoundInstance {
        private final net.minecraft.resources.Identifier file;

        StoneSound(net.minecraft.sounds.SoundEvent event, net.minecraft.resources.Identifier file,
                double sx, double sy, double sz, float volume, float pitch) {
            super(event, SoundSource.WEATHER, RandomSource.create());
            this.file = file;
            x = sx; y = sy; z = sz;
            this.volume = volume;
            this.pitch = pitch;
            attenuation = Attenuation.LINEAR;
        }

        @Nullable
        @Override
        public WeighedSoundEvents getOrResolve(net.minecraft.client.sounds.SoundManager sounds) {
            // Looks up the registered event under this instance's identifier; without a
            // registration the instance falls back to the empty sound.
            soundEvent = sounds.getSoundEvent(identifier);
            // Sound.Type.FILE plays exactly this file, not streamed.
            sound = soundEvent == null ? SoundManager.EMPTY_SOUND
                    : new net.minecraft.client.resources.sounds.Sound(
                            file, net.minecraft.util.valueproviders.ConstantFloat.of(1f),
                            net.minecraft.util.valueproviders.ConstantFloat.of(1f), 1,
                            net.minecraft.client.resources.sounds.Sound.Type.FILE, false, false, 16);
            return soundEvent;
        }
    }


    /**
     * Maps block SoundType objects to hail surfaces by identity. The static block below fills it
     * for known types, and surfaceOf caches any other type on first sight. It must be declared
     * before that block, because static initializers run in text order.
     */
    private static final Map<net.minecraft.world.level.block.SoundType, Surface> BY_SOUND
            = new java.util.IdentityHashMap<>();

    static {
        // Types listed in none of these calls are classified later by bySoundName.
        sort(Surface.STONE, net.minecraft.world.level.block.SoundType.STONE,
                net.minecraft.world.level.block.SoundType.GRAVEL, net.minecraft.world.level.block.SoundType.DEEPSLATE,
                net.minecraft.world.level.block.SoundType.DEEPSLATE_BRICKS,
                net.minecraft.world.level.block.SoundType.DEEPSLATE_TILES,
                net.minecraft.world.level.block.SoundType.POLISHED_DEEPSLATE,
                net.minecraft.world.level.block.SoundType.TUFF, net.minecraft.world.level.block.SoundType.TUFF_BRICKS,
                net.minecraft.world.level.block.SoundType.POLISHED_TUFF,
                net.minecraft.world.level.block.SoundType.CALCITE, net.minecraft.world.level.block.SoundType.BASALT,
                net.minecraft.world.level.block.SoundType.NETHERRACK,
                net.minecraft.world.level.block.SoundType.NETHER_BRICKS,
                net.minecraft.world.level.block.SoundType.NETHER_ORE,
                net.minecraft.world.level.block.SoundType.NETHER_GOLD_ORE,
                net.minecraft.world.level.block.SoundType.GILDED_BLACKSTONE,
                net.minecraft.world.level.block.SoundType.ANCIENT_DEBRIS,
                net.minecraft.world.level.block.SoundType.BONE_BLOCK,
                net.minecraft.world.level.block.SoundType.DRIPSTONE_BLOCK,
                net.minecraft.world.level.block.SoundType.POINTED_DRIPSTONE,
                net.minecraft.world.level.block.SoundType.MUD_BRICKS,
                net.minecraft.world.level.block.SoundType.RESIN_BRICKS,
                net.minecraft.world.level.block.SoundType.DECORATED_POT,
                net.minecraft.world.level.block.SoundType.DECORATED_POT_CRACKED,
                net.minecraft.world.level.block.SoundType.CORAL_BLOCK,
                net.minecraft.world.level.block.SoundType.SULFUR,
                net.minecraft.world.level.block.SoundType.POTENT_SULFUR,
                net.minecraft.world.level.block.SoundType.SULFUR_SPIKE,
                net.minecraft.world.level.block.SoundType.CINNABAR);
        sort(Surface.WOOD, net.minecraft.world.level.block.SoundType.WOOD,
                net.minecraft.world.level.block.SoundType.BAMBOO,
                net.minecraft.world.level.block.SoundType.BAMBOO_WOOD,
                net.minecraft.world.level.block.SoundType.NETHER_WOOD,
                net.minecraft.world.level.block.SoundType.CHERRY_WOOD,
                net.minecraft.world.level.block.SoundType.STEM,
                net.minecraft.world.level.block.SoundType.LADDER,
                net.minecraft.world.level.block.SoundType.SCAFFOLDING,
                net.minecraft.world.level.block.SoundType.HARD_CROP,
                net.minecraft.world.level.block.SoundType.HANGING_SIGN,
                net.minecraft.world.level.block.SoundType.NETHER_WOOD_HANGING_SIGN,
                net.minecraft.world.level.block.SoundType.BAMBOO_WOOD_HANGING_SIGN,
                net.minecraft.world.level.block.SoundType.CHERRY_WOOD_HANGING_SIGN,
                net.minecraft.world.level.block.SoundType.CHISELED_BOOKSHELF,
                net.minecraft.world.level.block.SoundType.SHELF,
                net.minecraft.world.level.block.SoundType.CREAKING_HEART);
        sort(Surface.METAL, net.minecraft.world.level.block.SoundType.METAL,
                net.minecraft.world.level.block.SoundType.IRON,
                net.minecraft.world.level.block.SoundType.ANVIL,
                net.minecraft.world.level.block.SoundType.CHAIN,
                net.minecraft.world.level.block.SoundType.COPPER,
                net.minecraft.world.level.block.SoundType.COPPER_BULB,
                net.minecraft.world.level.block.SoundType.COPPER_GRATE,
                net.minecraft.world.level.block.SoundType.COPPER_GOLEM_STATUE,
                net.minecraft.world.level.block.SoundType.LANTERN,
                net.minecraft.world.level.block.SoundType.NETHERITE_BLOCK,
                net.minecraft.world.level.block.SoundType.LODESTONE,
                net.minecraft.world.level.block.SoundType.HEAVY_CORE,
                net.minecraft.world.level.block.SoundType.SPAWNER,
                net.minecraft.world.level.block.SoundType.TRIAL_SPAWNER,
                net.minecraft.world.level.block.SoundType.VAULT);
        sort(Surface.GLASS, net.minecraft.world.level.block.SoundType.GLASS,
                net.minecraft.world.level.block.SoundType.AMETHYST,
                net.minecraft.world.level.block.SoundType.AMETHYST_CLUSTER,
                net.minecraft.world.level.block.SoundType.SMALL_AMETHYST_BUD,
                net.minecraft.world.level.block.SoundType.MEDIUM_AMETHYST_BUD,
                net.minecraft.world.level.block.SoundType.LARGE_AMETHYST_BUD);
    }

    /**
     * Registers each type for the surface, overwriting any earlier mapping of the same type.
     */
    private static void sort(Surface surface, net.minecraft.world.level.block.SoundType... types) {
        for (var type : types) {
            BY_SOUND.put(type, surface);
        }
    }

    /**
     * Turning a siren off stops and forgets its loop. Turning one on does nothing if a loop
     * already exists at pos, so repeated on-events never stack loops.
     */
    public static void sirenState(BlockPos pos, boolean active) {
        if (!active) {
            Loop l = SIRENS.remove(pos);
            if (l != null) {
                l.stopNow();
            }
            return;
        }
        if (SIRENS.containsKey(pos)) {
            return;
        }
        Loop l = new Loop(com.miredor.disasters.registry.DDSounds.SIREN.get(), SoundSource.BLOCKS);
        l.tx = pos.getX() + 0.5;
        // Emitter sits at the block's horizontal centre, half a block above its top.
        l.ty = pos.getY() + 1.5;
        l.tz = pos.getZ() + 0.5;
        l.place();
        // Audible range from the server config, truncated to whole blocks; beyond it the loop
        // drops to the 1e-3 floor.
        l.range = com.miredor.disasters.config.DDConfig.SERVER.sirenRange.get().intValue();
        // Initial target only; tick replaces it with the configured siren volume times the pulse.
        l.targetVolume = 1f;
        // immutable() keeps the key stable if the caller passed a mutable position.
        SIRENS.put(pos.immutable(), l);
        Minecraft.getInstance().getSoundManager().play(l);
    }

    /**
     * Sirens are updated first so they keep playing when no weather is active. Every other loop is
     * then driven from ClientWeather, and if the weather is inactive they are all stopped before
     * an early return.
     */
    public static void tick(ClientLevel level, Vec3 cam) {
        var mc = Minecraft.getInstance();
        // When set, the siren volume drops to 60%, the roar to 50% and the hail gain to 60%, and
        // each stone is capped at 0.5.
        boolean intensity = com.miredor.disasters.config.DDConfig.CLIENT.limitIntenseSound.get();
        float base = (float) com.miredor.disasters.config.DDConfig.CLIENT.weatherVolume.get().doubleValue();
        float sirenVolume = (float) com.miredor.disasters.config.DDConfig.CLIENT.sirenVolume.get().doubleValue()
                * (intensity ? 0.6f : 1f);
        // Each siren swells with a 180-tick cosine pulse, offset by its position.
        long time = level.getGameTime();
        var it = SIRENS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Loop l = e.getValue();
            // A siren is dropped when its block entity is missing, is no longer a tornado siren or
            // is inactive, or when the engine has both stopped and released its loop.
            boolean gone = !(level.getBlockEntity(e.getKey()) instanceof InstrumentBlockEntity be)
                    || be.type() != InstrumentType.TORNADO_SIREN || !be.active;
            if (gone || (!mc.getSoundManager().isActive(l) && l.isStopped())) {
                l.stopNow();
                it.remove();
            } else {
                // Ranges from 0.72 to 1.0. The max clamps the cosine's negative half flat at 0.72,
                // so the swell fills half of each 180-tick period. A negative hashCode remainder
                // only shifts the phase.
                double swell = 0.72
                        + 0.28 * Math.max(
                        0,
                        Math.cos(
                                (time + e.getKey().hashCode() % 180) * Math.PI * 2 / 180));
                // Sirens ignore the weather volume setting and use only the siren volume.
                l.targetVolume = (float) (sirenVolume * swell);
            }
        }

        ClientWeather w = ClientWeather.INSTANCE;
        // Inactive weather stops every non-siren loop and discards pending stones.
        if (!w.active()) {
            stopLoops();
            return;
        }

        // The loudest tornado drives the roar; firenados are quieter and only
        // carry at close range.
        double best = 0;
        TornadoState nearest = null;
        for (TornadoState tor : w.tornadoes()) {
            double d = Math.sqrt(tor.distSq(cam.x, cam.z));
            // Ground contact weighs 1 against 0.35 aloft, wind saturates at 60, and distance fades
            // linearly to zero at 1100 blocks. Example: a grounded tornado with maxWind 30 at 550
            // blocks gives 1 × 0.5 × 0.5 = 0.25.
            double loud = (tor.onGround() ? 1.0 : 0.35) * Math.min(1.0, tor.maxWind / 60.0) * Math.max(0, 1 - d / 1100);
            if (tor.isFirenado()) {
                // Replaces the regular value: capped at 0.55, saturating at wind 45 and silent
                // beyond 220 blocks.
                loud = 0.55 * Math.min(1.0, tor.maxWind / 45.0) * Math.max(0, 1 - d / 220);
            }
            // The strict comparison keeps the first of equally loud tornadoes.
            if (loud > best) {
                best = loud;
                nearest = tor;
            }
        }
        // Below 0.02 the roar is only faded, not stopped, so it lingers at the floor volume until
        // stopLoops.
        if (nearest != null && best > 0.02) {
            if (roar == null || roar.isStopped()) {
                roar = new Loop(com.miredor.disasters.registry.DDSounds.TORNADO_ROAR.get(), SoundSource.WEATHER);
                mc.getSoundManager().play(roar);
            }
            // The roar comes from the vortex's bearing, parked at most 6 blocks
            // out toward the storm.
            double dx = nearest.x - cam.x, dz = nearest.z - cam.z;
            // Flooring the distance at 1 avoids dividing by zero when the camera sits on the
            // vortex. Example: a storm 300 blocks due east puts the roar 6 blocks east, where the
            // default 64-block range leaves about 0.82 of its level.
            double l = Math.max(1, Math.hypot(dx, dz));
            double near = Math.min(l, 6);
            roar.tx = cam.x + dx / l * near;
            roar.ty = cam.y;
            roar.tz = cam.z + dz / l * near;
            roar.targetVolume = (float) (best * base * (intensity ? 0.5 : 1.0));
        } else if (roar != null) {
            roar.targetVolume = 0f;
        }

        // Wind bed from the wind field at the camera: silent below 10, full at 40,
        // muffled when sheltered.
        double ground = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(cam.x), (int) Math.floor(cam.z));
        // ground, the heightmap top of the camera column, is reused by hail as the roof height.
        // Fields.wind receives the camera height capped at ground.
        var f = com.miredor.disasters.sim.Fields.wind(w, cam.x, cam.y, cam.z, Math.min(ground, cam.y), TMP);
        double speed = f.horizontal();
        // Sheltered means the block one above the camera has no view of the sky.
        boolean sheltered = !level.canSeeSky(BlockPos.containing(cam.x, cam.y + 1, cam.z));
        // Example: speed 25 gives (25 − 10) / 30 = 0.5, or 0.175 when sheltered.
        float windLevel =
                (float) Math.max(0, Math.min(1, (speed - 10.0) / 30.0)) * (sheltered ? 0.35f : 1f);
        if (windLevel > 0.02f) {
            if (wind == null || wind.isStopped()) {
                wind = new Loop(com.miredor.disasters.registry.DDSounds.WIND_STRONG.get(), SoundSource.WEATHER);
                mc.getSoundManager().play(wind);
            }
            wind.tx = cam.x;
            wind.ty = cam.y + 2;
            wind.tz = cam.z;
            wind.targetVolume = windLevel * base * 0.90f;
        } else if (wind != null) {
            wind.targetVolume = 0f;
        }

        // Hail reuses ground and sheltered, so its indoor test matches the wind bed's.
        hail(level, cam, w, ground, sheltered, base, intensity);

        // Flood rush, scaled by flood proximity and flow; muffled when underwater.
        float flood_ = FloodVisuals.proximity * (0.35f + 0.65f * FloodVisuals.rush);
        // Example: proximity 0.5 with no rush gives 0.175; full rush at the same proximity gives
        // 0.5.
        if (flood_ > 0.02f) {
            if (flood == null || flood.isStopped()) {
                flood = new Loop(com.miredor.disasters.registry.DDSounds.FLOOD_RUSH.get(), SoundSource.WEATHER);
                mc.getSoundManager().play(flood);
            }
            flood.tx = cam.x;
            flood.ty = cam.y - 1;
            flood.tz = cam.z;
            // Underwater the rush plays at 0.45 of the weather volume instead of 0.80.
            flood.targetVolume = flood_ * base * (mc.player != null && mc.player.isUnderWater() ? 0.45f : 0.80f);
        } else if (flood != null) {
            flood.targetVolume = 0f;
        }

        double shake = com.miredor.disasters.sim.Fields.shaking(w, cam.x, cam.z);
        // Shaking is doubled into volume and saturates at 0.5. Example: shake 0.3 gives 0.6 ×
        // base.
        if (shake > 0.02) {
            if (quake == null || quake.isStopped()) {
                quake = new Loop(com.miredor.disasters.registry.DDSounds.EARTHQUAKE.get(), SoundSource.AMBIENT);
                mc.getSoundManager().play(quake);
            }
            quake.tx = cam.x;
            quake.ty = cam.y - 3;
            quake.tz = cam.z;
            quake.targetVolume = (float) Math.min(1.0, shake * 2) * base;
        } else if (quake != null) {
            quake.targetVolume = 0f;
        }
    }

    /** Stones played per surface since the last debug readout; the last slot counts roof stones. */
    private static final int[] STONES_PLAYED = new int[Surface.values().length + 1];
    /**
     * pickVariant picks an index from 0 to STONE_VARIANTS − 1; file names add 1.
     */
    private static final int STONE_VARIANTS = 8;
    private static final int ROOF_VARIANTS = 6;

    /** Eases one hail bed toward its target; starts it when needed and stops it once faded out. */
    private static Loop driveHail(Loop bed, SoundEvent event, float target, float pitch, Vec3 cam, double lift) {
        // Callers must store the return value: a new loop when one is started, null after
        // stopping. A fading bed is kept until its smoothed level drops under 0.01, so it stops
        // only once the easing has nearly finished.
        if (target > 0.01f) {
            if (bed == null || bed.isStopped()) {
                // Wide range so the distance fade never touches a bed that follows the camera.
                bed = new Loop(event, SoundSource.WEATHER); bed.range = 400f;
                // place() sets the start position before the engine first reads it.
                bed.tx = cam.x; bed.ty = cam.y + lift; bed.tz = cam.z; bed.place();
                Minecraft.getInstance().getSoundManager().play(bed);
            }
            // lift raises the bed above the camera: 1 for the outdoor beds, 2 for the roof beds.
            bed.tx = cam.x; bed.ty = cam.y + lift; bed.tz = cam.z;
            bed.targetVolume = target; bed.targetPitch = pitch;
        } else if (bed != null) {
            bed.targetVolume = 0f;
            if (bed.level < 0.01f) { bed.stopNow(); bed = null; }
        }
        return bed;
    }

    /** One tick of hail: the beds eased toward the current intensity, then
     * scattered per-stone impact clicks. */
    private static void hail(
            ClientLevel level, Vec3 cam, ClientWeather w, double ground,
            boolean sheltered, float base, boolean intensity) {
        // Hail strength at the camera column, read from the shared weather fields.
        double hail = com.miredor.disasters.sim.Fields.hail(w, cam.x, cam.z);
        // Cover shrinks with the height of the top block above the camera: full up to 6 blocks,
        // gone at 20. Example: a roof 10 blocks up gives 1 − 4/14 ≈ 0.71. Unsheltered cover is 1.
        float cover = sheltered ? (float) Math.max(0, Math.min(1, 1 - (ground - cam.y - 6) / 14.0)) : 1f;
        // Leaves overhead count as a canopy: the hail stays fairly loud and no roof bed plays.
        var roofPos = BlockPos.containing(cam.x, ground - 1, cam.z);
        // The heightmap gives the first free Y, so roofPos at ground − 1 is the column's topmost
        // blocking block.
        boolean canopy = sheltered && level.getBlockState(roofPos).is(net.minecraft.tags.BlockTags.LEAVES);

        // Three overlapping intensity bands, each with its own bed.
        float amount = hail > 0.05 ? (float) Math.min(1, (hail - 0.05) / 0.75) : 0f;
        // amount is 0 at hail 0.05 or less and rises linearly to 1 at hail 0.8; for example hail
        // 0.35 gives 0.4. fade eases the first 0.12 of amount in from zero so the beds don't snap
        // on.
        float fade = amount <= 0 ? 0f : net.minecraft.util.Mth.smoothstep(Math.min(1f, amount / 0.12f));
        float g = base * (intensity ? 0.6f : 1f);
        // Weights follow amount directly; the beds' own easing smooths the crossfade.
        float light = net.minecraft.util.Mth.clamp(1f - (amount - 0.20f) / 0.30f, 0f, 1f);
        float severe = net.minecraft.util.Mth.clamp((amount - 0.55f) / 0.30f, 0f, 1f);
        float moderate = 1f - light - severe;

        // Indoors the outdoor beds drop to 12% of their level, or 70% under leaves, times cover.
        float outside = fade * g * (sheltered ? (canopy ? 0.70f : 0.12f) * cover : 1f);
        float pitch = 1.02f - 0.05f * amount; // heavier hail sounds bigger
        // Square-rooting the weights keeps the summed power constant through a crossfade: at light
        // 0.5 and moderate 0.5, each bed plays at about 0.71.
        HAIL_BEDS[0] = driveHail(HAIL_BEDS[0], com.miredor.disasters.registry.DDSounds.HAIL_LOOP_LIGHT.get(),
                outside * (float) Math.sqrt(light), pitch, cam, 1);
        HAIL_BEDS[1] = driveHail(HAIL_BEDS[1], com.miredor.disasters.registry.DDSounds.HAIL_LOOP.get(),
                outside * (float) Math.sqrt(moderate), pitch, cam, 1);
        HAIL_BEDS[2] = driveHail(HAIL_BEDS[2], com.miredor.disasters.registry.DDSounds.HAIL_LOOP_SEVERE.get(),
                outside * (float) Math.sqrt(severe), pitch, cam, 1);
        // Indoors, a bed for the roof material above takes over.
        Roof roof = sheltered && !canopy && amount > 0 ? roofOf(level, roofPos) : null;
        // Only a solid roof gets a roof bed, chosen by roofOf from the top block; its level grows
        // with amount, from 0.45 to 1 times the faded, covered gain.
        float roofLevel = fade * g * cover * (0.45f + 0.55f * amount);
        // Indexed by Roof ordinal, so the order must stay wood, metal, stone.
        SoundEvent[] roofBeds = {
                com.miredor.disasters.registry.DDSounds.HAIL_ROOF.get(),
                com.miredor.disasters.registry.DDSounds.HAIL_ROOF_METAL.get(),
                com.miredor.disasters.registry.DDSounds.HAIL_ROOF_STONE.get()
        };
        // Every roof bed is driven each tick; those not matching the current roof get target 0 and
        // fade out.
        for (Roof r : Roof.values()) {
            HAIL_ROOFS[r.ordinal()] = driveHail(HAIL_ROOFS[r.ordinal()], roofBeds[r.ordinal()],
                    r == roof ? roofLevel : 0f, pitch, cam, 2);
        }
        // The calls above still let the beds fade, but no stones are added; stones already queued
        // are flushed by onFrame.
        if (amount <= 0.02f) {
            return;
        }

        // Individual impacts, Poisson-distributed per tick and rising with amount.
        var rnd = level.getRandom();
        // Mean stones per tick, from 0.15 at the threshold to 2.0 at amount 1. Example: amount
        // 0.25 gives 0.15 + 1.85 × 0.125 ≈ 0.38.
        float perTick = 0.15f + 1.85f * (float) Math.pow(amount, 1.5);
        if (sheltered && !canopy) {
            perTick *= 0.15f; // far fewer clicks under a solid roof
        }
        int stones = poisson(rnd, perTick);
        for (int i = 0; i < stones; i++) {
            hailStone(level, cam, rnd, amount, sheltered && !canopy, roof, cover, g, intensity);
        }
        // Plays queued stones that are already due, alongside the per-frame flush.
        playDueStones(false);
    }

    /**
     * Draws a Poisson count by multiplying uniform draws until the product falls below e^−mean;
     * the 20-step cap limits the result to 19. Example: mean 2 stops once the product is under
     * about 0.135.
     */
    private static int poisson(net.minecraft.util.RandomSource rnd, float mean) {
        double l = Math.exp(-mean);
        double p = 1;
        int k = 0;
        do {
            k++;
            p *= rnd.nextDouble();
        } while (p > l && k < 20);
        return k - 1;
    }

    private static void hailStone(
            ClientLevel level, Vec3 cam, net.minecraft.util.RandomSource rnd, float amount,
            boolean underRoof, Roof roof, float cover, float gain, boolean intensity) {
        // A stone lands at a random point around the camera: within 10 blocks outdoors,
        // within 4 under a roof. Surfaces more than 12 blocks above or below are skipped.
        double reach = underRoof ? 4 : 10;
        double angle = rnd.nextDouble() * Math.PI * 2;
        // Taking the square root of a uniform spread over the squared radii places points evenly
        // by area in the ring between 1.5 blocks and reach.
        double dist = Math.sqrt(2.25 + rnd.nextDouble() * (reach * reach - 2.25)); // at least 1.5 blocks away
        double px = cam.x + Math.cos(angle) * dist, pz = cam.z + Math.sin(angle) * dist;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, net.minecraft.util.Mth.floor(px), net.minecraft.util.Mth.floor(pz));
        // Skips columns with no block above the world bottom, and ones whose surface is too far
        // above or below the camera.
        if (top <= level.getMinY() || Math.abs(top - cam.y) > 12) {
            return;
        }
        // Stone size is 0.2 + 0.8 × amount times a log-normal factor, clamped to 0–1: most stones
        // grow with intensity, but a few are much bigger or smaller.
        double size = net.minecraft.util.Mth.clamp((0.2 + 0.8 * amount) * Math.exp(0.4 * rnd.nextGaussian()), 0.0, 1.0);

        // Per stone: volume 0.55 to 1.0 times the bed gain, pitch 0.92 to 1.08.
        float volume = (0.55f + 0.45f * rnd.nextFloat()) * gain;
        float pitch = 0.92f + 0.16f * rnd.nextFloat();
        net.minecraft.sounds.SoundEvent event;
        net.minecraft.resources.Identifier file;
        if (underRoof) {
            if (roof == null) {
                return; // no roof to hit
            }
            // Roof impacts pick from six variants; the roof's last index prevents an immediate
            // repeat.
            int v = pickVariant(rnd, size, 6, roof.last);
            roof.last = v;
            // The slot past the surfaces counts roof stones for hailDebug.
            STONES_PLAYED[Surface.values().length]++;
            event = roofHitSound(roof);
            // Variant v plays file number v + 1 under the mod's namespace.
            file = com.miredor.disasters.DynamicDisasters.id(roof.file + (v + 1));
            // Roof stones fade with cover, like the roof bed.
            volume *= roof.gain * cover;
        } else {
            // The impact surface is the top block of the column at the landing point.
            Surface surface = surfaceOf(level, new BlockPos(net.minecraft.util.Mth.floor(px), top - 1, net.minecraft.util.Mth.floor(pz)));
            if (surface == null) {
                return; // air or lava: no impact sound
            }
            int v = pickVariant(rnd, size, STONE_VARIANTS, surface.last);
            surface.last = v;
            STONES_PLAYED[surface.ordinal()]++;
            event = hitSound(surface);
            file = com.miredor.disasters.DynamicDisasters.id(surface.file + (v + 1));
            volume *= surface.gain;
        }
        if (intensity) {
            // Limited intensity caps each stone at half volume.
            volume = Math.min(volume, 0.5f);
        }
        if (volume < 0.02f) {
            return;
        }
        long due = System.nanoTime() + (long) (rnd.nextFloat() * 5e7f); // up to 50 ms later
        // Queued just above the surface; StoneSound's LINEAR attenuation handles the distance to
        // the listener.
        PENDING.add(new PendingStone(due, event, file, px, top + 0.05, pz, volume, pitch));
    }

    /**
     * Maps size onto the variant range with Gaussian jitter of σ 1.2, so bigger stones lean toward
     * higher-numbered files. Example: size 0.5 with 8 variants centres on 3.5. A repeat of last
     * moves to a neighbour: up from 0, down from the top, otherwise randomly ±1. The initial last
     * of −1 never matches.
     */
    private static int pickVariant(net.minecraft.util.RandomSource rnd, double size, int variants, int last) {
        int v = net.minecraft.util.Mth.clamp(
                (int) Math.round(size * (variants - 1) + rnd.nextGaussian() * 1.2), 0, variants - 1);
        if (v == last) {
            v = v == 0 ? 1 : v == variants - 1 ? v - 1 : v + (rnd.nextBoolean() ? 1 : -1);
        }
        return v;
    }

    /** Stones whose click time has come get handed to the sound engine positionally. */
    private static void playDueStones(boolean all) {
        if (PENDING.isEmpty()) {
            return;
        }
        var mc = Minecraft.getInstance();
        long now = System.nanoTime();
        var it = PENDING.iterator();
        while (it.hasNext()) {
            var s = it.next();
            // With all set, every queued stone is dropped unplayed; otherwise only stones past
            // their due time are removed and played.
            if (all || s.due() <= now) {
                it.remove();
                if (!all) {
                    mc.getSoundManager().play(new StoneSound(s.event(), s.file(), s.x(), s.y(), s.z(), s.volume(), s.pitch()));
                }
            }
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    static void onFrame(net.neoforged.neoforge.client.event.RenderFrameEvent.Post event) {
        // Runs on every rendered frame, between ticks too, so the up-to-50 ms delays are honoured;
        // while the game is paused nothing plays and stones stay queued.
        if (!PENDING.isEmpty() && !Minecraft.getInstance().isPaused()) {
            playDueStones(false);
        }
    }

    /** Roof materials for hail heard from indoors. */
    private enum Roof {
        /**
         * file is the prefix for numbered roof files; last holds the previous variant, shared like
         * Surface.last.
         */
        WOOD("hail_roof_hit_wood", 1.0f), METAL("hail_roof_hit_metal", 1.00f), STONE("hail_roof_hit_stone", 1.0f);

        final String file;
        final float gain;
        int last = -1;

        Roof(String file, float gain) {
            this.file = file;
            this.gain = gain;
        }
    }

    /**
     * Collapses surfaces into three roof sounds: wood stays wood, metal and glass sound as metal,
     * and everything else, including air or lava overhead, sounds as stone.
     */
    private static Roof roofOf(ClientLevel level, BlockPos pos) {
        var surface = surfaceOf(level, pos);
        if (surface == null) return Roof.STONE; // air or lava overhead sounds like stone
        return switch (surface) {
            case WOOD -> Roof.WOOD;
            case METAL, GLASS -> Roof.METAL;
            default -> Roof.STONE;
        };
    }

    /**
     * Returns null for air or lava and WATER for any other fluid, waterlogged blocks included;
     * then leaves, then metal tags, and finally the block's sound type.
     */
    private static Surface surfaceOf(ClientLevel level, BlockPos pos) {
        var state = level.getBlockState(pos);
        if (state.isAir()) return null;
        var fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            return fluid.is(net.minecraft.tags.FluidTags.LAVA) ? null : Surface.WATER;
        }
        if (state.is(net.minecraft.tags.BlockTags.LEAVES)) {
            return Surface.LEAVES;
        }
        // Metal blocks by tag first, before looking at the sound type.
        if (state.is(net.minecraft.tags.BlockTags.CAULDRONS)
                || state.is(net.minecraft.tags.BlockTags.ANVIL)
                || state.is(net.minecraft.tags.BlockTags.CHAINS)
                || state.is(net.minecraft.tags.BlockTags.BARS)
                || state.is(net.minecraft.tags.BlockTags.COPPER)
                || state.is(net.minecraft.tags.BlockTags.LIGHTNING_RODS)) {
            return Surface.METAL;
        }
        // No entity is passed to the sound type lookup.
        var type = state.getSoundType(level, pos, null);
        // Unknown types are classified once, then served from BY_SOUND.
        return BY_SOUND.computeIfAbsent(type, WeatherSounds::bySoundName);
    }

    /** Unknown SoundType from a mod: classify by its step sound's path, once per type. */
    private static Surface bySoundName(net.minecraft.world.level.block.SoundType type) {
        // Checks run in order, so a path matching both a metal and a stone key becomes METAL; a
        // path matching no key is SOFT.
        String name = type.getStepSound().location().getPath();
        if (has(name, "metal", "iron", "copper", "chain", "anvil", "lantern", "bell", "netherite")) return Surface.METAL;
        if (has(name, "glass", "amethyst", "crystal")) return Surface.GLASS;
        if (has(name, "wood", "bamboo", "stem", "hyphae", "ladder", "scaffolding", "plank")) return Surface.WOOD;
        if (has(name, "stone", "rock", "brick", "tile", "deepslate", "tuff", "basalt",
                "gravel", "netherrack", "calcite", "bone", "ceramic", "pot")) return Surface.STONE;
        return Surface.SOFT;
    }

    /**
     * Plain case-sensitive substring match against each key.
     */
    private static boolean has(String name, String... keys) {
        for (String key : keys) {
            if (name.contains(key)) return true;
        }
        return false;
    }

    /**
     * Event that a stone's StoneSound is created with; StoneSound still plays the chosen file.
     */
    private static SoundEvent hitSound(Surface surface) {
        return switch (surface) {
            case STONE -> com.miredor.disasters.registry.DDSounds.HAIL_HIT_STONE.get();
            case WOOD -> com.miredor.disasters.registry.DDSounds.HAIL_HIT_WOOD.get();
            case SOFT -> com.miredor.disasters.registry.DDSounds.HAIL_HIT_SOFT.get();
            case METAL -> com.miredor.disasters.registry.DDSounds.HAIL_HIT_METAL.get();
            case GLASS -> com.miredor.disasters.registry.DDSounds.HAIL_HIT_GLASS.get();
            case WATER -> com.miredor.disasters.registry.DDSounds.HAIL_HIT_WATER.get();
            case LEAVES -> com.miredor.disasters.registry.DDSounds.HAIL_HIT_LEAVES.get();
        };
    }

    private static SoundEvent roofHitSound(Roof roof) {
        return switch (roof) {
            case WOOD -> com.miredor.disasters.registry.DDSounds.HAIL_ROOF_HIT_WOOD.get();
            case METAL -> com.miredor.disasters.registry.DDSounds.HAIL_ROOF_HIT_METAL.get();
            case STONE -> com.miredor.disasters.registry.DDSounds.HAIL_ROOF_HIT_STONE.get();
        };
    }

    /**
     * Stops every weather loop, clears both hail bed arrays, discards queued stones, and nulls the
     * singletons so the next tick starts fresh loops. Sirens are left alone.
     */
    private static void stopLoops() {
        for (Loop l : new Loop[]{
                roar, wind, quake, flood,
                HAIL_BEDS[0], HAIL_BEDS[1], HAIL_BEDS[2],
                HAIL_ROOFS[0], HAIL_ROOFS[1], HAIL_ROOFS[2]}) {
            if (l != null) {
                l.stopNow();
            }
        }
        java.util.Arrays.fill(HAIL_BEDS, null);
        java.util.Arrays.fill(HAIL_ROOFS, null);
        // true discards the pending stones without playing them.
        playDueStones(true);
        roar = wind = quake = flood = null;
    }

    /** Compact readout for the debug overlay: which hail beds play (level@pitch),
     *  which roof beds play, and the stones per surface since the last readout. */
    public static String hailDebug() {
        var sb = new StringBuilder("beds");
        String[] bedNames = {"light", "moderate", "severe"};
        for (int i = 0; i < 3; i++) {
            if (HAIL_BEDS[i] != null) {
                sb.append(String.format(java.util.Locale.ROOT,
                        " %s %.2f@%.2f", bedNames[i], HAIL_BEDS[i].level, HAIL_BEDS[i].targetPitch));
            }
        }
        sb.append(" | roofs");
        for (Roof r : Roof.values()) {
            if (HAIL_ROOFS[r.ordinal()] != null) {
                sb.append(String.format(java.util.Locale.ROOT, " %s %.2f", r, HAIL_ROOFS[r.ordinal()].level));
            }
        }
        sb.append(" | stones");
        for (Surface s : Surface.values()) {
            sb.append(' ').append(s).append('=').append(STONES_PLAYED[s.ordinal()]);
        }
        sb.append(" ROOF=").append(STONES_PLAYED[Surface.values().length]);
        // Counters reset on every call, so each readout covers only the stones since the previous
        // one.
        java.util.Arrays.fill(STONES_PLAYED, 0);
        return sb.toString();
    }

    public static int sirenCount() {
        return SIRENS.size();
    }

    /**
     * Full reset: everything stopLoops does, plus stopping and forgetting all sirens.
     */
    public static void clear() {
        stopLoops();
        for (Loop l : SIRENS.values()) {
            l.stopNow();
        }
        SIRENS.clear();
    }
}

/*
 * Queues thunder for lightning flashes and strikes, and plays each one after a delay equal to the
 * sound's travel time at 343 blocks per second. flash and strike only add entries to PENDING, and
 * tick is what plays them once the client tick counter reaches their due tick.
 * replaceVanillaThunder turns the vanilla lightning thunder sound into a strike at that sound's
 * position. The playing flag keeps this class's own sounds from being turned into strikes a second
 * time.
 */
package com.miredor.disasters.client;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.registry.DDSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class ThunderSounds {
    /**
     * Flashes and strikes farther than this from the camera are dropped, and the distant volume
     * ramp ends at this distance.
     */
    public static final double MAX_DISTANCE = 5500.0;
    private static final double CLOSE = 240.0;
    private static final double MID = 1100.0;

    /**
     * distance is measured when the entry is queued and is not updated if the camera moves; due is
     * a value of ticks.
     */
    private record Pending(double x, double y, double z, double distance,
                           float strength, long due, boolean strike) {}
    private static final List<Pending> PENDING = new ArrayList<>();

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * lastStrike starts at -1000 so that the first strike passes the 10-tick spacing check in
     * strike.
     */
    private static long ticks, nextFlashThunder, lastStrike = -1000;
    private static boolean playing;

    public static int played, playedClose, playedMid, playedDistant, strikesHeard;

    private ThunderSounds() {}

    private static double distance(double x, double y, double z, Vec3 cam) {
        return Math.sqrt((x - cam.x) * (x - cam.x) + (y - cam.y) * (y - cam.y)
                + (z - cam.z) * (z - cam.z));
    }

    public static boolean flash(double x, double y, double z, Vec3 cam, float strength) {
        double d = distance(x, y, z, cam);
        // Flash thunder is also held back until nextFlashThunder, and while six or more entries
        // are waiting.
        if (d > MAX_DISTANCE || ticks < nextFlashThunder || PENDING.size() >= 6) return false;
        // Close, strong flashes are more likely to thunder: at d=1100 with strength 1, the chance
        // is 0.20+0.55*0.8=0.64, and at MAX_DISTANCE it is 0.20.
        double chance = 0.20 + 0.55 * (1.0 - d / MAX_DISTANCE) * strength;
        if (RANDOM.nextDouble() > chance) return false;
        int gap = DDConfig.CLIENT.thunderGapSeconds.get() * 20;
        // With a 30 s setting, gap is 600 ticks, so the next flash thunder can come no sooner than
        // 600 to 1200 ticks from now.
        nextFlashThunder = ticks + gap + RANDOM.nextInt(gap + 1);
        // The delay is d/343 seconds at 20 ticks per second, so a flash 1100 blocks away is heard
        // 64 ticks later.
        PENDING.add(new Pending(x, y, z, d, strength, ticks + (long) (d / 343.0 * 20.0), false));
        return true;
    }

    public static void strike(double x, double y, double z, Vec3 cam) {
        double d = distance(x, y, z, cam);
        // Unlike flash, strike has no chance roll and no queue cap; it only drops strikes that
        // come within 10 ticks of the previous one.
        if (d > MAX_DISTANCE || ticks - lastStrike < 10) return;
        lastStrike = ticks;
        // Holds off flash thunder for at least 60 ticks so that a strike is not followed by a
        // second rumble.
        nextFlashThunder = Math.max(nextFlashThunder, ticks + 60);
        PENDING.add(new Pending(x, y, z, d, 1.0f, ticks + (long) (d / 343.0 * 20.0), true));
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void tick(ClientLevel level, Vec3 cam) {
        ticks++;
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.due <= ticks) {
                it.remove();
                play(level, cam, p);
            }
        }
    }

    private static void play(ClientLevel level, Vec3 cam, Pending p) {
        DDConfig.Client cfg = DDConfig.CLIENT;
        double d = p.distance;
        SoundEvent sound;
        float volume, pitch;
        // Each band's volume falls linearly to the next band's start value: close goes from 1.0 to
        // 0.75, mid from 0.70 to 0.42, and distant from 0.42 to 0.12.
        if (d < CLOSE) {
            sound = DDSounds.THUNDER_CLOSE.get();
            playedClose++;
            volume = (float) (1.0 - 0.25 * d / CLOSE);
            pitch = 0.94f + RANDOM.nextFloat() * 0.12f;
        } else if (d < MID) {
            sound = DDSounds.THUNDER_MID.get();
            playedMid++;
            volume = (float) (0.70 - 0.28 * (d - CLOSE) / (MID - CLOSE));
            pitch = 0.90f + RANDOM.nextFloat() * 0.14f;
        } else {
            sound = DDSounds.THUNDER_DISTANT.get();
            playedDistant++;
            volume = (float) (0.42 - 0.30 * (d - MID) / (MAX_DISTANCE - MID));
            pitch = 0.86f + RANDOM.nextFloat() * 0.16f;
        }
        volume *= (0.55f + 0.45f * p.strength)
                * (float) (cfg.weatherVolume.get() * cfg.thunderVolume.get());
        // Checks sky visibility one block above the camera; when the sky is covered, the thunder
        // is quieter and lower.
        if (!level.canSeeSky(BlockPos.containing(cam.x, cam.y + 1.0, cam.z))) {
            volume *= 0.60f;
            pitch *= 0.94f;
        }
        if (cfg.limitIntenseSound.get()) volume = Math.min(volume, 0.35f);
        if (volume < 0.01f) return;

        double dx = p.x - cam.x, dz = p.z - cam.z;
        // Places the sound at most 10 blocks toward the source and 6 blocks up, with no
        // attenuation, so the direction can still be heard while the volume set above does all the
        // fading; the floor of 1 guards against a strike directly overhead.
        double l = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        double near = Math.min(l, 10.0);
        SimpleSoundInstance inst = new SimpleSoundInstance(sound.location(), SoundSource.WEATHER,
                Math.min(1.0f, volume), pitch,
                SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE,
                cam.x + dx / l * near, cam.y + 6.0, cam.z + dz / l * near, false);
        // The flag is up only while play runs, so replaceVanillaThunder returns false if it is
        // consulted for this instance.
        playing = true;
        try { Minecraft.getInstance().getSoundManager().play(inst); }
        finally { playing = false; }
        played++;
        if (p.strike) strikesHeard++;
    }

    public static boolean replaceVanillaThunder(SoundInstance sound) {
        // Returns true only after the vanilla bolt sound has been queued as a strike.
        if (playing || !sound.getIdentifier().equals(SoundEvents.LIGHTNING_BOLT_THUNDER.location())) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        strike(sound.getX(), sound.getY(), sound.getZ(), mc.gameRenderer.mainCamera().position());
        return true;
    }

    /**
     * Leaves ticks and the played counters unchanged.
     */
    public static void clear() {
        PENDING.clear();
        nextFlashThunder = 0;
        lastStrike = -1000;
    }
}

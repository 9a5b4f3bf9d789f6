// Stand-in of the host (Minecraft): plays sounds; headless nothing is heard, but sounds are offered to the
// mods (PlaySoundEvent) and tickable ones tick until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public class SoundManager {

    public static final Sound EMPTY_SOUND = new Sound(Identifier.withDefaultNamespace("empty"), ConstantFloat.of(1f),
            ConstantFloat.of(1f), 1, Sound.Type.FILE, false, false, 16);

    private final List<SoundInstance> playing = new ArrayList<>();

    /** The sound event of that name, or null when none is registered. */
    public @Nullable WeighedSoundEvents getSoundEvent(Identifier id) {
        return BuiltInRegistries.SOUND_EVENT.containsKey(id) ? WeighedSoundEvents.of(id) : null;
    }

    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(this, sound);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance s = event.getSound();
        if (s == null) return;
        s.getOrResolve(this);
        if (s instanceof TickableSoundInstance t && !t.isStopped()) playing.add(s);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) {
            TickableSoundInstance t = (TickableSoundInstance) s;
            t.tick();
            if (t.isStopped()) playing.remove(s);
        }
    }
}

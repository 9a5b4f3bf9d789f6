// Stand-in of the host (NeoForge): a sound is about to play; a mod may swap it or drop it (null) (game bus).
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

public class PlaySoundEvent extends Event {

    private final SoundManager engine;
    private @Nullable SoundInstance sound;

    public PlaySoundEvent(SoundManager engine, SoundInstance sound) {
        this.engine = engine;
        this.sound = sound;
    }

    public SoundManager getEngine() { return engine; }

    public @Nullable SoundInstance getSound() { return sound; }

    public void setSound(@Nullable SoundInstance sound) { this.sound = sound; }
}

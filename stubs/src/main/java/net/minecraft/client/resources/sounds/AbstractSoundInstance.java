// Stand-in of the host (Minecraft): a sound instance with its fields.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSoundInstance implements SoundInstance {

    protected Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected @Nullable WeighedSoundEvents soundEvent;
    protected @Nullable Sound sound;
    protected float volume = 1f;
    protected float pitch = 1f;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() { return identifier; }

    @Override
    public @Nullable WeighedSoundEvents getOrResolve(SoundManager soundManager) {
        soundEvent = soundManager.getSoundEvent(identifier);
        // Takes the first listed sound file, while the game picks one at random by weight with
        // this instance's random.
        sound = soundEvent == null ? SoundManager.EMPTY_SOUND : soundEvent.first();
        return soundEvent;
    }

    @Override
    public SoundSource getSource() { return source; }

    @Override
    public boolean isLooping() { return looping; }

    /**
     * Returns the field as set; the game also scales it by the chosen sound file's volume.
     */
    @Override
    public float getVolume() { return volume; }

    @Override
    public float getPitch() { return pitch; }

    @Override
    public double getX() { return x; }

    @Override
    public double getY() { return y; }

    @Override
    public double getZ() { return z; }

    @Override
    public Attenuation getAttenuation() { return attenuation; }
}

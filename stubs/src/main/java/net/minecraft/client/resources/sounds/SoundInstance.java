// Stand-in of the host (Minecraft): a sound being played: what, where, how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * Only part of the game's interface is declared, with no delay, relative or chosen-sound getters.
 */
public interface SoundInstance {

    enum Attenuation { NONE, LINEAR }

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    Identifier getIdentifier();

    @Nullable WeighedSoundEvents getOrResolve(SoundManager soundManager);

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();
}

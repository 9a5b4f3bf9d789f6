// Stand-in of the host (Minecraft): one sound file of a sound event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public record Sound(Identifier location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
        boolean stream, boolean preload, int attenuationDistance) {

    public enum Type { FILE, SOUND_EVENT }
}

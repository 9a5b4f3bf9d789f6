// Stand-in of the host (Minecraft): the sound files a sound event may play.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public record WeighedSoundEvents(Identifier location, List<Sound> sounds) {

    public Sound first() {
        return sounds.isEmpty() ? SoundManager.EMPTY_SOUND : sounds.get(0);
    }

    static WeighedSoundEvents of(Identifier location) {
        // One sound named as the event, not the files listed in sounds.json.
        return new WeighedSoundEvents(location, List.of(new Sound(location, ConstantFloat.of(1f), ConstantFloat.of(1f), 1,
                Sound.Type.SOUND_EVENT, false, false, 16)));
    }
}

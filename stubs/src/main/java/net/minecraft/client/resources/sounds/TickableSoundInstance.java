// Stand-in of the host (Minecraft): a sound that updates itself every tick while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {

    boolean isStopped();

    void tick();
}

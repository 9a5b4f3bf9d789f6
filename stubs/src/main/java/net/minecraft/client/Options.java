// Stand-in of the host (Minecraft): the player's game options (kept in memory).
package net.minecraft.client;

import java.io.File;

import net.minecraft.server.level.ParticleStatus;

/**
 * Options live only in memory: the game folder is ignored and save does nothing, where Minecraft
 * reads and writes options.txt there; the effective render distance is the option itself, not
 * capped by the server's view distance as in Minecraft.
 */
public class Options {

    public final KeyMapping keyUp = new KeyMapping("key.forward");
    public final KeyMapping keyDown = new KeyMapping("key.back");
    public final KeyMapping keyLeft = new KeyMapping("key.left");
    public final KeyMapping keyRight = new KeyMapping("key.right");
    public final KeyMapping keyJump = new KeyMapping("key.jump");
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    public final KeyMapping keySprint = new KeyMapping("key.sprint");
    public boolean pauseOnLostFocus = true;
    public boolean onboardAccessibility = true;

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = new OptionInstance<>(InactivityFpsLimit.AFK);
    private final OptionInstance<Integer> weatherRadius = new OptionInstance<>(10);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(File gameDirectory) {
    }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Integer> guiScale() { return guiScale; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    public OptionInstance<Boolean> enableVsync() { return enableVsync; }

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() { return inactivityFpsLimit; }

    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }

    public OptionInstance<ParticleStatus> particles() { return particles; }

    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }

    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    public void setCameraType(CameraType type) { this.cameraType = type; }

    public void save() {
    }
}

// Stand-in of the host (Minecraft): whether the game ticks normally, frozen or sprinting.
package net.minecraft.world;

public class TickRateManager {

    private boolean frozen;

    public boolean runsNormally() {
        return !frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}

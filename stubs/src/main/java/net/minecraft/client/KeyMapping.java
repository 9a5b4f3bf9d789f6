// Stand-in of the host (Minecraft): a key binding and whether it is held.
package net.minecraft.client;

public class KeyMapping {

    private final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }
}

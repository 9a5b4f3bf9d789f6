// Stand-in of the host (Minecraft): whether the HUD is shown (F1).
package net.minecraft.client.gui;

public class Hud {

    private boolean hidden;

    public boolean isHidden() { return hidden; }

    public void toggle() { hidden = !hidden; }
}

// Stand-in of the host (Minecraft): data kept per level and saved with it.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {

    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}

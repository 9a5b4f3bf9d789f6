// Stand-in of the host (Minecraft): the named permissions a player may hold, each with the level it needs.
package net.minecraft.server.permissions;

public enum Permissions {
    COMMANDS_GAMEMASTER(2);

    private final int level;

    Permissions(int level) {
        this.level = level;
    }

    public int level() { return level; }
}

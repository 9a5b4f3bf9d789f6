// Stand-in of the host (Minecraft): the permission levels (a player, an operator, the owner or console).
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(0), GAMEMASTER(2), OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) {
        this.level = level;
    }

    @Override
    public boolean hasPermission(Permissions permission) {
        return level >= permission.level();
    }
}

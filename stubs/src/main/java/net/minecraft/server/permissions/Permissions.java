// Stand-in of the host (Minecraft): the named permissions a player may hold.
package net.minecraft.server.permissions;

public enum Permissions {
    COMMANDS_GAMEMASTER
}

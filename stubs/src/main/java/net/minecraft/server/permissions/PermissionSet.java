// Stand-in of the host (Minecraft): what a command source or player may do.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permissions permission);
}

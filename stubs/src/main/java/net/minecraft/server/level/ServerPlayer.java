// Stand-in of the host (Minecraft): a player on the server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    private final NameAndId nameAndId;
    private PermissionSet permissions = p -> false;

    public ServerPlayer(String name) {
        this.nameAndId = new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[action bar] " + message.getString());
    }
}

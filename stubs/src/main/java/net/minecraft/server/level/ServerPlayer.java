// Stand-in of the host (Minecraft): a player on the server; what it is sent is printed to the console.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    private final NameAndId nameAndId;
    private PermissionSet permissions = p -> false;
    private Input lastClientInput = Input.EMPTY;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.nameAndId = new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        setUUID(nameAndId.id());
    }

    public ServerPlayer(String name) {
        this(null, name);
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

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    /** The keys the player's client holds (the launcher's key lines set them). */
    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
        // Unlike the game, where this setter only stores the input, this stub also sets sneaking,
        // movement (opposite keys cancel to 0), jumping and sprinting (only while forward is
        // held).
        setShiftKeyDown(input.shift());
        zza = input.forward() == input.backward() ? 0 : input.forward() ? 1 : -1;
        xxa = input.left() == input.right() ? 0 : input.left() ? 1 : -1;
        setJumping(input.jump());
        setSprinting(input.sprint() && input.forward());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, position(), level(), permissions(), getName().getString(), this);
    }

    /**
     * These messages are printed to standard output here, where the game sends the text to the
     * client.
     */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else sendSystemMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        System.out.println("[action bar] " + message.getString());
    }
}

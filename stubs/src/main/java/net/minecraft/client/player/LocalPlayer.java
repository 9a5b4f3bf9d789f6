// Stand-in of the host (Minecraft): the player this client controls. Each client tick it follows the server's
// player of this client (position, motion, health, game mode), hands it the held keys, and posts PlayerTickEvent;
// a change of motion made on the client in that event goes back to the server's player (the client moves its own
// player). A vehicle it controls is moved on this client: each tick its move goes to the server. Messages to it are
// printed.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

public class LocalPlayer extends Player {

    public final ClientInput input = new ClientInput();
    private final ClientAvatarState avatarState = new ClientAvatarState();

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    private @Nullable ServerPlayer serverPlayer() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.serverPlayer();
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        input.tick(mc.options);
        ServerPlayer sp = serverPlayer();
        if (sp != null) {
            sp.setLastClientInput(input.keyPresses);
            xo = getX();
            yo = getY();
            zo = getZ();
            snapTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
            setDeltaMovement(sp.getDeltaMovement());
            setOnGround(sp.onGround());
            setShiftKeyDown(input.keyPresses.shift());
            setHealth(sp.getHealth());
            if (gameMode() != sp.gameMode()) setGameMode(sp.gameMode());
            getAbilities().flying = sp.getAbilities().flying;
            setSwimming(sp.isSwimming());
            updateFluidInteraction();
        }
        tickCount++;
        Vec3 before = getDeltaMovement();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        if (sp != null && !getDeltaMovement().equals(before)) sp.setDeltaMovement(getDeltaMovement());
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
        Entity vehicle = getVehicle();
        if (sp != null && sp.connection != null && vehicle != null && vehicle.isLocalInstanceAuthoritative()) {
            sp.connection.handleMoveVehicle(vehicle.position(), vehicle.getYRot(), vehicle.getXRot(), vehicle.onGround());
        }
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ServerPlayer sp = serverPlayer();
        return sp == null ? super.getItemBySlot(slot) : sp.getItemBySlot(slot);
    }

    public ClientAvatarState avatarState() { return avatarState; }

    /** What the server lets this player do (asked of the server's player of this client). */
    public PermissionSet permissions() {
        ServerPlayer sp = serverPlayer();
        return sp == null ? p -> false : sp.permissions();
    }

    /** Asks the server to respawn this player: the server's player gets its health back. */
    public void respawn() {
        ServerPlayer sp = serverPlayer();
        if (sp != null && sp.isDeadOrDying()) sp.setHealth(sp.getMaxHealth());
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "[chat] ") + message.getString());
    }
}

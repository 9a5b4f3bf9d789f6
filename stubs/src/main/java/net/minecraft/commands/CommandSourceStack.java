// Stand-in of the host (Minecraft): who runs a command, where, with which permissions, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                              String textName, Entity entity) {
        this(source, position, level, permissions, textName, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                               String textName, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(source, pos, level, permissions, textName, entity, silent);
    }

    public CommandSourceStack withPermission(PermissionSet perms) {
        return new CommandSourceStack(source, position, level, perms, textName, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, position, level, permissions, textName, entity, true);
    }

    public CommandSourceStack withSource(CommandSource output) {
        return new CommandSourceStack(output, position, level, permissions, textName, entity, silent);
    }

    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public PermissionSet permissions() { return permissions; }
    public String getTextName() { return textName; }
    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Feedback of a command that worked (nothing when the output is suppressed). */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // Here allowLogging is ignored and the source is not asked whether it accepts success
        // messages; the game relays the message to other operators when allowLogging is true and
        // checks that the source accepts it.
        if (!silent) source.sendSystemMessage(message.get());
    }

    /** Feedback of a command that failed, in red. */
    public void sendFailure(Component message) {
        // Sent unless silent, while the game also asks the source whether it accepts failure
        // messages.
        if (!silent) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}

// Stand-in of the host (Minecraft): where a command's feedback goes (a player's chat, the server console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}

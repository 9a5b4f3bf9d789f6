// Stand-in of the host (Minecraft): a player's name and id.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {}

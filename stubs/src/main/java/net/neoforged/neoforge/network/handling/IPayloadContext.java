// Stand-in of the host (NeoForge): what a payload handler knows of the packet's arrival.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sender; on the client the client's own player. */
    Player player();
}

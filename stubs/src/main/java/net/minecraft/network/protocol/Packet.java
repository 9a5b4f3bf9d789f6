// Stand-in of the host (Minecraft): a packet handled by a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

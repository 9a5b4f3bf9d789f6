// Stand-in of the host (Minecraft): the link to the other side (here both sides share one JVM): what is sent is
// handed to the other side's receiver, once one is set.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class Connection {

    private Consumer<Packet<?>> receiver = p -> {};

    public void send(Packet<?> packet) {
        receiver.accept(packet);
    }

    /** The other side's end takes what is sent from now on. */
    public void setReceiver(Consumer<Packet<?>> receiver) {
        this.receiver = receiver;
    }
}

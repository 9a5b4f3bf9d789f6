// Stand-in of the host (NeoForge): registers a mod's payload types, their codecs and server-side handlers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public String version() { return version; }

    public PayloadRegistrar optional() {
        return this;
    }

    /** A server-to-client payload; its handler comes from the client's own registration. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec) {
        NetworkRegistry.add(type, new NetworkRegistry.Entry(true, codec, null));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.add(type, new NetworkRegistry.Entry(false, codec, handler));
        return this;
    }
}

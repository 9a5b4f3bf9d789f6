// Stand-in of the host (NeoForge): the payload types both sides know, with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Both sides run in one JVM: a payload sent to the other side is written through its StreamCodec, read
 * back from the bytes, and handed to the handler that side registered.
 */
public final class NetworkRegistry {

    public record Entry(boolean toClient, StreamCodec<? super FriendlyByteBuf, ?> codec,
                        IPayloadHandler<?> serverHandler) {}

    private static final Map<Identifier, Entry> ENTRIES = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new HashMap<>();
    /** The client's own player for a server player (set by the client when it joins; none on a dedicated server). */
    private static Function<ServerPlayer, Player> clientPlayer = p -> null;

    private NetworkRegistry() {}

    static void add(CustomPacketPayload.Type<?> type, Entry entry) {
        if (ENTRIES.putIfAbsent(type.id(), entry) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    /** Forgets every payload type and handler (a new game in the same JVM registers them again). */
    public static void reset() {
        ENTRIES.clear();
        CLIENT_HANDLERS.clear();
        clientPlayer = p -> null;
    }

    /** The client registers its handler of a server-to-client payload (the client's RegisterClientPayloadHandlersEvent). */
    public static <T extends CustomPacketPayload> void registerClientHandler(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        CLIENT_HANDLERS.put(type.id(), handler);
    }

    public static boolean hasClientHandler(CustomPacketPayload.Type<?> type) {
        return CLIENT_HANDLERS.containsKey(type.id());
    }

    public static void setClientPlayer(Function<ServerPlayer, Player> mapping) {
        clientPlayer = mapping;
    }

    /** Writes the payload through its codec and reads it back, as the wire would. */
    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> T overTheWire(T payload, boolean toClient) {
        Entry e = ENTRIES.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (e.toClient != toClient) throw new IllegalStateException("Payload " + payload.type().id() + " is not sent that way");
        StreamCodec<FriendlyByteBuf, T> codec = (StreamCodec<FriendlyByteBuf, T>) e.codec;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        T read = codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return read;
    }

    /** Server to the client of {@code player}: handled there when a client is connected and has a handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void toClient(ServerPlayer player, T payload) {
        T read = overTheWire(payload, true);
        IPayloadHandler<T> h = (IPayloadHandler<T>) CLIENT_HANDLERS.get(payload.type().id());
        Player client = clientPlayer.apply(player);
        if (h != null) h.handle(read, () -> client);
    }

    /** Client of {@code sender} to the server: handled by the server's registered handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void toServer(ServerPlayer sender, T payload) {
        T read = overTheWire(payload, false);
        IPayloadHandler<T> h = (IPayloadHandler<T>) ENTRIES.get(payload.type().id()).serverHandler;
        if (h != null) h.handle(read, () -> sender);
    }
}

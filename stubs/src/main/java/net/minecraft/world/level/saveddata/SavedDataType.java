// Stand-in of the host (Minecraft): a kind of saved data: its id, how to make a fresh one and its codec.
package net.minecraft.world.level.saveddata;

import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class SavedDataType<T extends SavedData> {

    private final Identifier id;
    private final Function<ServerLevel, T> constructor;
    private final Function<ServerLevel, Codec<T>> codec;

    public SavedDataType(Identifier id, Function<ServerLevel, T> constructor, Function<ServerLevel, Codec<T>> codec) {
        this.id = id;
        this.constructor = constructor;
        this.codec = codec;
    }

    /**
     * The dataFixType argument is dropped here; Minecraft keeps it so old saved data can be
     * upgraded on load.
     */
    public SavedDataType(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
        this(id, level -> constructor.get(), level -> codec);
    }

    public Identifier id() {
        return id;
    }

    public T create(ServerLevel level) {
        return constructor.apply(level);
    }

    public Codec<T> codec(ServerLevel level) {
        return codec.apply(level);
    }
}

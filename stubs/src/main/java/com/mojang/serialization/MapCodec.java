// Stand-in of the host (DataFixerUpper): a codec stored as a named field of a map.
package com.mojang.serialization;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class MapCodec<A> {

    private final String name;
    private final Codec<A> codec;

    MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    public void encode(A value, CompoundTag into) {
        into.store(name, codec, value);
    }

    public Optional<A> decode(CompoundTag from) {
        return from.read(name, codec);
    }
}

// Stand-in of the host (Minecraft): a value with a lower-case name for saves and block states.
package net.minecraft.util;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

public interface StringRepresentable {

    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        return Codec.of(e -> e.getSerializedName(), data -> {
            for (E e : values.get()) {
                if (e.getSerializedName().equals(data)) return e;
            }
            throw new IllegalArgumentException("Unknown value " + data);
        });
    }
}

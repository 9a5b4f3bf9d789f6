// Stand-in of the host (DataFixerUpper): a two-way conversion between a value and plain data.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Plain data is Integer, Long, Float, Double, Boolean, String, java.util.List of plain data, or a
 * CompoundTag for a map (so it can be stored in a CompoundTag as it is).
 */
public interface Codec<A> {

    Object encode(A value);

    A decode(Object data);

    Codec<Integer> INT = of(v -> v, d -> ((Number) d).intValue());
    Codec<Long> LONG = of(v -> v, d -> ((Number) d).longValue());
    Codec<Float> FLOAT = of(v -> v, d -> ((Number) d).floatValue());
    Codec<Double> DOUBLE = of(v -> v, d -> ((Number) d).doubleValue());
    Codec<Boolean> BOOL = of(v -> v, d -> d instanceof Number n ? n.intValue() != 0 : (Boolean) d);
    Codec<String> STRING = of(v -> v, d -> (String) d);

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Object data) {
                return decoder.apply(data);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encode(from.apply(s)), d -> to.apply(decode(d)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            List<Object> out = new ArrayList<>(list.size());
            for (A a : list) out.add(encode(a));
            return out;
        }, d -> {
            List<A> out = new ArrayList<>();
            for (Object o : (List<?>) d) out.add(decode(o));
            return out;
        });
    }

    /** This codec as one named field of a map. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this);
    }
}

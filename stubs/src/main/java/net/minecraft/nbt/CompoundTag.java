// Stand-in of the host (Minecraft): a named map of tag values, kept in insertion order.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {

    /** A tag is stored as itself. */
    public static final Codec<CompoundTag> CODEC = Codec.of(t -> t, d -> d instanceof CompoundTag c ? c : new CompoundTag());

    /**
     * Plain values stand as themselves (Boolean, Integer, Long, Float, Double, String, int[], long[],
     * java.util.List of plain data); trees as Tags.
     */
    final Map<String, Object> map = new LinkedHashMap<>();

    public void put(String key, Tag value) { map.put(key, value); }
    /**
     * Booleans stay Boolean here, so getIntOr and the other number reads give the default for
     * them; the host stores a byte tag and reads it back as 1 or 0.
     */
    public void putBoolean(String key, boolean v) { map.put(key, v); }
    public void putInt(String key, int v) { map.put(key, v); }
    public void putLong(String key, long v) { map.put(key, v); }
    public void putFloat(String key, float v) { map.put(key, v); }
    public void putDouble(String key, double v) { map.put(key, v); }
    public void putString(String key, String v) { map.put(key, v); }
    public void putIntArray(String key, int[] v) { map.put(key, v.clone()); }
    public void putLongArray(String key, long[] v) { map.put(key, v.clone()); }

    /** Stores a value in the plain form its codec gives. */
    public <T> void store(String key, Codec<T> codec, T value) {
        map.put(key, codec.encode(value));
    }

    /** Reads a value stored by {@link #store}; empty when missing or unreadable. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Object o = map.get(key);
        if (o == null) return Optional.empty();
        try {
            return Optional.ofNullable(codec.decode(o));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public boolean contains(String key) { return map.containsKey(key); }
    public void remove(String key) { map.remove(key); }
    public Set<String> keySet() { return map.keySet(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public int size() { return map.size(); }

    /** The raw stored value (plain or Tag), or null. */
    public Object get(String key) { return map.get(key); }

    public boolean getBooleanOr(String key, boolean def) {
        Object o = map.get(key);
        return o instanceof Boolean b ? b : o instanceof Number n ? n.intValue() != 0 : def;
    }

    public int getIntOr(String key, int def) {
        return map.get(key) instanceof Number n ? n.intValue() : def;
    }

    public long getLongOr(String key, long def) {
        return map.get(key) instanceof Number n ? n.longValue() : def;
    }

    public float getFloatOr(String key, float def) {
        return map.get(key) instanceof Number n ? n.floatValue() : def;
    }

    public double getDoubleOr(String key, double def) {
        return map.get(key) instanceof Number n ? n.doubleValue() : def;
    }

    public String getStringOr(String key, String def) {
        return map.get(key) instanceof String s ? s : def;
    }

    public Optional<CompoundTag> getCompound(String key) {
        return map.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    /**
     * The array is cloned on put and on read here, so later writes never reach the tag; the host's
     * array tag keeps and hands out the array itself.
     */
    public Optional<int[]> getIntArray(String key) {
        return map.get(key) instanceof int[] a ? Optional.of(a.clone()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return map.get(key) instanceof long[] a ? Optional.of(a.clone()) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return map.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.map.put(k, copyOf(v)));
        return c;
    }

    static Object copyOf(Object v) {
        if (v instanceof Tag t) return t.copy();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) out.add(copyOf(o));
            return out;
        }
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.map.size() != map.size()) return false;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object w = c.map.get(e.getKey());
            Object v = e.getValue();
            boolean same = v instanceof int[] a ? w instanceof int[] b && java.util.Arrays.equals(a, b)
                    : v instanceof long[] a ? w instanceof long[] b && java.util.Arrays.equals(a, b)
                    : v.equals(w);
            if (!same) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes keys only; the host hashes keys and values.
        return map.keySet().hashCode();
    }

    @Override
    public String toString() {
        // Prints key=value map text, not the host's SNBT.
        return map.toString();
    }
}

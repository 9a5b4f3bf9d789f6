// Stand-in of the host (Minecraft): a named map of tag values, kept in insertion order.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag implements Tag {

    /** Plain values stand as themselves (Boolean, Integer, Long, Float, Double, String); trees as Tags. */
    final Map<String, Object> map = new LinkedHashMap<>();

    public void put(String key, Tag value) { map.put(key, value); }
    public void putBoolean(String key, boolean v) { map.put(key, v); }
    public void putInt(String key, int v) { map.put(key, v); }
    public void putLong(String key, long v) { map.put(key, v); }
    public void putFloat(String key, float v) { map.put(key, v); }
    public void putDouble(String key, double v) { map.put(key, v); }
    public void putString(String key, String v) { map.put(key, v); }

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

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.map.put(k, v instanceof Tag t ? t.copy() : v));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}

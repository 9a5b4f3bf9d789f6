// Stand-in of the host (Minecraft): where a block entity or entity writes its saved fields (a compound tag).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

/**
 * Here a final class wrapping one compound tag; in Minecraft ValueOutput is an interface.
 */
public final class ValueOutput {

    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag tag() {
        return tag;
    }

    public void putBoolean(String key, boolean v) { tag.putBoolean(key, v); }
    public void putInt(String key, int v) { tag.putInt(key, v); }
    public void putLong(String key, long v) { tag.putLong(key, v); }
    public void putFloat(String key, float v) { tag.putFloat(key, v); }
    public void putDouble(String key, double v) { tag.putDouble(key, v); }
    public void putString(String key, String v) { tag.putString(key, v); }
    public void putIntArray(String key, int[] v) { tag.putIntArray(key, v); }

    public <T> void store(String key, Codec<T> codec, T value) {
        tag.store(key, codec, value);
    }
}

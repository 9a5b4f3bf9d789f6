// Stand-in of the host (Minecraft): where a block entity or entity reads its saved fields (a compound tag).
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

/**
 * Here a final class wrapping one compound tag; in Minecraft ValueInput is an interface.
 */
public final class ValueInput {

    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag tag() {
        return tag;
    }

    public boolean getBooleanOr(String key, boolean def) { return tag.getBooleanOr(key, def); }
    public int getIntOr(String key, int def) { return tag.getIntOr(key, def); }
    public long getLongOr(String key, long def) { return tag.getLongOr(key, def); }
    public float getFloatOr(String key, float def) { return tag.getFloatOr(key, def); }
    public double getDoubleOr(String key, double def) { return tag.getDoubleOr(key, def); }
    public String getStringOr(String key, String def) { return tag.getStringOr(key, def); }
    public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return tag.read(key, codec);
    }
}

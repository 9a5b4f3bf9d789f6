// Stand-in of the host (Minecraft): a value in a tag tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}

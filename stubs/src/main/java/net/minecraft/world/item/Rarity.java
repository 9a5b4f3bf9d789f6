// Stand-in of the host (Minecraft): how rare an item reads (colour of its name).
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}

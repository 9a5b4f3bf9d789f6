// Stand-in of the host (Minecraft): the worn model an equippable item uses.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}

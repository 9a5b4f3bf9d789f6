// Stand-in of the host (Minecraft): the slots a living entity wears or holds items in.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY }

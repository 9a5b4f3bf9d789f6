// Stand-in of the host (Minecraft): a family of doors and trapdoors (how they open).
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType COPPER = new BlockSetType("copper", true);
}

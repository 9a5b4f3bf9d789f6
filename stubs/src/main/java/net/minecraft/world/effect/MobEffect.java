// Stand-in of the host (Minecraft): a status effect kind.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;
    private final boolean beneficial;

    public MobEffect(String name, boolean beneficial) {
        this.name = name;
        this.beneficial = beneficial;
    }

    public boolean isBeneficial() { return beneficial; }

    @Override
    public String toString() { return name; }
}

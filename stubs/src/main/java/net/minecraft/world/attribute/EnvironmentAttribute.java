// Stand-in of the host (Minecraft): a value of the surroundings (fog, sky colour, moon phase...) with its default.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<T> {

    private final String name;
    private final T defaultValue;

    public EnvironmentAttribute(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in of the host (Minecraft): reads environment attributes where the camera is.
package net.minecraft.world.attribute;

public class EnvironmentAttributeProbe {

    private EnvironmentAttributeSystem system;

    public void setSystem(EnvironmentAttributeSystem system) {
        this.system = system;
    }

    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
        return system == null ? attribute.defaultValue() : system.getValue(attribute);
    }
}

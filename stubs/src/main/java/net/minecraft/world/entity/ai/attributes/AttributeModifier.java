// Stand-in of the host (Minecraft): a change to an attribute's value, known by its id.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {

    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** Adds amount times the base (after ADD_VALUE). */
        ADD_MULTIPLIED_BASE,
        /** Multiplies the result by (1 + amount). */
        ADD_MULTIPLIED_TOTAL
    }
}

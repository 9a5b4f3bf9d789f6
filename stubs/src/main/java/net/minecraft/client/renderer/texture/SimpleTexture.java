// Stand-in of the host (Minecraft): a texture loaded from the resources (headless: never loaded).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SimpleTexture extends AbstractTexture {

    private final Identifier location;

    public SimpleTexture(Identifier location) {
        this.location = location;
    }

    public Identifier location() { return location; }
}

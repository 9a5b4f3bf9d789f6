// Stand-in of the host (Minecraft): who asks for a shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {

    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }
}

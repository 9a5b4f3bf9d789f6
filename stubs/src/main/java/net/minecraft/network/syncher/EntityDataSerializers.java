// Stand-in of the host (Minecraft): the kinds of synced values the code defines.
package net.minecraft.network.syncher;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Each kind here is a bare name, without Minecraft's network codec.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte");
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = new EntityDataSerializer<>("block_state");

    private EntityDataSerializers() {}
}

// Stand-in of the host (Minecraft): a happening that sculk and wardens could hear (recorded only).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(String name) {

    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place"));
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent("block_change"));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent("block_destroy"));

    /** Who or what caused the event. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity e) {
            return new Context(e, null);
        }

        public static Context of(Entity e, BlockState s) {
            return new Context(e, s);
        }

        public static Context of(BlockState s) {
            return new Context(null, s);
        }
    }
}

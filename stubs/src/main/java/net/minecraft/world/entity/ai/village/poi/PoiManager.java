// Stand-in of the host (Minecraft): the points of interest of a level; the plain stand-in world has no villages, so none.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {

    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }

    /** The nearest point of a matching kind within the distance (the stand-in world has none). */
    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos pos, int distance, Occupancy occupancy) {
        return Optional.empty();
    }
}

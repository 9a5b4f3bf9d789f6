// Stand-in of the host (Minecraft): now and then walks to a random dry spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final Mob mob;
    private final double speedModifier;

    public WaterAvoidingRandomStrollGoal(Mob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(120) != 0) return false;
        int x = mob.getBlockX() + mob.getRandom().nextInt(21) - 10;
        int z = mob.getBlockZ() + mob.getRandom().nextInt(21) - 10;
        int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (!mob.level().getFluidState(new BlockPos(x, y - 1, z)).isEmpty()) return false;
        // This starts the walk inside canUse, unlike Minecraft, whose canUse only picks the spot
        // and whose start() begins moving there.
        return mob.getNavigation().moveTo(x + 0.5, y, z + 0.5, speedModifier);
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}

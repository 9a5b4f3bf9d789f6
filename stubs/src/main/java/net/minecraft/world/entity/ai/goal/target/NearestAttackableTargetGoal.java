// Stand-in of the host (Minecraft): targets the nearest entity of a class within the follow range (now and then checked).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        super(mob, mustSee);
        this.targetType = targetType;
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(10) != 0) return false;
        double range = getFollowDistance();
        targetMob = null;
        double best = range * range;
        for (T e : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range))) {
            if (e == mob || !fairGame(e) || mustSee && !mob.hasLineOfSight(e)) continue;
            double d = e.distanceToSqr(mob);
            if (d < best) { best = d; targetMob = e; }
        }
        return targetMob != null;
    }
}

// Stand-in of the host (Minecraft): runs a mob's goals by priority; goals sharing a flag (move, look, jump, target) exclude each other.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    /** Stops what cannot go on, starts what can use its flags, then ticks the running goals. */
    public void tick() {
        for (WrappedGoal w : goals) {
            if (w.isRunning() && !w.getGoal().canContinueToUse()) stop(w);
        }
        for (WrappedGoal w : goals) {
            if (w.isRunning() || !free(w) || !w.getGoal().canUse()) continue;
            for (Goal.Flag f : w.getGoal().getFlags()) {
                WrappedGoal holder = locks.get(f);
                if (holder != null && holder.isRunning()) stop(holder);
                locks.put(f, w);
            }
            w.start();
        }
        for (WrappedGoal w : goals) {
            if (w.isRunning()) w.getGoal().tick();
        }
    }

    private boolean free(WrappedGoal w) {
        for (Goal.Flag f : w.getGoal().getFlags()) {
            WrappedGoal holder = locks.get(f);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(w)) return false;
        }
        return true;
    }

    private void stop(WrappedGoal w) {
        w.stop();
        for (Goal.Flag f : w.getGoal().getFlags()) locks.remove(f, w);
    }
}

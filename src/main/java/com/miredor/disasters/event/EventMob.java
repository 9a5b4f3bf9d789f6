package com.miredor.disasters.event;

// Implemented by disaster mobs that need a hook when their event ends.
public interface EventMob {
    /**
     * Hook run when the disaster event this mob belongs to ends.
     */
    void onEventEnd();
}

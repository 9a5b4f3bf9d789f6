// Stand-in of the host (NeoForge): posted each tick a living entity breathes or holds its breath.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Holds an entity's breathing values; unlike NeoForge's event, listeners here can change only the
 * consume amount.
 */
public class LivingBreatheEvent extends Event {
    private final LivingEntity entity;
    private boolean canBreathe;
    private int consumeAirAmount;
    private int refillAirAmount;

    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount) {
        this.entity = entity;
        this.canBreathe = canBreathe;
        this.consumeAirAmount = consumeAirAmount;
        this.refillAirAmount = refillAirAmount;
    }

    public LivingEntity getEntity() { return entity; }

    public boolean canBreathe() { return canBreathe; }

    public int getConsumeAirAmount() { return consumeAirAmount; }

    public void setConsumeAirAmount(int amount) { this.consumeAirAmount = Math.max(0, amount); }

    public int getRefillAirAmount() { return refillAirAmount; }
}

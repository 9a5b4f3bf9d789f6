/*
 * Defines three storm render tiers, each with a fractional steps value; next() cycles through them
 * in declaration order.
 */
package com.miredor.disasters.config;

/** How detailed storm clouds are rendered. */
public enum StormDetail {
    STANDARD(1.0), HIGH(1.3), ULTRA(1.7);

    public final double steps;

    StormDetail(double steps) {
        this.steps = steps;
    }

    public StormDetail next() {
        StormDetail[] all = values();
        // The modulo wraps the last tier around, so ULTRA.next() returns STANDARD.
        return all[(ordinal() + 1) % all.length];
    }
}

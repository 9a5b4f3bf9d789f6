// Stand-in of the host (Minecraft): the phases of the moon.
package net.minecraft.world.level;

public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS;

    /** 0 full moon .. 4 new moon .. 7. */
    public int index() {
        return ordinal();
    }
}

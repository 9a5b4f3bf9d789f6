// Stand-in of the host (Minecraft): the vanilla sounds the code plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent BLAZE_BURN = of("entity.blaze.burn");
    public static final SoundEvent DEEPSLATE_BREAK = of("block.deepslate.break");
    public static final SoundEvent FIRECHARGE_USE = of("item.firecharge.use");
    public static final SoundEvent FIRE_AMBIENT = of("block.fire.ambient");
    public static final SoundEvent GRAVEL_BREAK = of("block.gravel.break");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = of("entity.lightning_bolt.thunder");
    public static final SoundEvent WEATHER_RAIN = of("weather.rain");
    public static final SoundEvent WEATHER_RAIN_ABOVE = of("weather.rain.above");
    public static final SoundEvent WOOL_FALL = of("block.wool.fall");
    public static final SoundEvent WOOL_HIT = of("block.wool.hit");
    public static final SoundEvent WOOL_PLACE = of("block.wool.place");
    public static final Holder<SoundEvent> SHIELD_BLOCK = Holder.direct(of("item.shield.block"));
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = Holder.direct(of("item.armor.equip_leather"));

    private SoundEvents() {}

    /**
     * Makes an event that is not registered, where the game puts each sound in the sound registry
     * and gives the two holder fields registry references, not direct holders.
     */
    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}

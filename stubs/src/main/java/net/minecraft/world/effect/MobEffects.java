// Stand-in of the host (Minecraft): the vanilla status effects the code gives or reads.
package net.minecraft.world.effect;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    private static final java.util.Map<Identifier, Holder<MobEffect>> BY_ID = new java.util.HashMap<>();
    public static final Holder<MobEffect> SLOWNESS = of("slowness");
    public static final Holder<MobEffect> WEAKNESS = of("weakness");
    public static final Holder<MobEffect> REGENERATION = of("regeneration");
    public static final Holder<MobEffect> RESISTANCE = of("resistance");
    public static final Holder<MobEffect> FIRE_RESISTANCE = of("fire_resistance");
    public static final Holder<MobEffect> BLINDNESS = of("blindness");
    public static final Holder<MobEffect> DARKNESS = of("darkness");
    public static final Holder<MobEffect> GLOWING = of("glowing");
    public static final Holder<MobEffect> NIGHT_VISION = of("night_vision");
    public static final Holder<MobEffect> SATURATION = of("saturation");

    private MobEffects() {}

    /** The effect of that id (as /effect names it). */
    public static java.util.Optional<Holder<MobEffect>> get(Identifier id) {
        // Only the ten effects declared here can be found, so any other id, even a vanilla one,
        // gives empty; the host's registry holds them all.
        return java.util.Optional.ofNullable(BY_ID.get(id));
    }

    private static Holder<MobEffect> of(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Holder<MobEffect> h = new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, id), new MobEffect(id.toString()), Set.of());
        BY_ID.put(id, h);
        return h;
    }
}

// Stand-in of the host (Minecraft): the vanilla status effects the code gives or reads.
package net.minecraft.world.effect;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = of("slowness");
    public static final Holder<MobEffect> WEAKNESS = of("weakness");
    public static final Holder<MobEffect> REGENERATION = of("regeneration");
    public static final Holder<MobEffect> RESISTANCE = of("resistance");
    public static final Holder<MobEffect> FIRE_RESISTANCE = of("fire_resistance");
    public static final Holder<MobEffect> BLINDNESS = of("blindness");
    public static final Holder<MobEffect> DARKNESS = of("darkness");
    public static final Holder<MobEffect> GLOWING = of("glowing");

    private MobEffects() {}

    private static Holder<MobEffect> of(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, id), new MobEffect(id.toString()), Set.of());
    }
}

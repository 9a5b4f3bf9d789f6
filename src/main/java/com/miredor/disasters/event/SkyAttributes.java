package com.miredor.disasters.event;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;

import org.joml.Vector3f;
import org.joml.Vector3fc;

// Active-disaster sky atmosphere as EnvironmentAttributes layers. The weather fog layers are
// client-only; the overworld sky layers are added on both sides.
public final class SkyAttributes {

    // snapshot of the weather disaster fog for the client weather layer {strength, r, g, b}; null when clear
    public static volatile float[] weatherFog;

    private SkyAttributes() {
    }

    // blends c toward (r, g, b) by t, clamped to 1; t <= 0 returns c unchanged
    private static Vector3fc mix(Vector3fc c, float r, float g, float b, float t) {
        if (t <= 0.0F) return c;
        return new Vector3f(c).lerp(new Vector3f(r, g, b), Math.min(1.0F, t));
    }

    // smoothstep ramp as the eclipse factor nears totality (0.85 to 0.99)
    private static float totality(float eclipse) {
        // Example: eclipse 0.85 gives 0, 0.92 gives 0.5, and 0.99 or more gives 1.
        float t = Math.max(0.0F, Math.min(1.0F, (eclipse - 0.85F) / 0.14F));
        return t * t * (3.0F - 2.0F * t);
    }

    public static void add(EnvironmentAttributeSystem.Builder builder, Level level) {
        if (level.isClientSide()) {
            // pull the fog in toward the weather disaster's fog by its strength
            builder.addTimeBasedLayer(EnvironmentAttributes.FOG_END_DISTANCE, (base, t) -> {
                float v = base;
                // Read the volatile field once, so strength and colour come from the same
                // snapshot.
                float[] w = weatherFog;
                // Pulls the end toward max(14, 7% of base) by strength. Example: base 400 at
                // strength 0.5 goes to 400 + (28 - 400) * 0.5 = 214.
                return w == null ? v : v + (Math.max(14.0F, v * 0.07F) - v) * w[0];
            });
            builder.addTimeBasedLayer(EnvironmentAttributes.FOG_START_DISTANCE, (base, t) -> {
                float v = base;
                float[] w = weatherFog;
                // At full strength the start reaches -6, so fog begins at the camera.
                return w == null ? v : v + (-6.0F - v) * w[0];
            });
            builder.addTimeBasedLayer(EnvironmentAttributes.SKY_FOG_END_DISTANCE, (base, t) -> {
                float v = base;
                float[] w = weatherFog;
                return w == null ? v : v + (Math.max(20.0F, v * 0.1F) - v) * w[0];
            });
            // tint the fog toward the weather disaster's colour
            builder.addTimeBasedLayer(EnvironmentAttributes.FOG_COLOR, (base, t) -> {
                Vector3fc c = base;
                float[] w = weatherFog;
                // Tint weight tops out at 85% of strength.
                return w == null ? c : mix(c, w[1], w[2], w[3], w[0] * 0.85F);
            });
        }
        // From here on, the layers apply in the overworld only, on both client and server.
        if (level.dimension() != Level.OVERWORLD) return;

        // darken and tint the overworld sky from the active sky event factors
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_COLOR, (base, t) -> {
            Vector3fc c = base;
            float[] f = SkyEvents.factors(level);
            // Mixes chain, so each tint applies on top of the previous one. At f[0] = 1 the weight
            // is 0.92 + 0.06 = 0.98.
            Vector3fc out = mix(c, 0.03F, 0.04F, 0.09F, f[0] * 0.92F + 0.06F * totality(f[0]));
            out = mix(out, 0.24F, 0.02F, 0.02F, f[1] * 0.55F);
            return mix(out, 0.02F, 0.11F, 0.09F, f[2] * 0.35F);
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_COLOR, (base, t) -> {
            Vector3fc c = base;
            float[] f = SkyEvents.factors(level);
            Vector3fc out = mix(c, 0.04F, 0.04F, 0.08F, f[0] * 0.85F + 0.12F * totality(f[0]));
            out = mix(out, 0.26F, 0.03F, 0.03F, f[1] * 0.5F);
            return mix(out, 0.03F, 0.09F, 0.08F, f[2] * 0.25F);
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_COLOR, (base, t) -> {
            Vector3fc c = base;
            float[] f = SkyEvents.factors(level);
            Vector3fc out = mix(c, 0.45F, 0.42F, 0.62F, f[0] * 0.6F);
            out = mix(out, 1.0F, 0.32F, 0.28F, f[1] * 0.65F);
            return mix(out, 0.5F, 1.0F, 0.8F, f[2] * 0.4F);
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_FACTOR, (base, t) -> {
            float v = base;
            // At f[0] = 1 the sky light factor drops to 18% of base.
            return v * (1.0F - 0.82F * SkyEvents.factors(level)[0]);
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_LEVEL, (base, t) -> {
            float v = base;
            return v * (1.0F - 0.75F * SkyEvents.factors(level)[0]);
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.STAR_BRIGHTNESS, (base, t) -> {
            float v = base;
            float[] f = SkyEvents.factors(level);
            // Stars ramp to at least 0.85 as f[0] goes from 0.7 to 0.95, even if base is dimmer.
            // f[1] can halve the base.
            float dusk = Math.max(0.0F, Math.min(1.0F, (f[0] - 0.7F) / 0.25F));
            return Math.max(v * (1.0F - 0.5F * f[1]), 0.85F * dusk * dusk * (3.0F - 2.0F * dusk));
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.MONSTERS_BURN, (base, t) -> {
            boolean v = base;
            // Monsters stop burning once f[0] reaches 0.4.
            return v && SkyEvents.factors(level)[0] < 0.4F;
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.MOON_PHASE, (base, t) -> {
            MoonPhase v = base;
            // Any positive f[1] forces a full moon.
            return SkyEvents.factors(level)[1] > 0.0F ? MoonPhase.FULL_MOON : v;
        });
    }
}

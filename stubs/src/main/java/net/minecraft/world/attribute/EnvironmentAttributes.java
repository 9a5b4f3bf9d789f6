// Stand-in of the host (Minecraft): the environment attributes the mod reads or layers.
package net.minecraft.world.attribute;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import net.minecraft.world.level.MoonPhase;

public final class EnvironmentAttributes {
    private EnvironmentAttributes() {}

    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("fog_start_distance", 0f);
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("fog_end_distance", 192f);
    public static final EnvironmentAttribute<Float> SKY_FOG_END_DISTANCE = new EnvironmentAttribute<>("sky_fog_end_distance", 192f);
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("fog_color", new Vector3f(0.75f, 0.85f, 1f));
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("sky_color", new Vector3f(0.47f, 0.65f, 1f));
    public static final EnvironmentAttribute<Vector3fc> SKY_LIGHT_COLOR = new EnvironmentAttribute<>("sky_light_color", new Vector3f(1f, 1f, 1f));
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1f);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>("sky_light_level", 15f);
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = new EnvironmentAttribute<>("star_brightness", 0f);
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0f);
    public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("moon_angle", 180f);
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE = new EnvironmentAttribute<>("moon_phase", MoonPhase.FULL_MOON);
    public static final EnvironmentAttribute<Boolean> MONSTERS_BURN = new EnvironmentAttribute<>("monsters_burn", true);
}

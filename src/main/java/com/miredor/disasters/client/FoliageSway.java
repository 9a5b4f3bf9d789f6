package com.miredor.disasters.client;

import com.mojang.blaze3d.vertex.QuadInstance;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.sim.Fields;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * GPU vegetation sway. Foliage quads are tagged with a sway code in their
 * vertex colour alpha; CPU side owns the uniform contents: a filtered global
 * wind and a phase clock.
 */
public final class FoliageSway {
    /** Sway codes written into the vertex colour alpha of foliage quads;
     *  255 means the vertex never sways. */
    public static final int LEAVES = 0xfe, PLANT_TOP = 0xfd, TALL_TOP = 0xfc;

    /** Smoothed wind and the phase clock, integrated per tick. */
    private static float windX = 0.2f, windZ = 0f, phase = 0f, phaseRate = 0f;
    /**
     * Scratch output passed to Fields.wind on each tick.
     */
    private static final Fields.Wind TMP = new Fields.Wind();

    private FoliageSway() {}

    /** Tags each vertex of a chunk-mesh quad with its sway code. */
    public static void tag(BlockState state, BakedQuad quad, QuadInstance instance) {
        Block block = state.getBlock();
        if (block instanceof LeavesBlock || block instanceof VineBlock) {
            for (int v = 0; v < 4; v++) {
                // Keeps RGB and replaces only the alpha byte with the sway code.
                instance.setColor(v, (instance.getColor(v) & 0xFFFFFF) | (LEAVES << 24));
            }
            return;
        }
        // Any other block keeps its original alpha.
        if (!(block instanceof VegetationBlock)) return;
        int top = PLANT_TOP, bottom = 255; // 255 = rooted: never sways
        if (block instanceof DoublePlantBlock && state.hasProperty(DoublePlantBlock.HALF)
                && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER) {
            top = TALL_TOP;
            bottom = PLANT_TOP; // the upper half's bottom follows the lower half's top
        }
        for (int v = 0; v < 4; v++) {
            // Vertices above 0.3 in block-local height count as the quad's top.
            int code = quad.position(v).y() > 0.3f ? top : bottom;
            if (code == 255) continue; // keep the vertex's original alpha
            instance.setColor(v, (instance.getColor(v) & 0xFFFFFF) | (code << 24));
        }
    }

    /** Per client tick: sample the wind field at the camera (close enough to
     *  every in-chunk position for a coherent field). Non-finite values are
     *  replaced so they never reach the uniform buffer. */
    public static void tick(ClientLevel level, Vec3 cam) {
        ClientWeather w = ClientWeather.INSTANCE;
        double u = 2.5, v = 0.8;
        if (w.active()) {
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(cam.x), (int) Math.floor(cam.z));
            // The sample height is held at least 4 blocks above ground, ignoring leaves.
            Fields.Wind f = Fields.wind(w, cam.x, Math.max(cam.y, ground + 4), cam.z, ground, TMP);
            u = f.u;
            v = f.v;
        } else if (!level.dimensionType().hasSkyLight()) {
            // Dimensions without skylight get a gentle ambient stir.
            u = 0.6;
            v = 0.2;
        }
        if (!Double.isFinite(u) || !Double.isFinite(v)) {
            u = 2.5;
            v = 0.8;
        }
        // Resets the integrated state if it was ever poisoned by a non-finite value.
        if (!Float.isFinite(windX) || !Float.isFinite(windZ) || !Float.isFinite(phase)) {
            windX = windZ = phase = 0f;
        }
        double speed = Math.sqrt(u * u + v * v);
        // Strength saturates with wind speed; a calm day still sways at a slow floor rate.
        double strength = 0.18 + 1.42 * (1 - Math.exp(-speed / 22.0));
        // With speed 0.1 the target is shrunk by 0.1/0.3 instead of being a full-length unit
        // vector.
        double l = Math.max(0.3, speed); // avoid dividing by a near-zero speed
        float tx = (float) (u / l * strength), tz = (float) (v / l * strength);
        // After 20 ticks about 71% of a step change is reached (1 − 0.94²⁰).
        windX += (tx - windX) * 0.06f; // ~1 s to settle a change
        windZ += (tz - windZ) * 0.06f;
        float s = (float) Math.sqrt(windX * windX + windZ * windZ);
        // 0.045 rad per tick when calm, rising to 0.189 at full strength 1.6.
        phaseRate = 0.05f * (0.9f + 1.8f * s);
        phase += phaseRate;
        // Wrap at a multiple of 2π to keep float resolution.
        if (phase > (float) (Math.PI * 16)) phase -= (float) (Math.PI * 16);
    }

    /**
     * Appends the sway uniform (windX, windZ, phase, strength) at the next
     * 16-byte boundary of the buffer.
     */
    public static void writeUniform(ByteBuffer buffer) {
        // Rounds up to 16 bytes: position 20 gives 32. Absolute puts leave the buffer's position
        // unchanged, and nothing is written when 16 bytes don't fit.
        int at = (buffer.position() + 15) & ~15;
        if (at + 16 > buffer.limit()) return;
        // Strength 0 is the whole kill switch: the shader multiplies it in.
        boolean on = DDConfig.CLIENT_SPEC.isLoaded() && DDConfig.CLIENT.foliageSway.get();
        float amount = on ? (float) (double) DDConfig.CLIENT.foliageSwayStrength.get() : 0f;
        buffer.putFloat(at, windX);
        buffer.putFloat(at + 4, windZ);
        // Interpolate the phase between ticks; the wind direction stays the
        // same for every frame of a tick.
        float partial = Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        // Extends the phase by the partial tick (0..1) at the current rate.
        buffer.putFloat(at + 8, phase + phaseRate * partial);
        buffer.putFloat(at + 12, amount);
    }

    /** Size of the padded block: must mirror writeUniform's layout. */
    public static int uniformSize(int vanillaSize) {
        // A vanilla size of 20 gives 32 + 16 = 48.
        return ((vanillaSize + 15) & ~15) + 16;
    }

    public static float strength() {
        // The smoothed wind magnitude, not the configured sway amount.
        return (float) Math.sqrt(windX * windX + windZ * windZ);
    }

    /** Sway code for a block state, as tag writes it at the top of a quad. */
    public static int codeOf(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof LeavesBlock || block instanceof VineBlock) return LEAVES;
        // Every vegetation block maps to PLANT_TOP here; block state properties are not read.
        if (block instanceof VegetationBlock) return PLANT_TOP;
        return 255;
    }
}

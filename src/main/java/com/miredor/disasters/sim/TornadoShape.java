package com.miredor.disasters.sim;

import com.miredor.disasters.sim.model.TornadoState;
import com.miredor.disasters.util.Noise;

/**
 * The condensation-funnel centreline: horizontal offsets of the funnel axis by height,
 * from the ground to the cloud base.
 */
public final class TornadoShape {
    /** Ground to cloud-base collocation nodes (flat x,z pairs). */
    public static final int NODES = 8;

    private TornadoShape() {}

    /** Bending flexibility from width: wide funnels resist bending, thin ones sway. */
    public static double flex(TornadoState t) {
        // A core radius up to 7 gives a flex of 1.0, and 14 gives 0.5. From about 58 upward it
        // stays at 0.12.
        return Noise.clamp(7.0 / Math.max(2.0, t.coreRadius), 0.12, 1.0);
    }

    /** Displacement (writes x and z into out) of the centreline at height fraction hf in [0,1]. */
    public static void offset(TornadoState t, double time, double hf, double[] out) {
        double h = Noise.clamp(hf, 0.0, 1.0);
        // The 20 floor keeps amplitudes positive when the cloud base is at or below the ground.
        double height = Math.max(20f, t.cloudBaseY - t.groundY);
        double rope = Noise.clamp(t.rope, 0.0, 1.0);
        double flex = flex(t);
        // The exponent falls from 2 to 1.2 as rope goes from 0 to 1.
        double lean = Math.pow(h, 2.0 - 0.8 * rope); // bulges under the cloud, starts vertical
        double x = t.tiltX * lean;
        double z = t.tiltZ * lean;
        // The envelope is zero at the ground and at the cloud base, so sway never moves the ends;
        // only tilt and the whip do.
        double env = Math.sin(Math.PI * Math.pow(h, 0.85));
        double amp = height * (0.012 + 0.05 * flex + 0.11 * rope * (0.5 + 0.5 * flex)) * env;
        double turns = 1.4 + 1.7 * rope;
        double travel = time / (140.0 - 62.0 * rope);
        // Main sway: smooth coherent noise travelling up the funnel.
        double a1 = Noise.value2(t.seed + 101, h * turns - travel, 0.37);
        double a2 = Noise.value2(t.seed + 202, h * turns - travel, 5.11);
        // Finer kinks grow as the funnel ropes out.
        double kink = rope * 0.38;
        double b1 = Noise.value2(t.seed + 303, h * 4.3 - time / 52.0, 1.9) * kink;
        double b2 = Noise.value2(t.seed + 404, h * 4.3 - time / 52.0, 8.3) * kink;
        x += (a1 + b1) * amp;
        z += (a2 + b2) * amp;
        // Unconsumed stub: the whip appears where condensation has not reached yet.
        if (t.phase == 0 && t.condensation < 0.98f) {
            double tip = 1 - Noise.clamp(t.condensation, 0, 1); // top-anchored free length
            double free = tip >= 1 ? 0 : (h >= tip ? Noise.smoothstep(1, tip, h) : Noise.smoothstep(0, tip, h));
            double swing = height * 0.035 * Math.min(1, tip * 2.5) * (0.5 + 0.5 * flex) * free
                    * (1 - Noise.smoothstep(0.85, 1.0, t.formFrac()));
            x += Noise.value2(t.seed + 505, time / 95.0, 2.2) * swing;
            z += Noise.value2(t.seed + 606, time / 95.0, 7.7) * swing;
        }
        // Mid-height bow trailing against the direction of motion, with the speed capped.
        double bow = 4 * h * (1 - h) * flex * 22;
        double speed = Math.hypot(t.vx, t.vz);
        // Above a speed of 0.3 the velocity is scaled down, so the bow offset never exceeds 0.3 ×
        // 22 × flex at mid-height.
        double cap = speed > 0.3 ? 0.3 / speed : 1;
        x -= t.vx * cap * bow;
        z -= t.vz * cap * bow;
        out[0] = x;
        out[1] = z;
    }

    /** Interleaved collocation nodes from ground to cloud base. */
    public static void nodes(TornadoState t, double time, float[] out) {
        double[] o = new double[2];
        for (int k = 0; k < NODES; k++) {
            offset(t, time, k / (double) (NODES - 1), o);
            out[k * 2] = (float) o[0];
            out[k * 2 + 1] = (float) o[1];
        }
    }
}

/*
 * Checks the Noise helpers. smoothstep must clamp at both edges, run either way and stay a number
 * when its edges are equal. The hashes and noises must repeat for the same input, keep to their
 * ranges and change with the seed and the coordinates.
 */
package com.miredor.disasters.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NoiseTest {

    @Test
    void smoothstepRisesFallsAndNeverGivesNaN() {
        assertEquals(0.0, Noise.smoothstep(0, 1, -2));
        assertEquals(0.5, Noise.smoothstep(0, 1, 0.5), 1e-12);
        assertEquals(1.0, Noise.smoothstep(0, 1, 3));
        // Falling step: 1 at the first edge, 0 at the second (Fields' smoothstep(1.15, 0.55, d)).
        assertEquals(1.0, Noise.smoothstep(1.15, 0.55, 0.3));
        assertEquals(0.0, Noise.smoothstep(1.15, 0.55, 2.0));
        // Edges of 700 then 150 make the step fall as the input rises, so 300 scores above 600.
        assertTrue(Noise.smoothstep(700, 150, 300) > Noise.smoothstep(700, 150, 600));
        assertFalse(Double.isNaN(Noise.smoothstep(1, 1, 1)));
        assertFalse(Double.isNaN(Noise.smoothstep(1, 1, 0)));
    }

    @Test
    void hashesAndNoiseAreStableBoundedAndSeedDependent() {
        // 2000 points along lines through positive and negative coordinates.
        for (int i = 0; i < 2000; i++) {
            double h = Noise.hash01(42L, i, -i);
            assertTrue(h >= 0 && h < 1);
            assertEquals(h, Noise.hash01(42L, i, -i));
            double v = Noise.value2(7L, i * 0.37, i * -0.21);
            double w = Noise.value3(7L, i * 0.37, 1.5, i * -0.21);
            double f = Noise.fbm2(7L, i * 0.13, i * 0.29, 3);
            // All three noises must stay within [-1, 1].
            assertTrue(Math.abs(v) <= 1 && Math.abs(w) <= 1 && Math.abs(f) <= 1);
        }
        assertNotEquals(Noise.hash01(1L, 3, 4), Noise.hash01(2L, 3, 4));
        // The four-coordinate hash must change when only its last coordinate changes.
        assertNotEquals(Noise.hash01(1L, 3, 4, 5), Noise.hash01(1L, 3, 4, 6));
        assertNotEquals(Noise.mix(1L), Noise.mix(2L));
        // Continuous: a tiny step moves the value only a little.
        assertEquals(Noise.value2(9L, 10.5, 3.25), Noise.value2(9L, 10.5001, 3.25), 1e-3);
    }
}

package com.miredor.disasters.config;

/** A named bundle of render-quality config values. CUSTOM means "the user has
    set the values by hand". */
public enum GraphicsPreset {
    //                   vol    div  clS tornS light temp  cloudD  detD  dTor  cs    part  deb
    LOW(true, 4, 24, 24, 2, true, 1800, 500, 2, false, 0.4, 70),
    BALANCED(true, 3, 36, 36, 4, true, 2500, 900, 3, true, 0.8, 160),
    HIGH(true, 2, 48, 48, 5, true, 3000, 1200, 4, true, 1.0, 280),
    ULTRA(true, 1, 80, 72, 7, true, 4500, 2000, 6, true, 1.5, 500),
    /**
     * CUSTOM's numbers copy HIGH only to fill the fields. apply() returns before writing any of
     * them.
     */
    CUSTOM(true, 2, 48, 48, 5, true, 3000, 1200, 4, true, 1.0, 280);

    public final boolean volumetrics;
    public final int divisor, cloudSteps, tornadoSteps, lightSteps;
    public final boolean temporal;
    public final int cloudDistance, detailDistance, detailedTornadoes;
    public final boolean cloudShadows;
    public final double particles;
    public final int visualDebris;

    GraphicsPreset(boolean volumetrics, int divisor, int cloudSteps, int tornadoSteps, int lightSteps,
                   boolean temporal, int cloudDistance, int detailDistance, int detailedTornadoes,
                   boolean cloudShadows, double particles, int visualDebris) {
        this.volumetrics = volumetrics;
        this.divisor = divisor;
        this.cloudSteps = cloudSteps;
        this.tornadoSteps = tornadoSteps;
        this.lightSteps = lightSteps;
        this.temporal = temporal;
        this.cloudDistance = cloudDistance;
        this.detailDistance = detailDistance;
        this.detailedTornadoes = detailedTornadoes;
        this.cloudShadows = cloudShadows;
        this.particles = particles;
        this.visualDebris = visualDebris;
    }

    /** Writes the preset's values into the client config. CUSTOM keeps the
        values already in the config: it exists to record hand-tuning. */
    public void apply() {
        DDConfig.Client c = DDConfig.CLIENT;
        // The preset is recorded before the CUSTOM return, so picking CUSTOM still records it.
        c.graphicsPreset.set(this);
        if (this == CUSTOM) return;
        c.volumetrics.set(volumetrics);
        c.resolutionDivisor.set(divisor);
        c.cloudSteps.set(cloudSteps);
        c.tornadoSteps.set(tornadoSteps);
        // Ultra and High pick the matching detail tier; everything else uses Standard.
        c.stormDetail.set(this == ULTRA ? StormDetail.ULTRA
                : this == HIGH ? StormDetail.HIGH : StormDetail.STANDARD);
        c.lightSteps.set(lightSteps);
        c.temporalReuse.set(temporal);
        c.cloudDistance.set(cloudDistance);
        c.detailDistance.set(detailDistance);
        c.maxDetailedTornadoes.set(detailedTornadoes);
        c.cloudShadows.set(cloudShadows);
        // The particle switch follows the density: a density of 0 would turn particles off. Every
        // preset here is above 0.
        c.particles.set(particles > 0);
        c.particleDensity.set(particles);
        c.maxVisualDebris.set(visualDebris);
        // Only reached for non-CUSTOM presets. The CUSTOM path sets graphicsPreset without saving
        // here.
        DDConfig.CLIENT_SPEC.save();
    }
}

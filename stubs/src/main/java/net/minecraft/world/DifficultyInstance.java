// Stand-in of the host (Minecraft): the local difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effective = base == Difficulty.PEACEFUL ? 0.0F : base.ordinal() * 0.75F + Math.min(1.0F, levelTime / 1_440_000.0F) * 0.25F;
    }

    public Difficulty getDifficulty() { return base; }

    public float getEffectiveDifficulty() { return effective; }
}

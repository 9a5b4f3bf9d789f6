// Stand-in of the host (Minecraft): a biome's climate (temperature, downfall, what falls from the sky).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class Biome {

    public enum Precipitation { NONE, RAIN, SNOW }

    /** The climate a biome is built with. */
    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
        public float downfall() {
            return downfall;
        }
    }

    private final ClimateSettings climate;

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this.climate = new ClimateSettings(hasPrecipitation, temperature, downfall);
    }

    public float getBaseTemperature() {
        return climate.temperature();
    }

    public ClimateSettings getModifiedClimateSettings() {
        return climate;
    }

    public boolean hasPrecipitation() {
        return climate.hasPrecipitation();
    }

    /** Plain rule: the air cools 0.00125 a block above 80 blocks over sea level. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        float t = climate.temperature();
        int over = pos.getY() - (seaLevel + 17);
        return over > 0 ? t - over * 0.00125f : t;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) < 0.15f;
    }

    public boolean warmEnoughToRain(BlockPos pos, int seaLevel) {
        return !coldEnoughToSnow(pos, seaLevel);
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation()) return Precipitation.NONE;
        return coldEnoughToSnow(pos, seaLevel) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    /** Whether still water at the position would freeze: cold, water source, open to the sky, in the dark. */
    public boolean shouldFreeze(Level level, BlockPos pos, boolean mustBeAtEdge) {
        if (warmEnoughToRain(pos, level.getSeaLevel())) return false;
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) return false;
        if (level.getBrightness(LightLayer.BLOCK, pos) >= 10) return false;
        var fs = level.getFluidState(pos);
        return fs.isSource() && fs.is(net.minecraft.world.level.material.Fluids.WATER)
                && level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.LiquidBlock;
    }
}

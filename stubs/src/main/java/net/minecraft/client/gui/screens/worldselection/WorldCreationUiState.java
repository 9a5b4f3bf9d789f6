// Stand-in of the host (Minecraft): the choices on the create-world screen.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

public class WorldCreationUiState {

    public enum SelectedGameMode { SURVIVAL, HARDCORE, CREATIVE }

    public record WorldTypeEntry(@Nullable Holder<WorldPreset> preset) {
    }

    /** The world types offered: normal (the plain terrain) and flat. */
    private static final List<WorldTypeEntry> PRESETS = List.of(
            new WorldTypeEntry(new Holder.Reference<>(WorldPresets.NORMAL, new WorldPreset(), java.util.Set.of())),
            new WorldTypeEntry(new Holder.Reference<>(WorldPresets.FLAT, new WorldPreset(), java.util.Set.of())));

    private String name = "New World";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private boolean allowCommands;
    private String seed = "";
    private WorldTypeEntry worldType = PRESETS.get(0);

    /**
     * Setters only store the value; Minecraft's state also tells its listeners.
     */
    public void setName(String name) { this.name = name; }

    public void setGameMode(SelectedGameMode gameMode) { this.gameMode = gameMode; }

    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }

    public void setSeed(String seed) { this.seed = seed; }

    /**
     * Only normal and flat here; Minecraft's list adds large biomes, amplified and single biome.
     */
    public List<WorldTypeEntry> getNormalPresetList() { return PRESETS; }

    public void setWorldType(WorldTypeEntry worldType) { this.worldType = worldType; }

    public SelectedGameMode getGameMode() { return gameMode; }

    public String getSeed() { return seed; }

    public WorldTypeEntry getWorldType() { return worldType; }
}

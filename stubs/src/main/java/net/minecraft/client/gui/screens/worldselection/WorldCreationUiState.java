// Stand-in of the host (Minecraft): the choices on the create-world screen.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jspecify.annotations.Nullable;

public class WorldCreationUiState {

    public enum SelectedGameMode { SURVIVAL, HARDCORE, CREATIVE }

    public record WorldTypeEntry(@Nullable Holder<WorldPreset> preset) {
    }

    private String name = "New World";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private boolean allowCommands;
    private String seed = "";
    private @Nullable WorldTypeEntry worldType;

    public void setName(String name) { this.name = name; }

    public void setGameMode(SelectedGameMode gameMode) { this.gameMode = gameMode; }

    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }

    public void setSeed(String seed) { this.seed = seed; }

    public List<WorldTypeEntry> getNormalPresetList() { return List.of(); }

    public void setWorldType(WorldTypeEntry worldType) { this.worldType = worldType; }
}

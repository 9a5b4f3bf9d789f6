// Stand-in of the host (Minecraft): the create-world screen; Create makes the world from the choices and joins it.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

public class CreateWorldScreen extends Screen {

    public static final Identifier TAB_HEADER_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/tab_header_background.png");

    private final WorldCreationUiState uiState = new WorldCreationUiState();
    private final Runnable onClose;

    private CreateWorldScreen(Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(onClose));
    }

    public WorldCreationUiState getUiState() { return uiState; }

    @Override
    protected void init() {
        // Only Create and Cancel are shown; Minecraft's screen puts its choices on tabs under a
        // tab bar.
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), b -> create()).bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose()).bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    /** The world from the choices: the seed (a number, else the text's hash; none: random), game mode, world type. */
    private void create() {
        String text = uiState.getSeed().strip();
        long seed;
        try {
            seed = text.isEmpty() ? new java.util.Random().nextLong() : Long.parseLong(text);
        } catch (NumberFormatException e) {
            seed = text.hashCode();
        }
        // HARDCORE gives plain survival here, and the name and commands choices are unused;
        // Minecraft's screen applies all three.
        GameType mode = uiState.getGameMode() == WorldCreationUiState.SelectedGameMode.CREATIVE ? GameType.CREATIVE : GameType.SURVIVAL;
        var preset = uiState.getWorldType().preset();
        minecraft.openWorld(seed, mode, preset != null && preset.is(WorldPresets.FLAT));
        minecraft.gui.setScreen(null);
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}

// Stand-in of the host (NeoForge): HUD layers are registered into the client's GUI (mod bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {

    private final Gui gui;

    public RegisterGuiLayersEvent(Gui gui) {
        this.gui = gui;
    }

    public void registerAboveAll(Identifier id, Gui.Layer layer) {
        gui.addLayer(id, layer);
    }
}

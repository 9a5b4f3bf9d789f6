// Stand-in of the host (Minecraft): a screen element holding others.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {

    List<? extends GuiEventListener> children();
}

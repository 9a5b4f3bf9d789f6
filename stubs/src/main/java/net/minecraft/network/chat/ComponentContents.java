// Stand-in of the host (Minecraft): what a text part holds (literal text or a translation).
package net.minecraft.network.chat;

public interface ComponentContents {

    /** The text this part reads as. */
    String resolve();
}

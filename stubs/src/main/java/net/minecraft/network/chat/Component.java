// Stand-in of the host (Minecraft): a piece of chat text.
package net.minecraft.network.chat;

public interface Component {

    /** The plain text a player reads. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}

// Stand-in of the host (Minecraft): a piece of chat text.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {

    /** The plain text a player reads. */
    String getString();

    /** This part's own contents (literal text or a translation). */
    ComponentContents getContents();

    /** A styled, extensible copy. */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** Text read from the language files; the key itself when no file names it. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    /** Literal text as contents. */
    record PlainTextContents(String text) implements ComponentContents {
        @Override
        public String resolve() {
            return text;
        }
    }
}

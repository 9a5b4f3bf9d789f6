// Stand-in of the host (Minecraft): a line of laid-out text; here it keeps its plain text.
package net.minecraft.util;

public interface FormattedCharSequence {

    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of the line (the stand-in keeps it so the console can print what was drawn). */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}

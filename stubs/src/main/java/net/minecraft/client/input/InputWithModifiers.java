// Stand-in of the host (Minecraft): a key or mouse input with its modifier keys.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}

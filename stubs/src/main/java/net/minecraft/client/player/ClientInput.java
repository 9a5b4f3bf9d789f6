// Stand-in of the host (Minecraft): the movement keys the client's player holds this tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;

public class ClientInput {

    public Input keyPresses = Input.EMPTY;

    /** Reads the held keys from the options' key bindings. */
    public void tick(Options options) {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
    }
}

// Stand-in of the host (Minecraft): saves a screenshot; headless there is no picture, so it says so.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public final class Screenshot {

    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        callback.accept(Component.literal("No screenshot: the client runs without a window (" + name + ")"));
    }
}

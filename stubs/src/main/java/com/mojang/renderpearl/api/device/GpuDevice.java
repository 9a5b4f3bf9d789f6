// Stand-in of the host (Minecraft): the GPU device; here headless, every call a no-op that returns a usable object.
package com.mojang.renderpearl.api.device;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class GpuDevice {

    /**
     * A fixed description in this stub; Minecraft's device describes the actual GPU and backend.
     */
    private final DeviceInfo info = new DeviceInfo("headless (no GPU)", "none", "headless", true);

    public DeviceInfo getDeviceInfo() { return info; }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return new GpuTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }
}

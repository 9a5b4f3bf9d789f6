// Stand-in of the host (Minecraft): what the GPU device says of itself.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String name, String vendorName, String backendName, boolean isZZeroToOne) {
}

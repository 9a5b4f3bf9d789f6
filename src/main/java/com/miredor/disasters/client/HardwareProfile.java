/*
 * Picks a graphics preset from the GPU name and vendor, then caps it at BALANCED when the Java
 * heap is under 3000 MB or there are four or fewer CPU threads. `detect` fills the static summary,
 * recommended preset and reason that the three accessors return; before it runs they hold an empty
 * string, BALANCED and an empty string. Only on the first start does it also apply the preset and
 * save the client config.
 */
package com.miredor.disasters.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.miredor.disasters.DynamicDisasters;
import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.config.GraphicsPreset;

import java.util.Locale;

import oshi.SystemInfo;

/// Estimates what the machine can handle and recommends a [GraphicsPreset] - on first start the chosen
/// preset is applied automatically. Heuristic by nature: GPU name/vendor via the render device,
/// RAM via oshi, CPU threads via Runtime.
public final class HardwareProfile {
    private static String summary = "";
    private static GraphicsPreset recommended = GraphicsPreset.BALANCED;
    private static String reason = "";

    private HardwareProfile() {
    }

    /// Detect, log and - only on first start - apply.
    public static void detect() {
        String gpu = "unknown GPU";
        String vendor = "";
        String backend = "";
        // If the device query throws, the name stays "unknown GPU" and vendor and backend stay
        // blank, so no tier pattern matches and the tier falls through to BALANCED.
        try {
            DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();

            gpu = info.name();
            vendor = info.vendorName();
            backend = info.backendName();
        } catch (RuntimeException e) {
            DynamicDisasters.LOG.warn("Could not read GPU info", e);
        }

        int threads = Runtime.getRuntime().availableProcessors();
        long heapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // -1 marks unknown memory; the summary prints "unknown" for any value that is not
        // positive.
        long ramMb = -1;
        try {
            ramMb = new SystemInfo().getHardware().getMemory().getTotal() / (1024 * 1024);
        } catch (Throwable ignored) {
        } // summary then shows "unknown"

        // Example: "NVIDIA GeForce RTX(TM) 4070 Ti" becomes "nvidia geforce rtx 4070 ti", which
        // the HIGH pattern "rtx [2345]0[6-9]0 ?ti" matches.
        String g = (gpu + " " + vendor).toLowerCase(Locale.ROOT)
                .replace("(tm)", "")
                .replace("(r)", "")
                .replaceAll(" +", " ");

        GraphicsPreset p;
        // GPU tier from well-known names, lowercased with (tm)/(r) stripped
        if (g.contains("rtx 4080") || g.contains("rtx 4090") || g.contains("rtx 5080") || g.contains("rtx 5090") ||
            g.contains("rx 7900") || g.contains("rx 9070")) {
            p = GraphicsPreset.ULTRA;
            reason = "high-end GPU";
        }
        else if (g.matches(".*(rtx [2345]0[5-9]0|rtx [2345]0[6-9]0 ?ti|rx [67][6-9][0-9]0|rx 9060|arc b5[78]0|arc a7[5-7]0|radeon pro w7).*") ||
                 g.contains("rtx 30") || g.contains("rtx 40") || g.contains("rtx 50")) {
            p = GraphicsPreset.HIGH;
            reason = "capable dedicated GPU";
        }
        else if (g.contains("intel(r) uhd") || g.contains("intel uhd") || g.contains("iris") ||
                 g.contains("hd graphics") || (g.contains("radeon") && g.contains("graphics") && !g.contains("rx")) ||
                 g.contains("vega 8") || g.contains("mali") || g.contains("adreno") || g.contains("llvmpipe")) {
            p = GraphicsPreset.LOW;
            reason = "integrated GPU";
        }
        else {
            p = GraphicsPreset.BALANCED;
            reason = "mid-range or unrecognised GPU";
        }

        // Java heap < 3000 MB: cap at BALANCED
        if (heapMb < 3000 && p.ordinal() > GraphicsPreset.BALANCED.ordinal()) {
            p = GraphicsPreset.BALANCED;
            reason += ", limited Java memory";
        }
        // Few CPU threads: cap at BALANCED
        if (threads <= 4 && p.ordinal() > GraphicsPreset.BALANCED.ordinal()) {
            p = GraphicsPreset.BALANCED;
            reason += ", few CPU threads";
        }

        recommended = p;

        // RAM uses integer division, so 16384 MB shows as "16 GB" and 15999 MB as "15 GB".
        summary = String.format(
                Locale.ROOT,
                "%s (%s), %d CPU threads, %s RAM, %d MB for Minecraft",
                gpu, backend, threads, ramMb > 0 ? (ramMb / 1024) + " GB" : "unknown", heapMb
        );
        DynamicDisasters.LOG.info("Hardware: {} -> recommended graphics preset {} ({})", summary, recommended, reason);

        // Automatic setup on first launch only
        if (!DDConfig.CLIENT.firstRunDone.get()) {
            recommended.apply();

            DDConfig.CLIENT.firstRunDone.set(true);
            DDConfig.CLIENT_SPEC.save();

            DynamicDisasters.LOG.info("First start: applied graphics preset {}", recommended);
        }
    }

    public static String summary() {
        return summary;
    }

    public static GraphicsPreset recommended() {
        return recommended;
    }

    public static String reason() {
        return reason;
    }
}

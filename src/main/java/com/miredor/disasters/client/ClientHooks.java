package com.miredor.disasters.client;

import com.miredor.disasters.client.screen.GuideScreen;
import com.miredor.disasters.client.screen.InstrumentScreen;
import com.miredor.disasters.client.screen.RadarScreen;
import com.miredor.disasters.net.InstrumentPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client-only dispatch targets for payload handlers and screen triggers.
 */
public final class ClientHooks {

  private ClientHooks() {}

  /** Opens the hazard guide. */
  public static void openGuide() {
    Minecraft.getInstance().gui.setScreen(new GuideScreen());
  }

  /** Applies a server view: refreshes the open Instrument screen or opens a new one. */
  public static void onView(InstrumentPayloads.View view) {
    Minecraft mc = Minecraft.getInstance();
    // An open screen is refreshed only when it shows the same block. Otherwise a new screen opens
    // only if open() is set, so plain updates for other blocks are dropped.
    if (mc.gui.screen() instanceof InstrumentScreen screen && screen.pos().equals(view.pos())) {
      screen.update(view);
    } else if (view.open()) {
      mc.gui.setScreen(new InstrumentScreen(view));
    }
  }

  /** Applies a radar view: refreshes the open Radar screen or opens a new one. */
  public static void onRadar(InstrumentPayloads.RadarView view) {
    Minecraft mc = Minecraft.getInstance();
    // Same rule as onView, for the radar screen.
    if (mc.gui.screen() instanceof RadarScreen screen && screen.pos().equals(view.pos())) {
      screen.update(view);
    } else if (view.open()) {
      mc.gui.setScreen(new RadarScreen(view));
    }
  }

  /** Starts or stops a siren's sound. */
  public static void sirenState(BlockPos pos, boolean active) {
    WeatherSounds.sirenState(pos, active);
  }
}

/*
 * Holds at most one alert banner at a time. receive replaces the current alert, stamps it with the
 * local tick counter, echoes it to chat and plays a sound for level 1 or above. tick must run once
 * per client tick to age the alert, and render draws it until it expires and then drops it. clear
 * removes it at once.
 */
package com.miredor.disasters.client;

import com.miredor.disasters.config.DDConfig;
import com.miredor.disasters.net.InstrumentPayloads;
import com.miredor.disasters.registry.DDSounds;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ClientAlerts
{
    private static InstrumentPayloads.Alert current;
    private static long shownAt;
    private static long ticks;

    private ClientAlerts()
    {
    }

    public static void receive(InstrumentPayloads.Alert a)
    {
        Minecraft mc = Minecraft.getInstance();
        current = a;
        // Age is counted in tick() calls, not game time.
        shownAt = ticks;
        if (mc.player != null)
            mc.player.sendSystemMessage(Component.literal("[" + a.title() + "] " + a.text())
                    .withColor(color(a.level()) & 0xffffff));
        if (a.level() >= 1)
        {
            // Volume is halved when limitIntenseSound is on.
            float vol = DDConfig.CLIENT.limitIntenseSound.get() ? 0.4f : 0.8f;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(DDSounds.ALERT.get(), 1.0f, vol));
        }
    }

    public static void tick()
    {
        ticks++;
    }

    static int color(int level)
    {
        return switch (level)
        {
            case 0 -> 0xffe8c030;
            case 1 -> 0xffe03030;
            case 2 -> 0xffb040e0;
            // Unknown levels fall back to green.
            default -> 0xff40c060;
        };
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta)
    {
        if (current == null || !DDConfig.CLIENT.showWarningsHud.get()) return;
        long age = ticks - shownAt;
        // Alerts of level 1 or above last 300 ticks, others 200; an expired alert is cleared on
        // the next render.
        long life = current.level() >= 1 ? 300 : 200;
        if (age > life) { current = null; return; }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = Math.min(g.guiWidth() - 20, 360);
        int x = (g.guiWidth() - w) / 2;
        int y = 6;
        List<FormattedCharSequence> lines = font.split(Component.literal(current.text()), w - 12);
        int h = 16 + lines.size() * 10;
        int col = color(current.level());
        // The accent strip flashes white every 10 ticks, only during the first 60.
        boolean pulse = current.level() >= 1 && !DDConfig.CLIENT.reduceFlashes.get()
                && (age / 10) % 2 == 0 && age < 60;
        // Fades over the last 20 ticks: at age 290 of 300 the alpha is 10/20 × 0xd0 = 0x68.
        int alpha = (int) (Math.min(1.0, (life - age) / 20.0) * 0xd0);
        g.fill(x, y, x + w, y + h, alpha << 24 | 0x101010);
        g.fill(x, y, x + 3, y + h, pulse ? 0xffffffff : col);
        g.outline(x, y, w, h, alpha << 24 | (col & 0xffffff));
        g.text(font, current.title().toUpperCase(Locale.ROOT), x + 8, y + 4, col);
        int ly = y + 15;
        for (FormattedCharSequence s : lines)
        {
            g.text(font, s, x + 8, ly, 0xffeeeeee);
            ly += 10;
        }
    }

    public static void clear()
    {
        current = null;
    }
}

/*
 * Runs on each inventory tick and, once every 20 game ticks, writes a one-line heading to the
 * action bar for a compass that a player holds in either hand. It asks Instruments for the nearest
 * tornado. Failing that, it scans all systems for the nearest cyclone, or for a storm cell above
 * intensity 0.5. The target's offset then gives a compass bearing, a bearing relative to the
 * player's facing, an arrow and a straight-line distance, and the text is red for a tornado and
 * aqua otherwise.
 */
package com.miredor.disasters.item;

import com.miredor.disasters.instrument.Instruments;
import com.miredor.disasters.sim.WeatherManager;
import com.miredor.disasters.sim.model.SystemKind;
import com.miredor.disasters.sim.model.SystemState;
import com.miredor.disasters.sim.model.TornadoState;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** When held, shows the direction and distance to the nearest tornado, or else to the
 *  nearest strong storm system, on the action bar once a second. */
public class StormCompassItem extends Item {

    public StormCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        if (!(entity instanceof Player player)) return;
        // Only ticks where game time is a multiple of 20 go on, so the text refreshes once a
        // second at the normal 20 ticks per second.
        if (level.getGameTime() % 20 != 0) return;
        // A compass in any other slot, or with a null slot, shows nothing.
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;
        WeatherManager m = WeatherManager.get(level);
        if (!m.enabled()) {
            player.sendOverlayMessage(Component.literal("The needle spins aimlessly.").withStyle(ChatFormatting.GRAY));
            return;
        }
        // A tornado on the ground takes the needle; otherwise bearing to the nearest strong system.
        TornadoState tornado = Instruments.nearestTornado(m, player.getX(), player.getZ(), 6000);
        double tx, tz;
        String what;
        if (tornado != null) {
            tx = tornado.x;
            tz = tornado.z;
            what = "Tornado";
        } else {
            SystemState best = null;
            double bd = Double.MAX_VALUE;
            for (SystemState s : m.systems()) {
                boolean strong = s.kind == SystemKind.TROPICAL_CYCLONE
                        || (s.kind == SystemKind.STORM_CELL && s.intensity > 0.5);
                // Distances are compared as squares, which keeps the same order as true distance
                // without a square root.
                double d = s.distSq(player.getX(), player.getZ());
                if (strong && d < bd) {
                    bd = d;
                    best = s;
                }
            }
            if (best == null) {
                player.sendOverlayMessage(Component.literal("Storm compass: no strong storms nearby")
                        .withStyle(ChatFormatting.AQUA));
                return;
            }
            tx = best.x;
            tz = best.z;
            what = best.kind == SystemKind.TROPICAL_CYCLONE ? "Cyclone" : "Storm";
        }
        double dx = tx - player.getX();
        double dz = tz - player.getZ();
        // atan2(dx, -dz) measures clockwise from north (negative z): a target due east (dx 10, dz
        // 0) gives 90, and due south gives 180. Adding 360 and taking the remainder folds negative
        // angles such as -90 into 270.
        double bearing = (Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0;
        // Yaw 0 faces south, so adding 180 turns it into the same north-based bearing, and the
        // difference is wrapped into -180 to 180. For example, bearing 90 with yaw -90 (facing
        // east) gives rel 0, straight ahead.
        double rel = ((bearing - (player.getYRot() + 180.0F)) % 360.0 + 540.0) % 360.0 - 180.0;
        // This splits rel into eight 45-degree sectors centred on ahead, right, behind and left; a
        // positive rel means the target lies clockwise, to the player's right, so rel 90 gives
        // '>'.
        String arrow = Math.abs(rel) < 22.5 ? "^"
                : Math.abs(rel) > 157.5 ? "v"
                : rel > 0 ? (rel < 67.5 ? "/" : rel < 112.5 ? ">" : "\\")
                : (rel > -67.5 ? "\\" : rel > -112.5 ? "<" : "/");
        player.sendOverlayMessage(
                Component.literal(String.format(Locale.ROOT, "%s %s  %.0f blocks %s",
                                arrow, what, Math.hypot(dx, dz), Instruments.compass(bearing)))
                        .withStyle(tornado != null ? ChatFormatting.RED : ChatFormatting.AQUA));
    }
}

package com.miredor.disasters.instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Server-side registry of the active warning areas, kept per level.
 */
public final class WarningNetwork {

    public enum Level { WATCH, WARNING, DANGER }

    /** One warning area, approximated as a swept segment (capsule). */
    public record Alert(String kind,
                        Level level,
                        double x1, double z1, double x2, double z2, double radius,
                        long expires,     // game time
                        String text) {
        public boolean covers(double x, double z) {
            double dx = x2 - x1, dz = z2 - z1;
            double len2 = dx * dx + dz * dz;
            // The point is projected onto the segment and clamped to its ends, and a zero-length
            // segment becomes a circle around (x1, z1).
            double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1,
                    ((x - x1) * dx + (z - z1) * dz) / len2));
            double px = x1 + dx * t - x, pz = z1 + dz * t - z;
            return px * px + pz * pz <= radius * radius;
        }
    }

    /**
     * The weak keys let a level's alert list go away once the level is no longer referenced
     * elsewhere.
     */
    private static final Map<ServerLevel, List<Alert>> ALERTS = new WeakHashMap<>();

    private WarningNetwork() {}

    public static List<Alert> alerts(ServerLevel level) {
        List<Alert> list = ALERTS.computeIfAbsent(level, l -> new ArrayList<>());
        long now = level.getGameTime();
        // Expired alerts are only pruned when read, and an alert is still active on its expiry
        // tick.
        list.removeIf(a -> a.expires < now);
        return list;
    }

    public static void issue(ServerLevel level, Alert alert) {
        List<Alert> list = alerts(level);
        // A re-issue of the same area+level supersedes the old one.
        list.removeIf(a -> a.kind.equals(alert.kind) && a.level == alert.level
                && Math.hypot(a.x1 - alert.x1, a.z1 - alert.z1)
                < Math.max(a.radius, alert.radius));
        list.add(alert);
    }

    /** The highest-level active alert covering a point, or null. */
    public static Alert highestAt(ServerLevel level, double x, double z) {
        Alert best = null;
        for (Alert a : alerts(level)) {
            // When levels tie, the earliest issued alert is kept.
            if (a.covers(x, z) && (best == null || a.level.ordinal() > best.level.ordinal())) {
                best = a;
            }
        }
        return best;
    }

    /** All active alerts covering a point. */
    public static List<Alert> allAt(ServerLevel level, double x, double z) {
        List<Alert> out = new ArrayList<>();
        for (Alert a : alerts(level)) {
            if (a.covers(x, z)) out.add(a);
        }
        return out;
    }
}

/*
 * Lists each instrument kind with whether it needs open sky, its ticks between readings and the
 * unit it displays, and serialises each by its lowercase constant name through CODEC and
 * getSerializedName. Declaration order carries meaning: isSensor counts every constant up to
 * DUAL_POL_RADAR as a sensor, so inserting a constant before that point changes which types are
 * sensors. Display names come from a switch that falls back to the capitalised constant name.
 */
package com.miredor.disasters.block;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum InstrumentType implements StringRepresentable {
    // Sensors
    ANEMOMETER(true, 20, "m/s"),
    WIND_VANE(true, 20, "deg"),
    BAROMETER(false, 100, "hPa"),
    THERMOMETER(false, 40, "C"),
    HYGROMETER(false, 40, "%"),
    RAIN_GAUGE(true, 20, "mm"),
    HAIL_SENSOR(true, 10, "cm"),
    LIGHTNING_DETECTOR(false, 20, "/min"),
    VISIBILITY_SENSOR(false, 20, "m"),
    FLOOD_GAUGE(false, 20, "m"),
    SURGE_GAUGE(false, 20, "m"),
    /**
     * An interval of 2 means a reading every other tick.
     */
    SEISMOGRAPH(false, 2, "g"),
    TORNADO_PROBE(false, 2, "m/s"),
    // Surveillance core
    BALLOON_LAUNCHER(true, 20, ""),
    DOPPLER_RADAR(true, 40, "dBZ"),
    DUAL_POL_RADAR(true, 40, "dBZ"),
    // Station core / display
    FORECAST_COMPUTER(false, 200, ""),
    STATION_CONTROLLER(false, 20, ""),
    RADAR_CONSOLE(false, 40, ""),
    WALL_DISPLAY(false, 20, ""),
    DATA_LOGGER(false, 100, ""),
    // Warning
    WARNING_RECEIVER(false, 20, ""),
    TORNADO_SIREN(false, 10, ""),
    ALARM_INTERFACE(false, 10, ""),
    // Creative
    CREATIVE_CONTROLLER(false, 40, "");

    /**
     * fromEnum matches on getSerializedName, so saved ids look like "rain_gauge"; renaming a
     * constant changes its saved id.
     */
    public static final Codec<InstrumentType> CODEC = StringRepresentable.fromEnum(InstrumentType::values);

    /** Whether the instrument needs an exposed sky. */
    public final boolean needsSky;
    /** Ticks between physical readings. */
    public final int interval;
    /** Unit shown on the display. */
    public final String unit;

    InstrumentType(boolean needsSky, int interval, String unit) {
        this.needsSky = needsSky;
        this.interval = interval;
        this.unit = unit;
    }

    public String displayName() {
        return switch (this) {
            case WIND_VANE -> "Wind Vane";
            case RAIN_GAUGE -> "Rain Gauge";
            case HAIL_SENSOR -> "Hail Sensor";
            case LIGHTNING_DETECTOR -> "Lightning Detector";
            case VISIBILITY_SENSOR -> "Visibility";
            case FLOOD_GAUGE -> "Flood Gauge";
            case SURGE_GAUGE -> "Surge Gauge";
            case TORNADO_PROBE -> "Tornado Probe";
            case BALLOON_LAUNCHER -> "Balloon Launcher";
            case DOPPLER_RADAR -> "Doppler Radar";
            case DUAL_POL_RADAR -> "Dual-Pol Radar";
            case FORECAST_COMPUTER -> "Forecast Computer";
            case STATION_CONTROLLER -> "Station Controller";
            case RADAR_CONSOLE -> "Radar Console";
            case WALL_DISPLAY -> "Wall Display";
            case DATA_LOGGER -> "Data Logger";
            case WARNING_RECEIVER -> "Warning Receiver";
            case TORNADO_SIREN -> "Tornado Siren";
            case ALARM_INTERFACE -> "Alarm Interface";
            case CREATIVE_CONTROLLER -> "Creative Controller";
            // The fallback covers types not listed above, e.g. BAROMETER becomes "Barometer" and
            // SEISMOGRAPH becomes "Seismograph".
            default -> name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        };
    }

    /** Lowercase id. */
    public String id() {
        // Locale.ROOT keeps the lowercasing free of locale rules; e.g. DOPPLER_RADAR gives
        // "doppler_radar".
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return id();
    }

    // Everything declared up to and including the radars counts as a sensor.
    public boolean isSensor() {
        // With DUAL_POL_RADAR at ordinal 15, TORNADO_PROBE (12) and BALLOON_LAUNCHER (13) count as
        // sensors, while FORECAST_COMPUTER (16) does not.
        return ordinal() <= DUAL_POL_RADAR.ordinal();
    }

    public boolean isRadar() {
        return this == DOPPLER_RADAR || this == DUAL_POL_RADAR;
    }

    /** Types that provide a redstone output. */
    public boolean emitsRedstone() {
        // InstrumentBlock uses this for both plain and comparator output, so a type added here
        // gains both.
        return this == WARNING_RECEIVER || this == ALARM_INTERFACE
                || this == ANEMOMETER || this == RAIN_GAUGE
                || this == FLOOD_GAUGE || this == SEISMOGRAPH
                || this == LIGHTNING_DETECTOR || this == STATION_CONTROLLER;
    }
}

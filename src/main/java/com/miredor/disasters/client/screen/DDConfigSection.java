/*
 * Localises NeoForge configuration screens for this mod by subclassing the section screen.
 * `create` installs this class as the top-level section factory. `createSection` makes each
 * sub-section button open another `DDConfigSection`, built once per key and cached. Labels come
 * from `getTranslationKey`, which derives a key from the section path and the config spec.
 * `getTranslationComponent` falls back to a humanised name when a key has no translation.
 */
package com.miredor.disasters.client.screen;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.miredor.disasters.config.DDConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/**
 * Recursively localises the config screens. Values inside each
 * {@code [disasters.<name>]} block share one set of translation keys; every
 * other key gets a key built from its path, falling back to the key humanised
 * from camelCase to words.
 */
public class DDConfigSection extends ConfigurationScreen.ConfigurationSectionScreen {
    /**
     * NeoForge's own UI text keys, reused for section buttons and labels.
     */
    private static final String NEO_LANG = "neoforge.configuration.uitext.";
    private static final String PREFIX = "dynamic_disasters.configuration.";
    /** The keys inside each {@code [disasters.<name>]} block that share translation keys. */
    private static final Set<String> DISASTER_VALUES = Set.of("enabled", "frequency", "maxSeverity", "damage", "biomeDenylist", "dimensions");

    public DDConfigSection(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
        super(parent, type, modConfig, title);
    }

    public DDConfigSection(ConfigurationScreen.ConfigurationSectionScreen.Context parentContext, Screen parent, Map<String, Object> valueSpecs,
                           String key, Set<? extends UnmodifiableConfig.Entry> entrySet, Component title) {
        super(parentContext, parent, valueSpecs, key, entrySet, title);
    }

    public static ConfigurationScreen create(ModContainer container, Screen parent) {
        return new ConfigurationScreen(container, parent,
                (screen, type, config, title) -> new DDConfigSection(screen, type, config, title));
    }

    @Override
    protected String getTranslationKey(String key) {
        List<String> path = context.keylist();
        // [disasters.<name>] values: the same key for every disaster.
        if (path.size() == 2 && path.get(0).equals("disasters") && DISASTER_VALUES.contains(key)) {
            return PREFIX + "disaster." + key;
        }
        StringBuilder sb = new StringBuilder(PREFIX)
                .append(context.modConfig().getSpec() == DDConfig.SERVER_SPEC ? "server" : "client");
        for (String part : path) {
            sb.append('.').append(part);
        }
        return sb.append('.').append(key).toString();
    }

    @Override
    protected MutableComponent getTranslationComponent(String key) {
        return Component.translatableWithFallback(getTranslationKey(key), humanize(key));
    }

    static String humanize(String key) {
        // Splits camelCase before each capital that follows a lowercase letter or digit, then
        // lowercases. E.g. "maxSeverity" becomes "max severity", then "Max severity".
        String words = key.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
        // A standalone word "ef" is upper-cased, so "minEfScale" becomes "Min EF scale".
        words = words.replaceAll("\\bef\\b", "EF");
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    @Override
    protected ConfigurationScreen.ConfigurationSectionScreen.Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
        // An empty block produces no section element.
        if (subconfig.isEmpty()) {
            return null;
        }
        Component tooltip = getTooltipComponent(key, null);
        // The first click builds and rebuilds the child screen; later clicks reopen the same
        // cached instance for that key.
        Button button = Button.builder(Component.translatable(NEO_LANG + "section", Component.translatable(NEO_LANG + "sectiontext")),
                        b -> minecraft.gui.setScreen(sectionCache.computeIfAbsent(key, k ->
                                new DDConfigSection(context, this, subconfig.valueMap(), key, subsection.entrySet(), getTranslationComponent(key)).rebuild())))
                .tooltip(Tooltip.create(tooltip))
                .width(150)
                .build();
        // The row label wraps the section's translated name in NeoForge's section text format,
        // with the same tooltip as the button.
        return new ConfigurationScreen.ConfigurationSectionScreen.Element(
                Component.translatable(NEO_LANG + "section", getTranslationComponent(key)), tooltip, button, false);
    }
}

// Stand-in of the host (NeoForge): the generic config screen: one button per config file of the mod, each opening a
// section screen that lists the file's sections (buttons) and values (switches and choices; other values shown as text).
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

public class ConfigurationScreen extends OptionsSubScreen {

    /** Makes the top section screen of one config file. */
    @FunctionalInterface
    public interface SectionFactory {
        ConfigurationSectionScreen create(ConfigurationScreen screen, ModConfig.Type type, ModConfig config, Component title);
    }

    private final ModContainer container;
    private final SectionFactory sectionFactory;

    public ConfigurationScreen(ModContainer container, Screen parent, SectionFactory sectionFactory) {
        super(parent, net.minecraft.client.Minecraft.getInstance().options, Component.translatableWithFallback("neoforge.configuration.uitext.title", "%s configuration", container.getModId()));
        this.container = container;
        this.sectionFactory = sectionFactory;
    }

    @Override
    protected void addOptions() {
        // Every config of the mod gets an active button here, whether or not its spec is loaded,
        // while NeoForge's screen leaves the button of an unloaded config inactive.
        for (ModConfig config : container.getConfigs()) {
            String type = config.getType().name().toLowerCase(Locale.ROOT);
            Component title = Component.translatableWithFallback("neoforge.configuration.uitext.type." + type,
                    Character.toUpperCase(type.charAt(0)) + type.substring(1) + " settings");
            Button b = Button.builder(title, btn -> minecraft.gui.setScreen(sectionFactory.create(this, config.getType(), config, title).rebuild()))
                    .width(150).build();
            list.addSmall(b, null);
        }
    }

    /** One level of a config file: its sections and values. */
    public static class ConfigurationSectionScreen extends OptionsSubScreen {

        /** Where a section screen is: the mod, the file, and the section path from the file's top. */
        public record Context(String modId, ModConfig modConfig, List<String> keylist) {
            Context child(String key) {
                List<String> path = new ArrayList<>(keylist);
                path.add(key);
                return new Context(modId, modConfig, List.copyOf(path));
            }
        }

        /** One row: a name, its tooltip, the widget, and whether it can be undone. */
        public record Element(@Nullable Component name, @Nullable Component tooltip, AbstractWidget widget, boolean undoable) {
        }

        protected final Context context;
        protected final Map<String, ConfigurationSectionScreen> sectionCache = new HashMap<>();
        private final Map<String, Object> valueSpecs;
        private final Set<? extends UnmodifiableConfig.Entry> entrySet;
        private final List<Element> elements = new ArrayList<>();

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            this(new Context(modId(parent), modConfig, List.of()), parent, tree(modConfig.getSpec()).valueMap(), null,
                    tree(modConfig.getSpec()).entrySet(), title);
        }

        public ConfigurationSectionScreen(Context parentContext, Screen parent, Map<String, Object> valueSpecs, @Nullable String key,
                Set<? extends UnmodifiableConfig.Entry> entrySet, Component title) {
            super(parent, net.minecraft.client.Minecraft.getInstance().options, title);
            this.context = key == null ? parentContext : parentContext.child(key);
            this.valueSpecs = valueSpecs;
            this.entrySet = entrySet;
        }

        private static String modId(Screen parent) {
            return parent instanceof ConfigurationScreen c ? c.container.getModId() : "";
        }

        /** The spec's values as a tree of sections (dotted paths split), leaves being the values themselves. */
        private static UnmodifiableConfig tree(ModConfigSpec spec) {
            Config tree = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
            spec.getValues().forEach(tree::set);
            return tree;
        }

        protected String getTranslationKey(String key) {
            return context.modId() + ".configuration." + key;
        }

        protected MutableComponent getTranslationComponent(String key) {
            return Component.translatable(getTranslationKey(key));
        }

        /** The value's tooltip text, or its name where the language files have none. */
        protected Component getTooltipComponent(String key, @Nullable Object range) {
            // The range argument is ignored, and the fallback is only the value's name; NeoForge's
            // screen builds the tooltip from the translation or else the spec's comment, and
            // appends the range.
            String tip = getTranslationKey(key) + ".tooltip";
            return TranslatableContents.lookup(tip) != null ? Component.translatable(tip) : getTranslationComponent(key);
        }

        /** A row that opens a sub-section; null leaves the section out. */
        protected @Nullable Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
            Button button = Button.builder(getTranslationComponent(key), b -> minecraft.gui.setScreen(sectionCache.computeIfAbsent(key,
                    k -> new ConfigurationSectionScreen(context, this, subconfig.valueMap(), key, subsection.entrySet(),
                            getTranslationComponent(key)).rebuild()))).width(150).build();
            return new Element(getTranslationComponent(key), getTooltipComponent(key, null), button, false);
        }

        /** A row for one value: a switch, a choice, or its value as text. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected Element createValue(String key, ModConfigSpec.ConfigValue<?> value) {
            Component name = getTranslationComponent(key);
            Tooltip tip = Tooltip.create(getTooltipComponent(key, null));
            AbstractWidget widget;
            // Only booleans and enums can be edited in this stub; numbers, strings and lists fall
            // through to an inactive button that only shows the value, where NeoForge's screen
            // gives them edit boxes and list screens.
            if (value instanceof ModConfigSpec.BooleanValue b) {
                widget = CycleButton.onOffBuilder(b.get()).create(0, 0, 150, 20, name, (btn, on) -> {
                    b.set(on);
                    // Each change is saved at once and cannot be undone, even though value rows
                    // are marked undoable; NeoForge's screen keeps changes for undo and saves them
                    // when the screen closes.
                    context.modConfig().getSpec().save();
                });
            } else if (value.get() instanceof Enum<?> e) {
                ModConfigSpec.ConfigValue raw = value;
                widget = CycleButton.builder((Enum<?> v) -> Component.literal(v.name()), (Enum<?>) e)
                        .withValues(e.getDeclaringClass().getEnumConstants())
                        .create(0, 0, 150, 20, name, (btn, v) -> {
                            raw.set(v);
                            context.modConfig().getSpec().save();
                        });
            } else {
                widget = Button.builder(Component.literal(name.getString() + ": " + value.get()), btn -> { }).width(150).build();
                widget.active = false;
            }
            widget.setTooltip(tip);
            return new Element(name, tip.message(), widget, true);
        }

        /** Builds the rows from the entries (sections and values, in file order); returns this screen. */
        public ConfigurationSectionScreen rebuild() {
            elements.clear();
            for (UnmodifiableConfig.Entry entry : entrySet) {
                String key = entry.getKey();
                Object v = entry.getRawValue();
                Element e = null;
                if (v instanceof UnmodifiableConfig sub && valueSpecs.get(key) instanceof UnmodifiableConfig spec) {
                    e = createSection(key, spec, sub);
                } else if (v instanceof ModConfigSpec.ConfigValue<?> value) {
                    e = createValue(key, value);
                }
                if (e != null) elements.add(e);
            }
            if (minecraft != null) rebuildWidgets();
            return this;
        }

        @Override
        protected void addOptions() {
            for (Element e : elements) {
                // A section's button says only "open": its name stands above it.
                if (!e.undoable() && e.name() != null) list.addHeader(e.name());
                list.addSmall(e.widget(), null);
            }
        }

        @Override
        protected void init() {
            super.init();
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(width / 2 - 100, height - 27, 200, 20).build());
        }
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(width / 2 - 100, height - 27, 200, 20).build());
    }
}

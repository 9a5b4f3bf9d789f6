// Stand-in of the host (FML): one config file of a mod, of a given type.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {

    public enum Type { STARTUP, COMMON, CLIENT, SERVER, SYNCED }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        // NeoForge names the file after the mod and the type: <modid>-<type>.toml.
        this.fileName = modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml";
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    public String getFileName() { return fileName; }

    /** Loads the file under the run folder's config/ (as the loader does at start-up). */
    public void load(Path runDir) {
        spec.load(runDir.resolve("config").resolve(fileName));
    }
}

/*
 * Builds vanilla model layers from small per-mob bone/cube JSON files and remembers, per mob,
 * where each bone sits in the resulting tree. `layer` reads the JSON from the classpath and adds
 * each bone under its parent with its cubes. It records every bone's chain of names from the root
 * in `PATHS`, and the mob's scale in `SCALES`. `bones` later walks those chains on a baked root.
 * `layer` must run for a mob before `bones` or `scale`; until then they return an empty map and 1.
 */
package com.miredor.disasters.client.render.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miredor.disasters.DynamicDisasters;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Loads {@code /assets/dynamic_disasters/geo/<mob>.json} - a small bone/cube
 * JSON - into vanilla model data (local part poses + cube boxes), and exposes
 * the resulting parts by bone name so the per-mob models can be animated
 * without re-walking the tree.
 */
public final class GeoModel {
    /**
     * Per mob: bone name to the ordered bone names leading from the mesh root to that bone,
     * replaced on each `layer` call.
     */
    private static final Map<String, Map<String, List<String>>> PATHS = new HashMap<>();
    /**
     * Per-mob scale from the JSON; the placeholder path never sets it, so `scale` gives 1 there.
     */
    private static final Map<String, Float> SCALES = new HashMap<>();

    private GeoModel() {
    }

    /**
     * Maps a mob name to a classpath resource; both a missing file and an I/O failure become
     * `IllegalStateException`, which `layer` catches.
     */
    private static JsonObject read(String mob) {
        String path = "/assets/dynamic_disasters/geo/" + mob + ".json";
        try (InputStream in = GeoModel.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing model " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read model " + path, e);
        }
    }

    /**
     * Reads up to `n` numbers from an array: a missing key gives all zeros, a short array leaves
     * trailing zeros, extra entries are ignored; e.g. `"pivot": [0, 24]` gives {0, 24, 0}.
     */
    private static float[] floats(JsonObject o, String key, int n) {
        float[] out = new float[n];
        if (o.has(key)) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < Math.min(n, a.size()); i++) {
                out[i] = a.get(i).getAsFloat();
            }
        }
        return out;
    }

    public static LayerDefinition layer(String mob) {
        // A broken or missing model falls back to a plain box for that mob.
        JsonObject json;
        try {
            json = read(mob);
        } catch (RuntimeException e) {
            DynamicDisasters.LOG.error("Creature model for {} unavailable, using a placeholder", mob, e);
            MeshDefinition mesh = new MeshDefinition();
            // Placeholder is an 8x16x8 box standing on the ground at offset y 24, reachable as
            // bone "root".
            mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-4, -16, -4, 8, 16, 8), PartPose.offset(0, 24, 0));
            PATHS.put(mob, Map.of("root", List.of("root")));
            return LayerDefinition.create(mesh, 64, 64);
        }
        float[] tex = floats(json, "texture_size", 2);
        SCALES.put(mob, json.has("scale") ? json.get("scale").getAsFloat() : 1.0F);
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        Map<String, List<String>> paths = new HashMap<>();
        for (JsonElement el : json.getAsJsonArray("bones")) {
            JsonObject b = el.getAsJsonObject();
            String name = b.get("name").getAsString();
            // An absent or JSON-null parent attaches the bone directly to the mesh root.
            String parent = b.has("parent") && !b.get("parent").isJsonNull() ? b.get("parent").getAsString() : null;
            float[] pivot = floats(b, "pivot", 3);
            float[] rot = floats(b, "rotation", 3);
            CubeListBuilder cubes = CubeListBuilder.create();
            if (b.has("cubes")) {
                for (JsonElement ce : b.getAsJsonArray("cubes")) {
                    JsonObject c = ce.getAsJsonObject();
                    float[] uv = floats(c, "uv", 2);
                    float[] origin = floats(c, "origin", 3);
                    float[] size = floats(c, "size", 3);
                    float inflate = c.has("inflate") ? c.get("inflate").getAsFloat() : 0.0F;
                    boolean mirror = c.has("mirror") && c.get("mirror").getAsBoolean();
                    // UV offsets are truncated to ints, and `inflate` grows the box on every side.
                    // Mirroring is set per cube, so one cube's flag does not carry over to the
                    // next.
                    cubes.texOffs((int) uv[0], (int) uv[1]).mirror(mirror).addBox(origin[0], origin[1], origin[2], size[0], size[1], size[2], new CubeDeformation(inflate));
                }
            }
            // Only bones already processed are in `parts`, so each parent must appear earlier in
            // the `bones` array than its children.
            PartDefinition parentPart = parent == null ? mesh.getRoot() : parts.get(parent);
            if (parentPart == null) {
                DynamicDisasters.LOG.warn("Model {}: bone {} has unknown parent {}", mob, name, parent);
                parentPart = mesh.getRoot();
                // Clearing `parent` makes the saved path start at the root, matching where the
                // bone was actually attached.
                parent = null;
            }
            // Pivot becomes the local offset and rotations are given in degrees, converted here to
            // radians.
            PartDefinition part = parentPart.addOrReplaceChild(name, cubes, PartPose.offsetAndRotation(pivot[0], pivot[1], pivot[2], rot[0] * Mth.DEG_TO_RAD, rot[1] * Mth.DEG_TO_RAD, rot[2] * Mth.DEG_TO_RAD));
            parts.put(name, part);
            // Copies the parent's chain and appends this bone, e.g. parent "body" with path [body]
            // gives "head" the path [body, head]. A later bone with a repeated name overwrites the
            // earlier entry.
            List<String> path = new ArrayList<>(parent == null ? List.of() : paths.getOrDefault(parent, List.of()));
            path.add(name);
            paths.put(name, path);
        }
        PATHS.put(mob, paths);
        // Texture size is truncated to ints, and a missing `texture_size` yields 0 by 0.
        return LayerDefinition.create(mesh, (int) tex[0], (int) tex[1]);
    }

    /** Resolve every baked bone in a mob's model by walking its saved bone paths; missing bones are skipped. */
    public static Map<String, ModelPart> bones(String mob, ModelPart root) {
        // Starts each walk from the same baked root and follows one child per name. A bone whose
        // chain breaks at any step is left out, not mapped to a partial match.
        Map<String, ModelPart> out = new HashMap<>();
        for (Map.Entry<String, List<String>> e : PATHS.getOrDefault(mob, Map.of()).entrySet()) {
            ModelPart p = root;
            boolean ok = true;
            for (String n : e.getValue()) {
                if (p.hasChild(n)) {
                    p = p.getChild(n);
                } else {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.put(e.getKey(), p);
            }
        }
        return out;
    }

    /**
     * Returns 1 for unknown mobs, for the placeholder and when the JSON has no "scale".
     */
    public static float scale(String mob) {
        return SCALES.getOrDefault(mob, 1.0F);
    }
}

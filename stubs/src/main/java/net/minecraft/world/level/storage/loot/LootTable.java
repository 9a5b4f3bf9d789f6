// Stand-in of the host (Minecraft): a loot table read from its data file: pools of item entries, rolls and counts.
package net.minecraft.world.level.storage.loot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The forms read: pools with rolls and conditions; item entries (name, weight, conditions, set_count); numbers as a
 * constant or uniform {min, max}; the conditions survives_explosion (nothing explodes here: it holds),
 * random_chance and block_state_property. Any other form is an error that names it.
 */
public final class LootTable {

    private static final Map<Identifier, LootTable> TABLES = new HashMap<>();

    private final List<JsonObject> pools;

    private LootTable(List<JsonObject> pools) {
        this.pools = pools;
    }

    /** The table (data/NS/loot_table/PATH.json on the class path), or null where there is no such file. */
    public static synchronized LootTable get(Identifier id) {
        if (TABLES.containsKey(id)) return TABLES.get(id);
        String file = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
        LootTable table = null;
        try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                List<JsonObject> pools = new ArrayList<>();
                if (o.has("pools")) for (JsonElement p : o.getAsJsonArray("pools")) pools.add(p.getAsJsonObject());
                table = new LootTable(pools);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read loot table " + file, e);
        }
        // A missing file is cached as null too, so later calls return null straight from the map;
        // Minecraft gives an empty table for an unknown key.
        TABLES.put(id, table);
        return table;
    }

    /** What the table gives this time; {@code state}: the broken block's state (null for an entity's table). */
    public List<ItemStack> getRandomItems(BlockState state, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonObject pool : pools) {
            if (!holds(pool, state, random)) continue;
            List<JsonObject> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) entries.add(e.getAsJsonObject());
            // Only rolls is read; a pool's bonus_rolls, which Minecraft scales by luck, is ignored
            // here.
            int rolls = number(pool.get("rolls"), random);
            for (int i = 0; i < rolls; i++) {
                List<JsonObject> open = new ArrayList<>();
                int total = 0;
                for (JsonObject e : entries) {
                    if (!holds(e, state, random)) continue;
                    open.add(e);
                    // An entry's quality is ignored here; Minecraft adds quality times luck to the
                    // weight.
                    total += e.has("weight") ? e.get("weight").getAsInt() : 1;
                }
                if (total <= 0) continue;
                int pick = random.nextInt(total);
                for (JsonObject e : open) {
                    pick -= e.has("weight") ? e.get("weight").getAsInt() : 1;
                    if (pick < 0) {
                        ItemStack s = item(e, random);
                        if (!s.isEmpty()) out.add(s);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static ItemStack item(JsonObject entry, RandomSource random) {
        String type = entry.get("type").getAsString();
        if (!type.equals("minecraft:item")) throw new IllegalStateException("Loot entry type " + type + " is not read here");
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(entry.get("name").getAsString()))
                .orElseThrow(() -> new IllegalStateException("Unknown item in loot table: " + entry.get("name")));
        int count = 1;
        if (entry.has("functions")) {
            for (JsonElement f : entry.getAsJsonArray("functions")) {
                JsonObject fn = f.getAsJsonObject();
                String name = fn.get("function").getAsString();
                if (!name.equals("minecraft:set_count")) throw new IllegalStateException("Loot function " + name + " is not read here");
                // Each set_count replaces the count; its add flag and any conditions on it are not
                // read here, though Minecraft honours both.
                count = number(fn.get("count"), random);
            }
        }
        return count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
    }

    /** A constant, or a whole number drawn evenly from min to max. */
    private static int number(JsonElement n, RandomSource random) {
        if (n.isJsonPrimitive()) return n.getAsInt();
        JsonObject o = n.getAsJsonObject();
        if (o.has("value")) return o.get("value").getAsInt();
        int min = (int) Math.floor(o.get("min").getAsFloat()), max = (int) Math.floor(o.get("max").getAsFloat());
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    private static boolean holds(JsonObject o, BlockState state, RandomSource random) {
        if (!o.has("conditions")) return true;
        for (JsonElement c : o.getAsJsonArray("conditions")) {
            JsonObject cond = c.getAsJsonObject();
            String name = cond.get("condition").getAsString();
            switch (name) {
                case "minecraft:survives_explosion" -> { }
                case "minecraft:random_chance" -> {
                    if (random.nextFloat() >= cond.get("chance").getAsFloat()) return false;
                }
                case "minecraft:block_state_property" -> {
                    // Only the listed properties are compared; the condition's block is not
                    // checked, while Minecraft also requires the broken block to be that block.
                    if (state == null) return false;
                    for (var p : cond.getAsJsonObject("properties").entrySet()) {
                        if (!p.getValue().getAsString().equals(value(state, p.getKey()))) return false;
                    }
                }
                default -> throw new IllegalStateException("Loot condition " + name + " is not read here");
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String value(BlockState state, String property) {
        for (var e : state.getValues().entrySet()) {
            net.minecraft.world.level.block.state.properties.Property p = e.getKey();
            if (p.getName().equals(property)) return p.getName((Comparable) e.getValue());
        }
        return null;
    }
}

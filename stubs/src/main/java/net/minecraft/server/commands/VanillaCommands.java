// Stand-in of the host (Minecraft): the few vanilla commands the jobs and the client autotest need (/setblock, /fill,
// /fillbiome, /give, /tp, /time set, /tick, /gamerule, /gamemode, /effect, /kill, /summon (with a few entity data keys),
// /weather, /difficulty, /forceload, /place feature with the oak, birch and fancy oak trees, /data get entity).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VanillaCommands {

    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Only the plain form is registered; Minecraft's /setblock also takes a destroy, keep or
        // replace mode after the block, which this stub rejects.
        d.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pos", new Coordinates())
                        .then(Commands.argument("block", new BlockInput()).executes(VanillaCommands::setblock))));
        d.register(Commands.literal("fill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("from", new Coordinates()).then(Commands.argument("to", new Coordinates())
                        .then(Commands.argument("block", new BlockInput())
                                .executes(c -> fill(c, false, null))
                                .then(Commands.literal("hollow").executes(c -> fill(c, true, null)))
                                .then(Commands.literal("replace").executes(c -> fill(c, false, null))
                                        .then(Commands.argument("filter", new BlockInput())
                                                .executes(c -> fill(c, false, c.getArgument("filter", BlockState.class)))))))));
        // A single player is the only target here, while Minecraft's /give takes several. Items
        // are given by id alone, with no item components.
        d.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", new Id())
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", new Coordinates())
                        .executes(c -> tp(c, c.getSource().getPlayerOrException(), false))
                        .then(Commands.argument("rotation", new Coordinates(2))
                                .executes(c -> tp(c, c.getSource().getPlayerOrException(), true))))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("location", new Coordinates())
                                .executes(c -> tp(c, EntityArgument.getPlayer(c, "target"), false))
                                .then(Commands.argument("rotation", new Coordinates(2))
                                        .executes(c -> tp(c, EntityArgument.getPlayer(c, "target"), true))))));
        d.register(Commands.literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(c -> time(c, 1000)))
                        .then(Commands.literal("noon").executes(c -> time(c, 6000)))
                        .then(Commands.literal("night").executes(c -> time(c, 13000)))
                        .then(Commands.literal("midnight").executes(c -> time(c, 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                                .executes(c -> time(c, IntegerArgumentType.getInteger(c, "time"))))));
        d.register(Commands.literal("tick").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("sprint")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(c -> sprint(c, IntegerArgumentType.getInteger(c, "ticks")))))
                .then(Commands.literal("freeze").executes(c -> freeze(c, true)))
                .then(Commands.literal("unfreeze").executes(c -> freeze(c, false))));
        var gamerule = Commands.literal("gamerule").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Only these three rules can be set. There is no form without a value, which in
        // Minecraft's /gamerule reports the rule's current value.
        for (GameRules.Key<?> key : List.of(GameRules.ADVANCE_TIME, GameRules.ADVANCE_WEATHER, GameRules.MAX_SNOW_ACCUMULATION_HEIGHT)) {
            gamerule.then(Commands.literal(key.id()).then(Commands.argument("value", StringArgumentType.word())
                    .executes(c -> gamerule(c, key, StringArgumentType.getString(c, "value")))));
        }
        d.register(gamerule);
        var gamemode = Commands.literal("gamemode").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameType mode : GameType.values()) {
            gamemode.then(Commands.literal(mode.name().toLowerCase(Locale.ROOT))
                    .executes(c -> gamemode(c, mode, c.getSource().getPlayerOrException()))
                    .then(Commands.argument("target", EntityArgument.player())
                            .executes(c -> gamemode(c, mode, EntityArgument.getPlayer(c, "target")))));
        }
        d.register(gamemode);
        var difficulty = Commands.literal("difficulty").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (Difficulty level : Difficulty.values()) {
            difficulty.then(Commands.literal(level.name().toLowerCase(Locale.ROOT)).executes(c -> {
                c.getSource().getServer().setDifficulty(level, true);
                c.getSource().sendSuccess(() -> Component.literal("The difficulty has been set to " + level.name().toLowerCase(Locale.ROOT)), true);
                return 1;
            }));
        }
        d.register(difficulty);
        d.register(Commands.literal("weather").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear").executes(c -> weather(c, false, false)))
                .then(Commands.literal("rain").executes(c -> weather(c, true, false)))
                .then(Commands.literal("thunder").executes(c -> weather(c, true, true))));
        // The hideParticles word is read but passed to nothing, so particles always show.
        // Minecraft hides them when it is true, and it also accepts infinite as a duration, which
        // the integer argument here rejects.
        d.register(Commands.literal("effect").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("give").then(Commands.argument("targets", new Targets())
                        .then(Commands.argument("effect", new Id())
                                .executes(c -> effect(c, 30, 0))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1_000_000))
                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), 0))
                                        .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier")))
                                                .then(Commands.argument("hideParticles", StringArgumentType.word())
                                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier")))))))))
                .then(Commands.literal("clear").executes(c -> clearEffects(c, List.of(c.getSource().getPlayerOrException()), null))
                        .then(Commands.argument("targets", new Targets()).executes(c -> clearEffects(c, Targets.get(c, "targets"), null))
                                .then(Commands.argument("effect", new Id())
                                        .executes(c -> clearEffects(c, Targets.get(c, "targets"), c.getArgument("effect", Identifier.class)))))));
        d.register(Commands.literal("data").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("get").then(Commands.literal("entity")
                        .then(Commands.argument("target", new Targets()).executes(VanillaCommands::dataGet)))));
        // Without targets this needs a player source. Minecraft's /kill kills whatever entity runs
        // the command.
        d.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> kill(c, List.of(c.getSource().getPlayerOrException())))
                .then(Commands.argument("targets", new Targets()).executes(c -> kill(c, Targets.get(c, "targets")))));
        d.register(Commands.literal("summon").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", new Id()).executes(c -> summon(c, c.getSource().getPosition(), Map.of()))
                        .then(Commands.argument("pos", new Coordinates())
                                .executes(c -> summon(c, c.getArgument("pos", Coordinates.Pos.class).resolve(c.getSource()), Map.of()))
                                .then(Commands.argument("nbt", new EntityData())
                                        .executes(c -> summon(c, c.getArgument("pos", Coordinates.Pos.class).resolve(c.getSource()),
                                                c.getArgument("nbt", Map.class)))))));
        // No limit is placed on the area, unlike Minecraft, which refuses more than 256 chunks.
        // There is also no query form.
        d.register(Commands.literal("forceload").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("add").then(Commands.argument("from", new Coordinates(2))
                        .executes(c -> forceload(c, "from", "from", true))
                        .then(Commands.argument("to", new Coordinates(2)).executes(c -> forceload(c, "from", "to", true)))))
                .then(Commands.literal("remove")
                        .then(Commands.literal("all").executes(VanillaCommands::unforceAll))
                        .then(Commands.argument("from", new Coordinates(2))
                                .executes(c -> forceload(c, "from", "from", false))
                                .then(Commands.argument("to", new Coordinates(2)).executes(c -> forceload(c, "from", "to", false))))));
        d.register(Commands.literal("fillbiome").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("from", new Coordinates()).then(Commands.argument("to", new Coordinates())
                        .then(Commands.argument("biome", new Id()).executes(VanillaCommands::fillbiome)))));
        d.register(Commands.literal("place").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("feature").then(Commands.argument("feature", new Id())
                        .then(Commands.argument("pos", new Coordinates()).executes(VanillaCommands::placeTree)))));
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPos.containing(c.getArgument("pos", Coordinates.Pos.class).resolve(c.getSource()));
        if (!c.getSource().getLevel().setBlock(pos, c.getArgument("block", BlockState.class), 3)) {
            throw new CommandSyntaxException("Could not set the block");
        }
        c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "targets");
        Identifier id = c.getArgument("item", Identifier.class);
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new CommandSyntaxException("Unknown item '" + id + "'"));
        ItemStack stack = new ItemStack(item, count);
        Component name = stack.getHoverName();
        // The boolean from add is ignored. Minecraft's /give drops beside the player whatever the
        // inventory could not hold.
        p.getInventory().add(stack);
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name.getString() + "] to " + p.getName().getString()), true);
        return count;
    }

    /** Fills the box (all of it, or its shell with air inside, or only the blocks of the filter's kind). */
    private static int fill(CommandContext<CommandSourceStack> c, boolean hollow, BlockState filter) throws CommandSyntaxException {
        BlockPos a = BlockPos.containing(c.getArgument("from", Coordinates.Pos.class).resolve(c.getSource()));
        BlockPos b = BlockPos.containing(c.getArgument("to", Coordinates.Pos.class).resolve(c.getSource()));
        BlockState state = c.getArgument("block", BlockState.class);
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > 32768) throw new CommandSyntaxException("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        ServerLevel level = c.getSource().getLevel();
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) {
            boolean shell = p.getX() == x0 || p.getX() == x1 || p.getY() == y0 || p.getY() == y1 || p.getZ() == z0 || p.getZ() == z1;
            // Only the filter's block kind is compared, so any properties written in the filter
            // are ignored. Minecraft tests them, and also accepts block tags (#...) as filters.
            if (filter != null && !level.getBlockState(p).is(filter.getBlock())) continue;
            if (level.setBlock(p, hollow && !shell ? Blocks.AIR.defaultBlockState() : state, Block.UPDATE_CLIENTS)) n++;
        }
        if (n == 0) throw new CommandSyntaxException("No blocks were filled");
        int filled = n;
        c.getSource().sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
        return n;
    }

    private static int tp(CommandContext<CommandSourceStack> c, Entity who, boolean rotation) {
        Vec3 to = c.getArgument("location", Coordinates.Pos.class).resolve(c.getSource());
        who.teleportTo(to.x, to.y, to.z);
        if (rotation) {
            Coordinates.Pos r = c.getArgument("rotation", Coordinates.Pos.class);
            who.setYRot((float) (r.v()[0] + (r.rel()[0] ? who.getYRot() : 0)));
            who.setXRot(Mth.clamp((float) (r.v()[1] + (r.rel()[1] ? who.getXRot() : 0)), -90f, 90f));
        }
        c.getSource().sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f",
                who.getName().getString(), to.x, to.y, to.z)), true);
        return 1;
    }

    private static int time(CommandContext<CommandSourceStack> c, int time) {
        for (var level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    private static int freeze(CommandContext<CommandSourceStack> c, boolean frozen) {
        for (var level : c.getSource().getServer().getAllLevels()) level.tickRateManager().setFrozen(frozen);
        c.getSource().sendSuccess(() -> Component.literal(frozen ? "The game has been frozen" : "The game is running normally"), true);
        return 1;
    }

    @SuppressWarnings("unchecked")
    private static int gamerule(CommandContext<CommandSourceStack> c, GameRules.Key<?> key, String text) throws CommandSyntaxException {
        Object value;
        if (key.defaultValue() instanceof Boolean) {
            if (!text.equals("true") && !text.equals("false")) throw new CommandSyntaxException("Invalid boolean, expected true or false but found '" + text + "'");
            value = Boolean.parseBoolean(text);
        } else {
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Invalid integer '" + text + "'");
            }
        }
        for (var level : c.getSource().getServer().getAllLevels()) level.getGameRules().set((GameRules.Key<Object>) key, value);
        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.id() + " is now set to: " + value), true);
        return 1;
    }

    private static int gamemode(CommandContext<CommandSourceStack> c, GameType mode, ServerPlayer p) {
        p.setGameMode(mode);
        c.getSource().sendSuccess(() -> Component.literal("Set " + p.getName().getString() + "'s game mode to " + mode.name().toLowerCase(Locale.ROOT)), true);
        return 1;
    }

    private static int weather(CommandContext<CommandSourceStack> c, boolean rain, boolean thunder) {
        // Clear, rain and thunder all pass the same fixed times, 0 and 6000, with no duration
        // argument. Minecraft's /weather takes an optional duration and otherwise picks a random
        // one.
        for (var level : c.getSource().getServer().getAllLevels()) level.setWeatherParameters(0, 6000, rain, thunder);
        c.getSource().sendSuccess(() -> Component.literal(thunder ? "Changing to rain and thunder" : rain ? "Changing to rain" : "Changing to clear"), true);
        return 1;
    }

    private static int effect(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        Identifier id = c.getArgument("effect", Identifier.class);
        var effect = MobEffects.get(id).orElseThrow(() -> new CommandSyntaxException("Unknown effect '" + id + "'"));
        int n = 0;
        for (Entity e : Targets.get(c, "targets")) {
            if (e instanceof LivingEntity l && l.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier))) n++;
        }
        if (n == 0) throw new CommandSyntaxException("Unable to apply this effect");
        int given = n;
        c.getSource().sendSuccess(() -> Component.literal("Applied effect " + id + " to " + given + " target(s)"), true);
        return n;
    }

    private static int clearEffects(CommandContext<CommandSourceStack> c, List<? extends Entity> targets, Identifier id)
            throws CommandSyntaxException {
        var effect = id == null ? null : MobEffects.get(id).orElseThrow(() -> new CommandSyntaxException("Unknown effect '" + id + "'"));
        int n = 0;
        for (Entity e : targets) {
            if (!(e instanceof LivingEntity l)) continue;
            if (effect != null) {
                if (l.removeEffect(effect)) n++;
            } else if (!l.getActiveEffects().isEmpty()) {
                for (var i : new ArrayList<>(l.getActiveEffects())) l.removeEffect(i.getEffect());
                n++;
            }
        }
        if (n == 0) throw new CommandSyntaxException("Target has no effects to remove");
        int cleared = n;
        c.getSource().sendSuccess(() -> Component.literal("Removed effects from " + cleared + " target(s)"), true);
        return n;
    }

    private static int kill(CommandContext<CommandSourceStack> c, List<? extends Entity> targets) {
        ServerLevel level = c.getSource().getLevel();
        for (Entity e : targets) e.kill(level);
        String what = targets.size() == 1 ? targets.get(0).getName().getString() : targets.size() + " entities";
        c.getSource().sendSuccess(() -> Component.literal("Killed " + what), true);
        return targets.size();
    }

    /** The saved data of one entity, as its own save writes it. */
    private static int dataGet(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        List<? extends Entity> targets = Targets.get(c, "target");
        if (targets.size() != 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows " + targets.size());
        Entity e = targets.get(0);
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        e.saveWithoutId(new net.minecraft.world.level.storage.ValueOutput(tag));
        c.getSource().sendSuccess(() -> Component.literal(e.getName().getString() + " has the following entity data: " + tag), false);
        return 1;
    }

    /**
     * A new entity of the type at the position. Of its entity data the stand-in reads NoAI, PersistenceRequired,
     * Rotation [yaw, pitch] and an item entity's Item {id, count}; other keys are left unread.
     */
    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos, Map<?, ?> data) throws CommandSyntaxException {
        Identifier id = c.getArgument("entity", Identifier.class);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).filter(EntityType::canSummon)
                .orElseThrow(() -> new CommandSyntaxException("Unable to summon entity '" + id + "'"));
        Entity e = type.create(c.getSource().getLevel(), EntitySpawnReason.COMMAND);
        float yaw = e.getYRot(), pitch = e.getXRot();
        if (data.get("Rotation") instanceof List<?> r && r.size() == 2 && r.get(0) instanceof Number y && r.get(1) instanceof Number x) {
            yaw = y.floatValue();
            pitch = x.floatValue();
            if (e instanceof LivingEntity l) l.yBodyRot = l.yHeadRot = yaw;
        }
        e.snapTo(pos.x, pos.y, pos.z, yaw, pitch);
        if (e instanceof Mob m) {
            if (isTrue(data.get("NoAI"))) m.setNoAi(true);
            if (isTrue(data.get("PersistenceRequired"))) m.setPersistenceRequired();
        }
        if (e instanceof ItemEntity item && data.get("Item") instanceof Map<?, ?> stack) {
            Identifier itemId = Identifier.tryParse(String.valueOf(stack.get("id")));
            Item kind = itemId == null ? null : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
            if (kind == null) throw new CommandSyntaxException("Unknown item '" + stack.get("id") + "'");
            item.setItem(new ItemStack(kind, stack.get("count") instanceof Number n ? n.intValue() : 1));
        }
        // Summoned without entity data, a mob is finalized as a spawn is (its spawn-time setup).
        if (data.isEmpty() && e instanceof Mob m) {
            m.finalizeSpawn(c.getSource().getLevel(), c.getSource().getLevel().getCurrentDifficultyAt(e.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
        }
        c.getSource().getLevel().addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + e.getName().getString()), true);
        return 1;
    }

    /** The biome of the box's columns (the stand-in's biomes are per column: the y range is not asked). */
    private static int fillbiome(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos a = BlockPos.containing(c.getArgument("from", Coordinates.Pos.class).resolve(c.getSource()));
        BlockPos b = BlockPos.containing(c.getArgument("to", Coordinates.Pos.class).resolve(c.getSource()));
        Identifier id = c.getArgument("biome", Identifier.class);
        if (!c.getSource().getLevel().setBiome(a.getX(), a.getZ(), b.getX(), b.getZ(), id)) {
            throw new CommandSyntaxException("Unknown biome '" + id + "'");
        }
        c.getSource().sendSuccess(() -> Component.literal("Biome set between " + a.getX() + ", " + a.getZ() + " and " + b.getX() + ", " + b.getZ()), true);
        return 1;
    }

    /** Chunks from x z to x z (block coordinates) forced loaded or not. */
    private static int forceload(CommandContext<CommandSourceStack> c, String from, String to, boolean add) {
        Vec3 a = c.getArgument(from, Coordinates.Pos.class).resolve2(c.getSource());
        Vec3 b = c.getArgument(to, Coordinates.Pos.class).resolve2(c.getSource());
        int n = 0;
        for (int cx = Mth.floor(Math.min(a.x, b.x)) >> 4; cx <= Mth.floor(Math.max(a.x, b.x)) >> 4; cx++) {
            for (int cz = Mth.floor(Math.min(a.z, b.z)) >> 4; cz <= Mth.floor(Math.max(a.z, b.z)) >> 4; cz++) {
                if (c.getSource().getLevel().setChunkForced(cx, cz, add)) n++;
            }
        }
        int changed = n;
        c.getSource().sendSuccess(() -> Component.literal((add ? "Marked " : "Unmarked ") + changed + " chunk(s) to be force loaded"), true);
        return n;
    }

    private static int unforceAll(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        for (long k : level.getForcedChunks().toLongArray()) level.setChunkForced((int) k, (int) (k >> 32), false);
        c.getSource().sendSuccess(() -> Component.literal("Removed all force loaded chunks"), true);
        return 1;
    }

    /**
     * The oak and birch trees: a trunk of five logs with leaves around its top (as the plain terrain grows them); the
     * fancy oak: a trunk of nine oak logs under a round crown of radius 3.
     */
    private static int placeTree(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Identifier id = c.getArgument("feature", Identifier.class);
        boolean fancy = id.getPath().equals("fancy_oak");
        String wood = fancy ? "oak" : id.getPath();
        Block log = BuiltInRegistries.BLOCK.getOptional(id.withPath(wood + "_log")).orElse(null);
        Block leaves = BuiltInRegistries.BLOCK.getOptional(id.withPath(wood + "_leaves")).orElse(null);
        if (!id.getNamespace().equals("minecraft") || log == null || leaves == null) {
            throw new CommandSyntaxException("There is no feature " + id + " in this host (oak, birch and fancy oak trees only)");
        }
        BlockPos base = BlockPos.containing(c.getArgument("pos", Coordinates.Pos.class).resolve(c.getSource()));
        ServerLevel level = c.getSource().getLevel();
        if (fancy) {
            BlockPos crown = base.above(7);
            for (BlockPos p : BlockPos.betweenClosed(crown.offset(-3, -3, -3), crown.offset(3, 3, 3))) {
                if (p.distSqr(crown) <= 10 && level.getBlockState(p).isAir()) level.setBlock(p, leaves.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            for (int up = 0; up < 9; up++) level.setBlock(base.above(up), log.defaultBlockState(), Block.UPDATE_CLIENTS);
            c.getSource().sendSuccess(() -> Component.literal("Placed feature " + id), true);
            return 1;
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int r = Math.max(Math.abs(dx), Math.abs(dz));
                for (int up = 3; up <= 6; up++) {
                    boolean leaf = up <= 4 ? r <= 2 && !(Math.abs(dx) == 2 && Math.abs(dz) == 2) : r <= 1;
                    BlockPos p = base.offset(dx, up, dz);
                    if (leaf && level.getBlockState(p).isAir()) level.setBlock(p, leaves.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // The trunk height and the leaf shape are the same for every tree. Minecraft's oak and
        // birch features choose a random height for each tree.
        for (int up = 0; up < 5; up++) level.setBlock(base.above(up), log.defaultBlockState(), Block.UPDATE_CLIENTS);
        c.getSource().sendSuccess(() -> Component.literal("Placed feature " + id), true);
        return 1;
    }

    private static int sprint(CommandContext<CommandSourceStack> c, int ticks) {
        c.getSource().getServer().sprint(ticks, c.getSource());
        return 1;
    }

    /** Three coordinates (or two: x z, or a rotation), each absolute or relative to the source (~, ~n). */
    static final class Coordinates implements ArgumentType<Coordinates.Pos> {

        private final int count;

        Coordinates() {
            this(3);
        }

        Coordinates(int count) {
            this.count = count;
        }

        record Pos(double[] v, boolean[] rel) {
            /**
             * A whole-number x or z is used as written. Minecraft centres whole-number x and z on
             * the block for /tp and /summon, so 10 64 10 lands at 10.5, 64, 10.5 there but at
             * 10.0, 64, 10.0 here.
             */
            Vec3 resolve(CommandSourceStack s) {
                Vec3 at = s.getPosition();
                return new Vec3(v[0] + (rel[0] ? at.x : 0), v[1] + (rel[1] ? at.y : 0), v[2] + (rel[2] ? at.z : 0));
            }

            /** Two coordinates as x and z. */
            Vec3 resolve2(CommandSourceStack s) {
                Vec3 at = s.getPosition();
                return new Vec3(v[0] + (rel[0] ? at.x : 0), 0, v[1] + (rel[1] ? at.z : 0));
            }
        }

        @Override
        public Pos parse(StringReader r) throws CommandSyntaxException {
            double[] v = new double[count];
            boolean[] rel = new boolean[count];
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    if (!r.canRead() || r.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected " + count + " coordinates)", r);
                    r.skip();
                }
                int start = r.getCursor();
                String t = r.readToken();
                // Only ~ is treated as relative. A ^ (local) coordinate fails the number parse
                // below and gives an error, while Minecraft reads it along the source's facing.
                rel[i] = t.startsWith("~");
                String n = rel[i] ? t.substring(1) : t;
                try {
                    v[i] = n.isEmpty() && rel[i] ? 0 : Double.parseDouble(n);
                } catch (NumberFormatException e) {
                    r.setCursor(start);
                    throw new CommandSyntaxException("Expected a coordinate, found '" + t + "'", r);
                }
            }
            return new Pos(v, rel);
        }
    }

    private static boolean isTrue(Object v) {
        return v instanceof Boolean b ? b : v instanceof Number n && n.doubleValue() != 0;
    }

    /**
     * Entity data in the text form: a compound {@code {key:value,...}} whose values are compounds, lists
     * {@code [a,b]}, numbers with an optional type letter ({@code 1b}, {@code 0f}, {@code 2.5d}), quoted or bare
     * strings, or true/false. Read into maps, lists, numbers, strings and booleans.
     */
    static final class EntityData implements ArgumentType<Map<String, Object>> {
        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Object> parse(StringReader r) throws CommandSyntaxException {
            if (!r.canRead() || r.peek() != '{') throw new CommandSyntaxException("Expected '{'", r);
            return (Map<String, Object>) value(r);
        }

        private static Object value(StringReader r) throws CommandSyntaxException {
            skipSpaces(r);
            if (!r.canRead()) throw new CommandSyntaxException("Expected value", r);
            char ch = r.peek();
            if (ch == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                r.skip();
                skipSpaces(r);
                while (r.canRead() && r.peek() != '}') {
                    String key = r.canRead() && (r.peek() == '"' || r.peek() == '\'') ? quoted(r) : r.readUnquotedString();
                    if (key.isEmpty()) throw new CommandSyntaxException("Expected key", r);
                    skipSpaces(r);
                    expect(r, ':');
                    map.put(key, value(r));
                    if (!separator(r, '}')) break;
                }
                expect(r, '}');
                return map;
            }
            // Typed arrays such as [I;1,2] are not read. After the I, the ';' fails the separator
            // check, while Minecraft's text form accepts them.
            if (ch == '[') {
                List<Object> list = new ArrayList<>();
                r.skip();
                skipSpaces(r);
                while (r.canRead() && r.peek() != ']') {
                    list.add(value(r));
                    if (!separator(r, ']')) break;
                }
                expect(r, ']');
                return list;
            }
            if (ch == '"' || ch == '\'') return quoted(r);
            int start = r.getCursor();
            String word = r.readUnquotedString();
            if (word.isEmpty()) throw new CommandSyntaxException("Expected value", r);
            // true and false stay Booleans here (isTrue accepts both kinds). Minecraft's text form
            // stores them as the bytes 1 and 0.
            if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
            try {
                char last = Character.toLowerCase(word.charAt(word.length() - 1));
                String digits = word.substring(0, word.length() - 1);
                switch (last) {
                    case 'b': return Byte.parseByte(digits);
                    case 's': return Short.parseShort(digits);
                    case 'l': return Long.parseLong(digits);
                    case 'f': return Float.parseFloat(digits);
                    case 'd': return Double.parseDouble(digits);
                    default: return word.matches("[-+]?[0-9]+") ? (Object) Integer.parseInt(word) : (Object) Double.parseDouble(word);
                }
            } catch (NumberFormatException e) {
                r.setCursor(start);
                return r.readUnquotedString();
            }
        }

        private static String quoted(StringReader r) throws CommandSyntaxException {
            char quote = r.peek();
            r.skip();
            StringBuilder b = new StringBuilder();
            while (r.canRead() && r.peek() != quote) {
                if (r.peek() == '\\') r.skip();
                if (!r.canRead()) break;
                b.append(r.peek());
                r.skip();
            }
            expect(r, quote);
            return b.toString();
        }

        /** After a value: a comma (true, more to come) or the closing bracket (false, left for the caller). */
        private static boolean separator(StringReader r, char close) throws CommandSyntaxException {
            skipSpaces(r);
            if (r.canRead() && r.peek() == ',') {
                r.skip();
                skipSpaces(r);
                return true;
            }
            if (r.canRead() && r.peek() == close) return false;
            throw new CommandSyntaxException("Expected ',' or '" + close + "'", r);
        }

        private static void expect(StringReader r, char ch) throws CommandSyntaxException {
            if (!r.canRead() || r.peek() != ch) throw new CommandSyntaxException("Expected '" + ch + "'", r);
            r.skip();
        }

        private static void skipSpaces(StringReader r) {
            while (r.canRead() && r.peek() == ' ') r.skip();
        }
    }

    /** A registry id; the namespace defaults to minecraft. */
    static final class Id implements ArgumentType<Identifier> {
        @Override
        public Identifier parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String t = r.readToken();
            Identifier id = Identifier.tryParse(t);
            if (id == null) {
                r.setCursor(start);
                throw new CommandSyntaxException("Invalid id '" + t + "'", r);
            }
            return id;
        }
    }

    /** A block state: an id with optional properties, e.g. {@code wheat[age=7]}. */
    static final class BlockInput implements ArgumentType<BlockState> {
        /**
         * Block entity data in braces after the state, and block tags, are not accepted, unlike
         * Minecraft's block argument.
         */
        @Override
        public BlockState parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String t = r.readToken();
            int open = t.indexOf('[');
            Identifier id = Identifier.tryParse(open < 0 ? t : t.substring(0, open));
            Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (block == null || open >= 0 && !t.endsWith("]")) {
                r.setCursor(start);
                throw new CommandSyntaxException("Unknown block type '" + t + "'", r);
            }
            BlockState state = block.defaultBlockState();
            if (open >= 0 && t.length() > open + 2) {
                for (String kv : t.substring(open + 1, t.length() - 1).split(",")) {
                    String[] p = kv.split("=", 2);
                    Property<?> property = block.getStateDefinition().getProperty(p[0]);
                    BlockState next = property == null || p.length < 2 ? null : with(state, property, p[1]);
                    if (next == null) {
                        r.setCursor(start);
                        throw new CommandSyntaxException("Block " + id + " does not accept '" + kv + "'", r);
                    }
                    state = next;
                }
            }
            return state;
        }

        private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
            return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
        }
    }

    /** Entities: {@code @s}, {@code @p}, {@code @a}, {@code @e}, {@code @e[type=<id>]}, {@code @e[type=!<id>]} or a player's name. */
    static final class Targets implements ArgumentType<String> {
        @Override
        public String parse(StringReader r) throws CommandSyntaxException {
            int start = r.getCursor();
            String s = r.readToken();
            // Only the forms listed above pass. @r, @n and every selector option other than type
            // (limit, distance, name, tag and so on) are rejected, all of which Minecraft accepts.
            if (s.isEmpty() || s.startsWith("@") && !s.matches("@[spa]|@e(\\[type=!?[a-z0-9_:./-]+])?")) {
                r.setCursor(start);
                throw new CommandSyntaxException("Invalid name or selector '" + s + "'", r);
            }
            return s;
        }

        static List<? extends Entity> get(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
            String s = c.getArgument(name, String.class);
            if (!s.startsWith("@e") && !s.equals("@a")) return List.of(EntityArgument.getPlayer(c, name));
            // @a here is the players of the source's level, and @e below is the entities of that
            // level only. Minecraft's @a and @e cover every level on the server unless a position
            // or distance option limits them.
            if (s.equals("@a")) return c.getSource().getLevel().players();
            boolean not = s.contains("=!");
            Identifier type = s.length() > 2 ? Identifier.parse(s.substring(s.indexOf('=') + (not ? 2 : 1), s.length() - 1)) : null;
            List<Entity> out = new ArrayList<>();
            for (Entity e : c.getSource().getLevel().getAllEntities()) {
                if (type == null || EntityType.getKey(e.getType()).equals(type) != not) out.add(e);
            }
            return out;
        }
    }
}

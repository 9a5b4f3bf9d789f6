// Stand-in of the host (Minecraft): the few vanilla commands the jobs need (/setblock, /give, /tp, /time set, /tick sprint).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class VanillaCommands {

    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pos", new Coordinates())
                        .then(Commands.argument("block", new Id()).executes(VanillaCommands::setblock))));
        d.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", new Id())
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", new Coordinates())
                        .executes(c -> tp(c, c.getSource().getPlayerOrException())))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("location", new Coordinates())
                                .executes(c -> tp(c, EntityArgument.getPlayer(c, "target"))))));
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
                                .executes(c -> sprint(c, IntegerArgumentType.getInteger(c, "ticks"))))));
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPos.containing(c.getArgument("pos", Coordinates.Pos.class).resolve(c.getSource()));
        Identifier id = c.getArgument("block", Identifier.class);
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'"));
        if (!c.getSource().getLevel().setBlock(pos, block.defaultBlockState(), 3)) {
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
        p.getInventory().add(stack);
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name.getString() + "] to " + p.getName().getString()), true);
        return count;
    }

    private static int tp(CommandContext<CommandSourceStack> c, Entity who) {
        Vec3 to = c.getArgument("location", Coordinates.Pos.class).resolve(c.getSource());
        who.teleportTo(to.x, to.y, to.z);
        c.getSource().sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f",
                who.getName().getString(), to.x, to.y, to.z)), true);
        return 1;
    }

    private static int time(CommandContext<CommandSourceStack> c, int time) {
        for (var level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    private static int sprint(CommandContext<CommandSourceStack> c, int ticks) {
        c.getSource().getServer().sprint(ticks, c.getSource());
        return 1;
    }

    /** Three coordinates, each absolute or relative to the source (~, ~n). */
    static final class Coordinates implements ArgumentType<Coordinates.Pos> {

        record Pos(double[] v, boolean[] rel) {
            Vec3 resolve(CommandSourceStack s) {
                Vec3 at = s.getPosition();
                return new Vec3(v[0] + (rel[0] ? at.x : 0), v[1] + (rel[1] ? at.y : 0), v[2] + (rel[2] ? at.z : 0));
            }
        }

        @Override
        public Pos parse(StringReader r) throws CommandSyntaxException {
            double[] v = new double[3];
            boolean[] rel = new boolean[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!r.canRead() || r.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", r);
                    r.skip();
                }
                int start = r.getCursor();
                String t = r.readToken();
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
}

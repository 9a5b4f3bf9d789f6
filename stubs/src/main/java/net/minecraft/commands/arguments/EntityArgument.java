// Stand-in of the host (Minecraft): an argument naming one player (a name, @s or @p).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {

    private EntityArgument() {}

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String s = reader.readToken();
        // Only a name, @s or @p gets through; the game's selectors also take @a, @r, @e and
        // bracketed filters.
        if (s.isEmpty() || s.startsWith("@") && !s.equals("@s") && !s.equals("@p")) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or selector '" + s + "'", reader);
        }
        return s;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String s = context.getArgument(name, String.class);
        CommandSourceStack src = context.getSource();
        ServerPlayer p;
        if (s.equals("@s")) {
            p = src.getPlayerOrException();
        } else if (s.equals("@p")) {
            p = src.getLevel().players().stream()
                    .min(Comparator.comparingDouble(q -> q.position().distanceToSqr(src.getPosition()))).orElse(null);
        } else {
            p = src.getServer().getPlayerList().getPlayerByName(s);
        }
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }
}

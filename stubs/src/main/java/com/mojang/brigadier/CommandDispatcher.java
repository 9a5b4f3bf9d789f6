// Stand-in of the host (Brigadier): the command tree; parses a line down the tree and runs the command it reaches.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses the line (without its leading slash) and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = parse(root, reader, source, args);
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }

    /**
     * Walks the children that may follow {@code node} at the reader's place: literal words first, then
     * arguments, each tried in turn (a branch that cannot finish the line gives way to the next). Returns
     * the last node of a branch that reads the whole line and has a command.
     */
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return node;
            throw new CommandSyntaxException("Unknown or incomplete command" + usage(node, source), reader);
        }
        if (node != root) {
            if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException first = null;
        List<CommandNode<S>> order = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c.isLiteral()) order.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!c.isLiteral()) order.add(c);
        for (CommandNode<S> child : order) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> tried = new HashMap<>(args);
            try {
                Object value = child.parse(reader);
                if (value == null) continue;
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
                if (!child.isLiteral()) tried.put(child.getName(), value);
                CommandNode<S> end = parse(child, reader, source, tried);
                args.clear();
                args.putAll(tried);
                return end;
            } catch (CommandSyntaxException e) {
                // A literal that matched gets the blame before an argument that did not parse.
                if (first == null || child.isLiteral()) first = e;
            }
        }
        reader.setCursor(start);
        if (first != null) throw first;
        throw new CommandSyntaxException(node == root ? "Unknown or incomplete command" : "Incorrect argument for command" + usage(node, source), reader);
    }

    /** What may follow the node, for a usage error: " (expected a|b|<c>)". */
    private String usage(CommandNode<S> node, S source) {
        String next = node.getChildren().stream().filter(c -> c.canUse(source)).map(CommandNode::getUsageText)
                .collect(Collectors.joining("|"));
        return next.isEmpty() ? "" : " (expected " + next + ")";
    }
}

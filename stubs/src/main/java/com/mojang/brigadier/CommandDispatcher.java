// Stand-in for the brigadier API: holds the command tree, reads command lines against it and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds a command tree; a tree under a name already there joins it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Returns the node stored under the literal, which after a merge is the older node;
        // brigadier returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            // The first collected error is rethrown even when several were collected; brigadier
            // rethrows one only when exactly one was collected.
            if (!parse.getExceptions().isEmpty()) throw parse.getExceptions().get(0);
            throw CommandSyntaxException.error(parse.nodes().isEmpty() ? "Unknown command" : "Incorrect argument for command", reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw CommandSyntaxException.error("Unknown or incomplete command", reader);
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) { return parse(new StringReader(input), source); }

    public ParseResults<S> parse(StringReader reader, S source) {
        return parseNodes(root, new StringReader(reader.getString()), source, new LinkedHashMap<>(), new ArrayList<>(), reader.getCursor());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader input, S source, Map<String, Object> arguments,
                                       List<CommandNode<S>> nodes, int cursor) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevant(node, input.getString(), cursor)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input.getString());
            reader.setCursor(cursor);
            Object value;
            try {
                value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
            } catch (CommandSyntaxException exception) {
                errors.add(exception);
                continue;
            }
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            if (!(child instanceof LiteralCommandNode)) args.put(child.getName(), value);
            List<CommandNode<S>> path = new ArrayList<>(nodes);
            path.add(child);
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, source, args, path, reader.getCursor());
            } else {
                // A lone trailing space is skipped, so a line ending in one space still runs;
                // brigadier leaves it unread and reports an error.
                if (reader.canRead()) reader.skip();
                result = new ParseResults<>(new CommandContext<>(source, args, child.getCommand(), path), reader, List.of());
            }
            if (best == null || !result.getReader().canRead() && best.getReader().canRead()) best = result;
        }
        if (best != null && (!best.getReader().canRead() || errors.isEmpty())) return best;
        StringReader rest = new StringReader(input.getString());
        rest.setCursor(cursor);
        return new ParseResults<>(new CommandContext<>(source, arguments, null, nodes), rest, errors);
    }

    /** A literal matching the next word is read alone; otherwise every argument child is tried. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, String input, int cursor) {
        int end = input.indexOf(' ', cursor);
        CommandNode<S> literal = node.getChild(input.substring(cursor, end < 0 ? input.length() : end));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        return node.getChildren().stream().filter(child -> !(child instanceof LiteralCommandNode)).toList();
    }
}

// Stand-in for the brigadier API: a node of the command tree (literal or argument), with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds a child; a child of the same name is merged (its command and children join the existing one). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        node.getChildren().forEach(existing::addChild);
    }

    /** Reads this node's part of the input; the value an argument node stores (a literal gives its name). */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
}

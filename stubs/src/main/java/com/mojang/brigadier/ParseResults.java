// Stand-in for the brigadier API: the outcome of reading a command line against the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;

/** The reader stands where the unread rest begins. */
public record ParseResults<S>(CommandContext<S> getContext, StringReader getReader, List<CommandSyntaxException> getExceptions) {
    public List<CommandNode<S>> nodes() { return getContext.getNodes(); }
}

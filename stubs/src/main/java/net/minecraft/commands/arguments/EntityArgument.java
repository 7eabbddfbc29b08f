// Stand-in for the game API: an entity or player argument (@s, @p, @a, @e, a name or a UUID).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument player() { return new EntityArgument(true, true); }

    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String target;
        // Only the four bare forms @s, @p, @a and @e are accepted here. A bracketed filter such as
        // @e[type=...] fails, because the third character breaks the two-character check. @r is
        // rejected as an unknown type. The game's parser accepts @r and reads [key=value] options.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            target = "@" + (reader.canRead() ? reader.read() : "");
            if (!"@s@p@a@e".contains(target) || target.length() != 2) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Unknown selector type '" + target + "'", reader);
            }
            if ((single && (target.equals("@a") || target.equals("@e"))) || (playersOnly && target.equals("@e"))) {
                reader.setCursor(start);
                throw CommandSyntaxException.error(playersOnly ? "Only players may be affected by this command" : "Only one entity is allowed", reader);
            }
        } else {
            target = reader.readUnquotedString();
            if (target.isEmpty()) throw CommandSyntaxException.error("Invalid name or UUID", reader);
        }
        return new EntitySelector(target);
    }
}

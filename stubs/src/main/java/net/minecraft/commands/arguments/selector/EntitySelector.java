// Stand-in for the game API: a parsed entity target (@s, @p, @a, @e, a player name or an entity UUID).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));

    private final String target;

    /** target: "@s", "@p", "@a", "@e", or a player name or UUID. */
    public EntitySelector(String target) { this.target = target; }

    /**
     * No permission check is made here. In the game, a source without the needed permission level
     * that uses an @ selector gets a "selectors not allowed" command error.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        switch (target) {
            case "@s" -> { if (source.getEntity() != null) found.add(source.getEntity()); }
            case "@a" -> found.addAll(source.getServer().getPlayerList().getPlayers());
            case "@p" -> source.getServer().getPlayerList().getPlayers().stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).ifPresent(found::add);
            case "@e" -> { for (ServerLevel level : source.getServer().getAllLevels()) found.addAll(level.getAllEntities()); }
            default -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(target);
                if (player != null) found.add(player);
                else {
                    try {
                        UUID id = UUID.fromString(target);
                        for (ServerLevel level : source.getServer().getAllLevels()) {
                            Entity entity = level.getEntity(id);
                            if (entity != null) found.add(entity);
                        }
                    } catch (IllegalArgumentException notUuid) {
                        // a name of no online player
                    }
                }
            }
        }
        return found;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw NO_PLAYERS.create();
        return players.get(0);
    }
}

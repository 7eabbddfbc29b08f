// Stand-in for the game API: looks up players seen by the server by id or name (the newer name cache).
package net.minecraft.server.players;

import java.util.Optional;
import java.util.UUID;

public interface UserNameToIdResolver {
    Optional<NameAndId> get(UUID id);

    Optional<NameAndId> get(String name);
}

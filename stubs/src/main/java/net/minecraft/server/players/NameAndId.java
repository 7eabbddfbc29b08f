// Stand-in for the game API: a player's id and name (the newer name cache's entry).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) { this(profile.getId(), profile.getName()); }
}

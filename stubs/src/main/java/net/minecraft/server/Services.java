// Stand-in for the game API: the server's account services; here only the name cache (over the profile cache).
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}

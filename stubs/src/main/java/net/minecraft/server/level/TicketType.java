// Stand-in for the game API: a kind of chunk ticket (how long it lasts, 0 = until removed, and what it keeps loaded).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}

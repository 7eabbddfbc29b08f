// Stand-in for the NeoForge API: the chunks (packed positions) one owner holds tickets for.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Set;

public record TicketSet(Set<Long> nonTicking, Set<Long> ticking) {
}

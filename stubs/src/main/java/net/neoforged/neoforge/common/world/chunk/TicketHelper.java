// Stand-in for the NeoForge API: the tickets of one controller in one level, for dropping stale ones.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TicketHelper {
    private final Map<Object, Set<Long>> owners;

    TicketHelper(Map<Object, Set<Long>> owners) { this.owners = owners; }

    public Map<UUID, TicketSet> getEntityTickets() { return of(UUID.class); }

    private <T> Map<T, TicketSet> of(Class<T> type) {
        Map<T, TicketSet> result = new HashMap<>();
        owners.forEach((owner, chunks) -> { if (type.isInstance(owner)) result.put(type.cast(owner), new TicketSet(Set.copyOf(chunks), Set.copyOf(chunks))); });
        return result;
    }

    public void removeAllTickets(UUID owner) { owners.remove(owner); }
}

// Stand-in for the game API: the packs found by the repository sources (a rescan asks every source again).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final List<RepositorySource> sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();

    public PackRepository(RepositorySource... sources) { this.sources = new ArrayList<>(List.of(sources)); }

    public void addPackFinder(RepositorySource source) { sources.add(source); }

    public void reload() {
        available.clear();
        for (RepositorySource source : sources) source.loadPacks(pack -> available.put(pack.getId(), pack));
    }

    public Pack getPack(String id) { return available.get(id); }

    /** The enabled packs: the stand-in's world enables every pack found. */
    public Collection<String> getSelectedIds() { return available.keySet(); }
}

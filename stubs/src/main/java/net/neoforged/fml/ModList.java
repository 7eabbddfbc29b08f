// Stand-in for the FML loader API: the loaded mods, by id (the host adds each mod it constructs).
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public void add(ModContainer container) { containers.put(container.getModId(), container); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(containers.get(modId)); }

    public int size() { return containers.size(); }
}

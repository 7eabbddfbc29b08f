// Stand-in for the Fabric API: the reload listeners of client resources or server data.
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    private final List<SimpleSynchronousResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {}

    public static synchronized ResourceManagerHelper get(PackType type) { return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper()); }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        for (SimpleSynchronousResourceReloadListener other : listeners)
            if (other.getFabricId().equals(listener.getFabricId())) throw new IllegalStateException("Reload listener " + listener.getFabricId() + " registered twice");
        listeners.add(listener);
    }

    /** Host side: the resources were reloaded; each listener runs in registration order. */
    public void reload(ResourceManager manager) {
        for (SimpleSynchronousResourceReloadListener listener : listeners) listener.onResourceManagerReload(manager);
    }
}

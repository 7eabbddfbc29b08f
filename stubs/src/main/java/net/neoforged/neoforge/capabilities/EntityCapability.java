// Stand-in for the NeoForge API: a capability of entities (found through providers per entity type).
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Interns by name alone and drops the type and context classes. It has no getCapability, so
 * registered providers are never asked, unlike NeoForge's EntityCapability.getCapability.
 */
public final class EntityCapability<T, C> {
    private static final Map<ResourceLocation, EntityCapability<?, ?>> CAPABILITIES = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new ConcurrentHashMap<>();

    private EntityCapability(ResourceLocation name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (EntityCapability<T, C>) CAPABILITIES.computeIfAbsent(name, EntityCapability::new);
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) { return create(name, typeClass, Void.class); }

    public static <T> EntityCapability<T, net.minecraft.core.Direction> createSided(ResourceLocation name, Class<T> typeClass) { return create(name, typeClass, net.minecraft.core.Direction.class); }

    @SuppressWarnings("unchecked")
    void register(EntityType<?> type, ICapabilityProvider<? super Entity, C, T> provider) {
        providers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((ICapabilityProvider<Entity, C, T>) provider);
    }
}

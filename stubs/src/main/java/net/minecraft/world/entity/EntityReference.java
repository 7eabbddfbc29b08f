// Stand-in for the game API (newer era): a reference to an entity by UUID, resolved in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) { this.uuid = uuid; }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) { return new EntityReference<>(uuid); }

    public static <T extends Entity> EntityReference<T> of(T entity) { return new EntityReference<>(entity.getUUID()); }

    public UUID getUUID() { return uuid; }

    public boolean matches(Entity entity) { return uuid.equals(entity.getUUID()); }

    @SuppressWarnings("unchecked")
    public T getEntity(Level level, Class<? extends T> type) {
        Entity entity = level instanceof net.minecraft.server.level.ServerLevel server ? server.getEntity(uuid) : null;
        return type.isInstance(entity) ? (T) entity : null;
    }

    @Override
    public boolean equals(Object o) { return o instanceof EntityReference<?> r && r.uuid.equals(uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }
}

// Stand-in for the game API (newer era): a reference to an entity by UUID, resolved in a level.
package net.minecraft.world.entity;

import java.util.UUID;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) { this.uuid = uuid; }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) { return new EntityReference<>(uuid); }

    public UUID getUUID() { return uuid; }

    @Override
    public boolean equals(Object o) { return o instanceof EntityReference<?> r && r.uuid.equals(uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }
}

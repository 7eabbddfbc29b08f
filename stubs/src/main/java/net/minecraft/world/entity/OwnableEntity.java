// Stand-in for the game API: an entity that may have an owner.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    /** The newer era's form of the owner. */
    default EntityReference<LivingEntity> getOwnerReference() {
        UUID id = getOwnerUUID();
        return id == null ? null : EntityReference.of(id);
    }

    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id == null ? null : ((Entity) this).level().getPlayerByUUID(id);
    }
}

// Stand-in for the game API: the collision context of an entity (or none).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}

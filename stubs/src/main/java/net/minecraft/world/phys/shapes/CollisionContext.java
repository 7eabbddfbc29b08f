// Stand-in for the game API: who asks for a collision shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
}

// Stand-in for the game API: which point of an entity to aim from or at (its feet or its eyes).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {}

    public enum Anchor {
        FEET("feet"), EYES("eyes");

        private final String name;

        Anchor(String name) { this.name = name; }

        public Vec3 apply(Entity entity) { return this == EYES ? entity.getEyePosition() : entity.position(); }
    }
}

// Stand-in for the game API: an entity's width, height and eye height (fields public as in the older era, accessors as in the newer).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's record, this stub keeps no attachment points, so scale and withEyeHeight carry
 * none along, and equals and hashCode look only at width, height, eye height and fixed.
 */
public final class EntityDimensions implements com.brirera.shincolle.compat.inject.EntityDimensionsExt {
    public final float width, height, eyeHeight;
    public final boolean fixed;

    public EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.fixed = fixed;
    }

    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }

    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }

    public float width() { return width; }

    public float height() { return height; }

    public float eyeHeight() { return eyeHeight; }

    public EntityDimensions scale(float factor) { return scale(factor, factor); }

    public EntityDimensions scale(float widthFactor, float heightFactor) {
        return fixed || widthFactor == 1.0F && heightFactor == 1.0F ? this
                : new EntityDimensions(width * widthFactor, height * heightFactor, eyeHeight * heightFactor, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        float half = width / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityDimensions d && d.width == width && d.height == height && d.eyeHeight == eyeHeight && d.fixed == fixed;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(width, height, eyeHeight, fixed); }

    @Override
    public String toString() { return "EntityDimensions w=" + width + ", h=" + height + ", fixed=" + fixed; }
}

// Stand-in for the game API: the view point, set from the camera entity's eyes and look angles.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private Entity entity;

    /**
     * The detached and mirror arguments are ignored, so the view always sits at the entity's eyes,
     * while the game pulls a detached camera back from the entity.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.entity = entity;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        position = entity.getEyePosition(partialTick);
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vec3 getPosition() { return position; }

    /** Newer name of getPosition. */
    public Vec3 position() { return position; }

    public float xRot() { return xRot; }

    public float yRot() { return yRot; }

    public BlockPos getBlockPosition() { return BlockPos.containing(position); }

    public Quaternionf rotation() { return rotation; }

    /** The fluid at the camera position, for fog. */
    public net.minecraft.world.level.material.FogType getFluidInCamera() {
        // Only water and lava are reported here.
        if (entity == null) return net.minecraft.world.level.material.FogType.NONE;
        net.minecraft.world.level.material.FluidState fluid = entity.level().getFluidState(getBlockPosition());
        if (fluid.is(net.minecraft.tags.FluidTags.WATER)) return net.minecraft.world.level.material.FogType.WATER;
        if (fluid.is(net.minecraft.tags.FluidTags.LAVA)) return net.minecraft.world.level.material.FogType.LAVA;
        return net.minecraft.world.level.material.FogType.NONE;
    }

    public Entity getEntity() { return entity; }
}

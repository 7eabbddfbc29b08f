// Stand-in for the game API: draws one kind of entity; the base draws only the name tag (which draws nothing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }

    /** In range of the camera and inside its view volume. */
    public boolean shouldRender(T entity, net.minecraft.client.renderer.culling.Frustum frustum, double camX, double camY, double camZ) {
        double dx = entity.getX() - camX, dy = entity.getY() - camY, dz = entity.getZ() - camZ;
        return entity.shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz) && frustum.isVisible(entity.getBoundingBox().inflate(0.5));
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        RenderNameTagEvent event = NeoForge.EVENT_BUS.post(
                new RenderNameTagEvent(entity, entity.getDisplayName(), this, poseStack, buffers, packedLight, partialTick));
        if (event.canRender() == TriState.TRUE || event.canRender() == TriState.DEFAULT && shouldShowName(entity)) {
            renderNameTag(entity, event.getContent(), poseStack, buffers, packedLight, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) { return entity.shouldShowName() && entity.hasCustomName(); }

    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource buffers, int packedLight, float partialTick) {}

    public abstract ResourceLocation getTextureLocation(T entity);

    /** Newer-era render state: made empty, then filled from the entity by extractRenderState. */
    public EntityRenderState createRenderState() { return new EntityRenderState(); }

    /** Newer-era: a render state made and filled from the entity. */
    public final EntityRenderState createRenderState(T entity, float partialTick) {
        EntityRenderState state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, EntityRenderState state, float partialTick) {
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.shadowRadius = shadowRadius;
        // A glowing entity is outlined (white: the stand-in's teams have no colours).
        state.outlineColor = entity.isCurrentlyGlowing() ? 0xFFFFFFFF : 0;
        state.nameTag = shouldShowName(entity) ? entity.getDisplayName() : null;
    }

    /** Newer-era name tag submit (drawing does nothing). */
    protected void submitNameDisplay(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}
}

// Stand-in for the game API: holds one renderer per entity type and renders entities with them.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Entity crosshairPickEntity;
    private final ItemRenderer itemRenderer;
    private final EntityModelSet entityModels;

    public EntityRenderDispatcher(ItemRenderer itemRenderer, EntityModelSet entityModels) {
        this.itemRenderer = itemRenderer;
        this.entityModels = entityModels;
    }

    /** Rebuilds every renderer from the registered providers (the game does this on each resource reload). */
    public void onResourceManagerReload() {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this, itemRenderer,
                new ItemInHandRenderer(itemRenderer), entityModels));
    }

    public void prepare(Camera camera, Entity crosshairPickEntity) {
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
        cameraOrientation = camera.rotation();
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public double distanceToSqr(Entity entity) { return camera.getPosition().distanceToSqr(entity.position()); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) { return (EntityRenderer<? super T>) renderers.get(entity.getType()); }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTicks);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        // Only the renderer runs here; the game also draws the shadow, fire and hitbox around this
        // call.
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffers, packedLight);
        poseStack.popPose();
    }

    /** Newer-era submit of an extracted state (the renderers here draw through render; drawing does nothing). */
    public void submit(net.minecraft.client.renderer.entity.state.EntityRenderState state,
            net.minecraft.client.renderer.state.level.CameraRenderState camera, double x, double y, double z,
            PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {}
}

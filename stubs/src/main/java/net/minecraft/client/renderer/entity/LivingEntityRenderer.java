// Stand-in for the game API: draws a living entity's model posed from it, then its layers (drawing does nothing,
// the posing runs).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public M getModel() { return model; }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // No NeoForge pre or post living render events are posted here, so listeners cannot cancel
        // or wrap this draw as they can in the game.
        poseStack.pushPose();
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
        model.young = entity.isBaby();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        if (model.riding && entity.getVehicle() instanceof LivingEntity mount) {
            bodyYaw = Mth.rotLerp(partialTick, mount.yBodyRotO, mount.yBodyRot);
            netHeadYaw = headYaw - bodyYaw;
            float clamped = Mth.clamp(Mth.wrapDegrees(netHeadYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float scale = entity.getScale();
        poseStack.scale(scale, scale, scale);
        float bob = getBob(entity, partialTick);
        setupRotations(entity, poseStack, bob, bodyYaw, partialTick, scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float speed = 0.0F;
        float position = 0.0F;
        if (!entity.isPassenger() && entity.isAlive()) {
            speed = Math.min(1.0F, entity.walkAnimation.speed(partialTick));
            position = entity.walkAnimation.position(partialTick) * (entity.isBaby() ? 3.0F : 1.0F);
        }
        model.prepareMobModel(entity, position, speed, partialTick);
        model.setupAnim(entity, position, speed, bob, netHeadYaw, headPitch);
        // An invisible body gets no type here; the game still picks a translucent type when the
        // viewer can see it, or an outline type when it glows.
        RenderType type = isBodyVisible(entity) ? model.renderType(getTextureLocation(entity)) : null;
        if (type != null) {
            model.renderToBuffer(poseStack, buffers.getBuffer(type), packedLight, getOverlayCoords(entity, 0.0F), -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(poseStack, buffers, packedLight, entity, position, speed, partialTick, bob, netHeadYaw, headPitch);
            }
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** Newer-era extraction of the living pose. */
    @Override
    public void extractRenderState(T entity, EntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        if (!(state instanceof LivingEntityRenderState s)) return;
        s.bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        s.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - s.bodyRot);
        s.xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        s.walkAnimationPos = entity.walkAnimation.position(partialTick);
        s.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        s.isBaby = entity.isBaby();
        s.isInvisibleToPlayer = s.isInvisible && entity.isInvisibleTo(net.minecraft.client.Minecraft.getInstance().player);
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteness) {
        return OverlayTexture.pack(whiteness, entity.hurtTime > 0 || entity.deathTime > 0);
    }

    protected boolean isBodyVisible(T entity) { return !entity.isInvisible(); }

    protected float getBob(T entity, float partialTick) { return entity.tickCount + partialTick; }

    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        // Only body yaw and the death flip are applied here; the game also handles shaking,
        // sleeping, spin attacks and upside-down entities.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        if (entity.deathTime > 0) {
            float f = Math.min(1.0F, Mth.sqrt((entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(f * getFlipDegrees(entity)));
        }
    }

    protected float getFlipDegrees(T entity) { return 90.0F; }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {}
}

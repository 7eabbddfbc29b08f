package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.legacy.LegacyRenderState;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.brirera.shincolle.client.model.ModelMaleOriginal;
import com.brirera.shincolle.client.model.ModelSoldier;
import com.brirera.shincolle.client.model.ModelSoldierMale;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

/**
 * Foot soldier renderer.
 *
 * <p>Picks the model from the soldier's {@link SoldierLook}:
 * <ul>
 *   <li>original-male look → {@link ModelMaleOriginal};</li>
 *   <li>male look → {@link ModelSoldierMale};</li>
 *   <li>otherwise → {@link ModelSoldier}.</li>
 * </ul>
 * Textures come from {@link SoldierTextures} (Akatsuki fallback when no look is set or
 * no texture matches). A nemesis soldier is scaled 1.25x, and a wounded soldier lies flat.
 */
@Environment(EnvType.CLIENT)
public class RenderSoldier extends RenderBasic {

    // Models are built once and shared by all soldier renderers.
    private static final ModelSoldier MODEL = new ModelSoldier();
    private static final ModelSoldierMale MALE = new ModelSoldierMale();
    private static final ModelMaleOriginal ORIGINAL = new ModelMaleOriginal();

    public RenderSoldier(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void setModel() {
        mainModel = MODEL;
    }

    @Override
    protected void setMiscModel() {
    }

    @Override
    protected void render(LegacyRenderState state, Mob entity, PoseStack poseStack,
                          MultiBufferSource multiBufferSource) {
        // Both look checks fail for an entity that is not an ISoldier, so such an entity falls
        // through to MODEL.
        boolean male = entity instanceof ISoldier s && SoldierLook.get(s.getLook(), SoldierLook.GENDER) == SoldierLook.MALE;
        initModel = false;
        // Any nonzero value here selects the original-male model, whatever the male check
        // returned.
        boolean original = entity instanceof ISoldier soldier && SoldierLook.get(soldier.getLook(), SoldierLook.ORIGINAL) != 0;
        // The original-male look takes precedence over the male look.
        mainModel = original ? ORIGINAL : male ? MALE : MODEL;
        // The models are static and shared, so mainModel is set again on every call before the
        // base renderer draws it.
        super.render(state, entity, poseStack, multiBufferSource);
        if (entity instanceof BasicEntityShipHostile h) {
            OriginalBadge.renderRank(h, state.partialTick, poseStack, multiBufferSource, entityRenderDispatcher);
        }
    }

    /** Nemesis 1.25x scale when rendering. */
    @Override
    protected void scale(Mob entity, PoseStack poseStack, float partialTickTime) {
        super.scale(entity, poseStack, partialTickTime);
        // This is applied after the base scaling and multiplies it, so a nemesis is 1.25 times its
        // normal size on every axis.
        if (entity instanceof EntitySoldierMob s && s.isNemesis()) {
            poseStack.scale(1.25F, 1.25F, 1.25F);
        }
    }

    // Wounded soldiers keep their body turned to their facing and hold the head still.
    @Override
    public void extractRenderState(Mob entity, LegacyRenderState state, float partialTickTime) {
        super.extractRenderState(entity, state, partialTickTime);
        // This runs after the base extraction so that it overwrites the body and head angles
        // already copied into the state.
        if (entity instanceof EntitySoldierMob m && m.isWounded()) {
            state.bodyRot = entity.getYRot();
            state.yRot = 0.0F;
            state.xRot = 0.0F;
        }
    }

    /**
     * Wounded soldiers that are not dying ({@code deathTime <= 0}) are laid flat on the ground.
     */
    @Override
    protected void setupRotations(Mob entity, PoseStack poseStack, float bob, float yBodyRot,
                                  float partialTicks) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTicks);
        if (entity instanceof EntitySoldierMob s && s.isWounded()) {
            // A dying wounded soldier skips the lay-flat pose and keeps only the base rotations.
            if (entity.deathTime <= 0) {
                poseStack.mulPose(Axis.XP.rotationDegrees(90F));
                // This is applied after the 90° X rotation, so the offset is measured in the
                // tilted frame.
                poseStack.translate(0F, -0.85F, -0.2F);
            }
        }
    }

    @Override
    protected void setShadowSize() {
        shadowRadius = 0.4F;
    }

    @Override
    protected Identifier getEntityTexture(Mob entity) {
        if (entity instanceof ISoldier s && s.hasLook()) {
            Identifier tex = SoldierTextures.get(s.getLook());
            // A null result falls through to the default texture.
            if (tex != null) return tex;
        }
        // Default texture when no look texture applies.
        return RenderShipEntity.TEX_DD_Akatsuki;
    }
}

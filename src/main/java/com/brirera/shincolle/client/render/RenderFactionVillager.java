/*
 * Renders faction villagers in one of two ways. The overridden createRenderState and
 * extractRenderState mark a villager whose faction equals FactionHelper.ABYSSAL. render then
 * builds that state itself on each call and hands the marked villagers to a private GreyRenderer.
 * GreyRenderer draws the pillager layer through GreyModel, which hides some pillager parts and
 * animates the rest like a villager; all other villagers go through the inherited VillagerRenderer
 * path.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.utility.FactionHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Faction villagers of faction 0 are drawn with the pillager model and texture;
 * all others use the normal villager renderer.
 */
@Environment(EnvType.CLIENT)
public class RenderFactionVillager extends VillagerRenderer
{

    /**
     * With no namespace given, parse resolves to the vanilla minecraft namespace, so this is the
     * stock pillager texture.
     */
    private static final Identifier GREY = Identifier.parse("textures/entity/illager/pillager.png");

    /**
     * Built from the same context in the constructor and used only for villagers whose flag is
     * set.
     */
    private final GreyRenderer grey;

    public RenderFactionVillager(EntityRendererProvider.Context ctx)
    {
        super(ctx);
        this.grey = new GreyRenderer(ctx);
    }


    /** Villager render state plus one flag: is this one rendered in grey? */
    public static class State extends VillagerRenderState
    {
        public boolean grey;
    }

    /**
     * Returning State here is what lets the instanceof check in extractRenderState and render
     * succeed.
     */
    @Override
    public VillagerRenderState createRenderState() { return new State(); }

    public void extractRenderState(Villager e, VillagerRenderState s, float partialTicks)
    {
        super.extractRenderState(e, s, partialTicks);
        if (s instanceof State g)
        {
            // False for plain vanilla villagers and for faction villagers of any other faction.
            g.grey = (e instanceof EntityFactionVillager fv) && fv.getFaction() == FactionHelper.ABYSSAL;
        }
    }

    @Override
    public void render(Villager e, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light)
    {
        // A fresh state is made on every call and used only to decide which renderer draws this
        // villager.
        VillagerRenderState s = createRenderState();
        extractRenderState(e, s, partialTicks);
        if (s instanceof State g && g.grey)
        {
            // The whole draw is delegated, so none of the villager renderer's own drawing runs for
            // this entity.
            this.grey.render(e, yaw, partialTicks, pose, buffers, light);
        }
        else
        {
            super.render(e, yaw, partialTicks, pose, buffers, light);
        }
    }


    /** The grey body: the pillager model and texture at villager size. */
    private static class GreyRenderer
    extends MobRenderer<Villager, GreyModel>
    {
        GreyRenderer(EntityRendererProvider.Context ctx)
        {
            super(ctx, new GreyModel(ctx.bakeLayer(ModelLayers.PILLAGER)), 0.5F);
        }

        @Override
        public VillagerRenderState createRenderState() { return new State(); }

        @Override
        public Identifier getTextureLocation(Villager e) { return GREY; }

        /**
         * Babies get half the adult shadow, matching the halved scale below.
         */
        protected float getShadowRadius(VillagerRenderState s) { return s.isBaby ? 0.25F : 0.5F; }

        @Override
        protected void scale(Villager e, PoseStack pose, float partialTick)
        {
            // 0.46875 is exactly half of 0.9375, so a baby is drawn at half adult size.
            float f = e.isBaby() ? 0.46875F : 0.9375F;
            pose.scale(f, f, f);
        }
    }


    /** Pillager model with the hat and crossed arms hidden, animated like a villager. */
    private static class GreyModel extends EntityModel<Villager>
    {
        private final ModelPart root, head, rightArm, leftArm, rightLeg, leftLeg;

        GreyModel(ModelPart root)
        {
            this.root = root;
            this.head = root.getChild("head");
            // Hiding the hat and the folded arms part leaves the separate right and left arms,
            // which setupAnim swings.
            this.head.getChild("hat").visible = false;
            root.getChild("arms").visible = false;
            this.rightArm = root.getChild("right_arm");
            this.leftArm = root.getChild("left_arm");
            this.rightLeg = root.getChild("right_leg");
            this.leftLeg = root.getChild("left_leg");
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color)
        {
            // Rendering the root draws every visible child, so the hidden parts are skipped.
            this.root.render(pose, buffer, light, overlay, color);
        }

        @Override
        public void setupAnim(Villager e, float swing, float amount, float age, float netHeadYaw, float headPitch)
        {
            // The look angles come in degrees; model parts take radians.
            this.head.yRot = netHeadYaw * (float) (Math.PI / 180.0);
            this.head.xRot = headPitch * (float) (Math.PI / 180.0);
            this.head.zRot = 0.0F;
            // While the unhappy counter is positive, the head shakes side to side and its pitch is
            // fixed at 0.4, overriding the look pitch set above.
            if (e.getUnhappyCounter() > 0)
            {
                this.head.zRot = 0.3F * Mth.sin(0.45F * age);
                this.head.xRot = 0.4F;
            }
            // The π offset puts the right arm out of phase with the left; amount scales the swing,
            // so a still villager (amount 0) holds its arms straight.
            this.rightArm.xRot = Mth.cos(swing * 0.6662F + (float) Math.PI) * amount * 0.8F;
            this.leftArm.xRot = Mth.cos(swing * 0.6662F) * amount * 0.8F;
            // The opposite signs make the arms idle-sway outward from the body by 0.06 ± 0.03
            // radians, mirror-wise.
            this.rightArm.zRot = 0.06F + Mth.cos(age * 0.09F) * 0.03F;
            this.leftArm.zRot = -0.06F - Mth.cos(age * 0.09F) * 0.03F;
            // The right leg swings in phase with the left arm and the left leg with the right arm,
            // as in a walking gait.
            this.rightLeg.xRot = Mth.cos(swing * 0.6662F) * 1.4F * amount * 0.5F;
            this.leftLeg.xRot = Mth.cos(swing * 0.6662F + (float) Math.PI) * 1.4F * amount * 0.5F;
        }
    }
}

// Stand-in for the game API: draws a villager with the villager model at villager size.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends MobRenderer<Villager, VillagerModel<Villager>> {
    private static final ResourceLocation VILLAGER_BASE_SKIN = ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public VillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new VillagerModel<>(context.bakeLayer(ModelLayers.VILLAGER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Villager villager) { return VILLAGER_BASE_SKIN; }

    @Override
    protected void scale(Villager villager, PoseStack poseStack, float partialTick) {
        // The game also sets the shadow radius to 0.25 for babies and 0.5 for adults; this stub
        // leaves it unchanged.
        float scale = villager.isBaby() ? 0.46875F : 0.9375F;
        poseStack.scale(scale, scale, scale);
    }
}

/*
 * Draws the admiral desk as an item by reusing the block renderer's draw routine with a fixed
 * north facing. The model part is baked from AdmiralDeskRenderer.LAYER on the first render call
 * and reused for every later call.
 */
package com.brirera.shincolle.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Item adapter for the admiral desk model. */
public final class AdmiralDeskItemRenderer extends BlockEntityWithoutLevelRenderer {
    private ModelPart model;

    private AdmiralDeskItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    public static AdmiralDeskItemRenderer create() {
        return new AdmiralDeskItemRenderer();
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource sources, int light, int overlay) {
        // The bake happens on first render instead of in the constructor, and the cached part is
        // kept for the renderer's lifetime.
        if (this.model == null) {
            this.model = Minecraft.getInstance().getEntityModels().bakeLayer(AdmiralDeskRenderer.LAYER);
        }
        AdmiralDeskRenderer.draw(this.model, Direction.NORTH, pose, sources, light, overlay);
    }
}

/*
 * Checks the tile_item special model renderer. Its codec must be registered, and baking it gives a
 * renderer that lifts desk and small shipyard items by 1.5 on y and submits nothing for other
 * items. The lifts helper records the y of every translate call, so its list stays empty when
 * nothing is drawn.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.render.item.RenderTileEntityItem;
import com.brirera.shincolle.init.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** Desk and small-shipyard items are drawn by their block models, lifted onto a block; other items not at all. */
class TileItemRenderTest {
    @Test
    void deskAndShipyardItemsAreDrawnByTheirBlockModels() {
        TestHost.level();
        var unbaked = SpecialModelRenderers.ID_MAPPER.getValue(ResourceLocation.fromNamespaceAndPath("shincolle", "tile_item"));
        assertSame(RenderTileEntityItem.Unbaked.MAP_CODEC, unbaked);
        SpecialModelRenderer<Block> renderer = new RenderTileEntityItem.Unbaked().bake(null);
        assertTrue(lifts(renderer, new ItemStack(ModBlocks.ADMIRAL_DESK.get())).contains(1.5F));
        assertTrue(lifts(renderer, new ItemStack(ModBlocks.SMALL_SHIPYARD.get())).contains(1.5F));
        assertEquals(List.of(), lifts(renderer, new ItemStack(Items.STONE)));
    }

    private static List<Float> lifts(SpecialModelRenderer<Block> renderer, ItemStack stack) {
        List<Float> lifts = new ArrayList<>();
        // This PoseStack subclass records the y of each translate before applying it, so the list
        // keeps the order of the calls.
        PoseStack pose = new PoseStack() {
            @Override
            public void translate(float x, float y, float z) {
                lifts.add(y);
                super.translate(x, y, z);
            }
        };
        // DISCARDING throws away what is submitted, so only the recorded pose calls matter.
        renderer.submit(renderer.extractArgument(stack), pose, SubmitNodeCollector.DISCARDING, 0xF000F0, 0, false, 0);
        return lifts;
    }
}

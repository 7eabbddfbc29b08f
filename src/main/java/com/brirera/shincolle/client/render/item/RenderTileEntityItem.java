/*
 * Draws the small shipyard and admiral desk block items with their block-entity renderers.
 * extractArgument maps the stack to its block, and submit builds one block entity per block on
 * first use, then reuses it on every later draw. draw wraps the legacy renderer call between
 * LegacyRender.beginSubmit and endSubmit. register puts the codec in
 * SpecialModelRenderers.ID_MAPPER under shincolle:tile_item, which is how item models reach this
 * renderer.
 */
package com.brirera.shincolle.client.render.item;

import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.client.legacy.LegacyBlockEntityRenderer;
import com.brirera.shincolle.client.legacy.LegacyRender;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.brirera.shincolle.client.render.block.RenderDesk;
import com.brirera.shincolle.client.render.block.RenderSmallShipyard;
import com.brirera.shincolle.init.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws the two block-entity models on their block items by feeding
 * the same legacy TileEntity renderer an empty tile entity.
 */
public class RenderTileEntityItem implements SpecialModelRenderer<Block> {

    /**
     * Both renderers are created once per baked instance and reused on every submit.
     */
    private final RenderSmallShipyard shipyardRenderer = new RenderSmallShipyard();
    private final RenderDesk deskRenderer = new RenderDesk();
    /**
     * Stays null until the first shipyard submit, then holds the same entity for later draws; desk
     * works the same way for the desk block.
     */
    private SmallShipyardBlockEntity smallShipyard;
    private AdmiralDeskBlockEntity desk;

    /**
     * The baked form shares no state; the per-type tile entity is built lazily.
     */
    public record Unbaked() implements SpecialModelRenderer.Unbaked<Block> {
        /**
         * MapCodec.unit decodes to this one fieldless Unbaked value, so the model JSON needs no
         * extra keys.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        @Override
        public SpecialModelRenderer<Block> bake(SpecialModelRenderer.BakingContext context) {
            // Each bake gives a new renderer, so the cached block entities belong to that baked
            // instance.
            return new RenderTileEntityItem();
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }

    public static void register() {
        SpecialModelRenderers.ID_MAPPER.put(
                Identifier.fromNamespaceAndPath("shincolle", "tile_item"), Unbaked.MAP_CODEC);
    }

    @Override
    public @Nullable Block extractArgument(ItemStack stack) {
        // Block.byItem gives air for items that place no block; air matches neither case in
        // submit, so nothing is drawn.
        return Block.byItem(stack.getItem());
    }

    @Override
    public void submit(@Nullable Block block, PoseStack matrices, SubmitNodeCollector collector,
                       int light, int overlay, boolean foil, int outline) {
        // Any other block, null included, falls through both checks and draws nothing.
        if (block == ModBlocks.SMALL_SHIPYARD.get()) {
            if (smallShipyard == null) {
                // Built at BlockPos.ZERO with the block's default state; this code never adds it
                // to a level.
                smallShipyard = new SmallShipyardBlockEntity(BlockPos.ZERO, block.defaultBlockState());
            }
            draw(shipyardRenderer, smallShipyard, matrices, collector, light, overlay);
        } else if (block == ModBlocks.ADMIRAL_DESK.get()) {
            if (desk == null) {
                desk = new AdmiralDeskBlockEntity(BlockPos.ZERO, block.defaultBlockState());
            }
            draw(deskRenderer, desk, matrices, collector, light, overlay);
        }
    }

    private <T extends BlockEntity> void draw(LegacyBlockEntityRenderer<T> renderer, T tileentity,
                      PoseStack matrices, SubmitNodeCollector collector, int light, int overlay) {
        // The finally block runs endSubmit even if the renderer throws, so every beginSubmit gets
        // its matching end.
        MultiBufferSource buffers = LegacyRender.beginSubmit(matrices, collector, light, overlay, null);
        try {
            renderer.render(tileentity, 0F, matrices, buffers, light, overlay);
        } finally {
            LegacyRender.endSubmit();
        }
    }

    /**
     * Reports the bounds from (0,0,0) to (1,1.5,1): one block wide and deep, one and a half tall.
     */
    public void getExtents(Consumer<Vector3fc> output) {
        output.accept(new Vector3f(0F, 0F, 0F));
        output.accept(new Vector3f(1F, 1.5F, 1F));
    }
}

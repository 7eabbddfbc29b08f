package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Twin of {@code net.minecraft.client.renderer.MultiBufferSource} for the legacy
 * shim; structurally identical, so ports need at most an import swap.
 */
@Environment(EnvType.CLIENT)
public interface MultiBufferSource {

    /**
     * LegacyRender.modelBuffer passes modelRenderType() here, so the GL shadow decides the type.
     */
    VertexConsumer getBuffer(RenderType renderType);
}

package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.ModelBase;
import com.brirera.shincolle.client.legacy.ModelRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The admiral desk in the legacy model form; its geometry is art, a blank placeholder. */
@Environment(EnvType.CLIENT)
public class ModelBlockDesk extends ModelBase {

    private final ModelRenderer main = new ModelRenderer(this, 0, 0);

    public void render(float scale) {
        main.render(scale);
    }
}

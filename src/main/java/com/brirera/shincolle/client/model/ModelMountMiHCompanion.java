/*
 * Attaches two eye boxes to the parent's upper part, plus two rear turrets to its body, each
 * turret carrying two barrels. render draws the whole model once under pass 1, then draws the body
 * again under pass 2, scaled, unlit, at full lightmap brightness and tinted red, and sets the pass
 * back to 0. setRotationAngles runs the parent's posing first, then replaces the jaw, idle tongue,
 * turret yaw and barrel pitch.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.GlStateManager;
import com.brirera.shincolle.client.legacy.ModelRenderer;
import com.brirera.shincolle.client.legacy.OpenGlHelper;
import com.brirera.shincolle.entity.IShipEmotion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;

/**
 * Companion variant of the MiH mount: adds glowing eyes and two rear
 * turrets with twin barrels each, plus a red glow pass over the body.
 */
@Environment(EnvType.CLIENT)
public class ModelMountMiHCompanion extends ModelMountMiH {

	private final ModelRenderer eyeL, eyeR;
	private final ModelRenderer[] rearTurrets = new ModelRenderer[2];
	/**
	 * Slot is turret * 2 + barrel, so turret 1's second barrel is slot 3.
	 */
	private final ModelRenderer[] rearBarrels = new ModelRenderer[4];   // 2 turrets x 2

	public ModelMountMiHCompanion() {
		super();

		eyeL = new ModelRenderer(this, 0, 0);
		eyeL.setRotationPoint(5F, -5F, -33F);
		eyeL.addBox(-2F, -1F, -0.5F, 4, 2, 1, 0F);
		eyeL.glow = true;
		eyeR = new ModelRenderer(this, 0, 0);
		eyeR.setRotationPoint(-5F, -5F, -33F);
		eyeR.addBox(-2F, -1F, -0.5F, 4, 2, 1, 0F);
		eyeR.glow = true;
		UpperMain.addChild(eyeL);
		UpperMain.addChild(eyeR);

		for (int i = 0; i < 2; i++) {
			// Mirrors the pair across X: turret 0 sits at x=+12, turret 1 at x=-12.
			float sx = (i == 0) ? 1F : -1F;
			ModelRenderer t = new ModelRenderer(this, 32, 26);
			t.setRotationPoint(12F * sx, 1F, 12F);
			t.addBox(-5F, -6F, -3F, 10, 5, 6, 0F);
			BodyMain.addChild(t);
			rearTurrets[i] = t;
			for (int j = 0; j < 2; j++) {
				ModelRenderer b = new ModelRenderer(this, 37, 30);
				// The two barrels sit at x=-2 and x=+2 on their turret.
				b.setRotationPoint(-2F + 4F * j, -3.5F, -3F);
				b.addBox(-1F, -1.2F, -4F, 2, 3, 4, 0F);
				t.addChild(b);
				rearBarrels[i * 2 + j] = b;
			}
		}
	}

	@Override
	public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
		ModelRenderer.renderPass = 1;
		super.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);

		ModelRenderer.renderPass = 2;
		GlStateManager.pushMatrix();
		GlStateManager.scale(0.97F, 0.97F, 0.97F);
		GlStateManager.translate(0.0F, 0.08F, 0.0F);
		GlStateManager.disableLighting();
		OpenGlHelper.setLightmapTextureCoords(33985, 240F, 240F);
		GlStateManager.color(1.0F, 0.12F, 0.15F, 1.0F);
		BodyMain.render(scale);
		// White tint and lighting are restored before the pop, so later drawing is not left red
		// and unlit.
		GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
		GlStateManager.enableLighting();
		GlStateManager.popMatrix();

		// Clears the shared static pass once both passes are done.
		ModelRenderer.renderPass = 0;
	}

	@Override
	public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale, Entity entity) {
		// Parent posing runs first so the assignments below win.
		super.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);

		// Mouth: open-jaw when attacking, close when idle.
		boolean attacking = entity instanceof IShipEmotion e && e.getAttackTick() > 30;
		UpperMain.rotateAngleX = attacking ? -0.42F : -0.06F;
		// While attacking, the tongue keeps the parent's angles.
		if (!attacking) {
			TongueBase1.rotateAngleX = -0.10F;
			TongueBase2.rotateAngleX = 1.10F;
			TongueBase3.rotateAngleX = 1.10F;
		}

		for (int i = 0; i < 2; i++) {
			// PI turns the turrets backward; head yaw 50 adds 0.4 rad.
			rearTurrets[i].rotateAngleY = (float) Math.PI + netHeadYaw * 0.008F;
		}
		for (ModelRenderer b : rearBarrels) {
			// Pitch 0 gives -0.25 rad; pitch 20 gives 0.28 - 0.25 = 0.03.
			b.rotateAngleX = headPitch * 0.014F - 0.25F;
		}
	}

}

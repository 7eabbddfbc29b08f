package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Round Transport Plane – fixed parts + separately-spinning propeller.
 * Programmatic {@link MeshDefinition}.
 *
 * The fixed geometry consists of static root children; the {@code prop}
 * part is its own root child, so {@code spin()} rotating {@code prop.zRot}
 * does not move the rest of the plane. Nose at -Z, tail at +Z,
 * prop at the nose. Texture canvas 256×128 (atlas u, v).
 */
@Environment(EnvType.CLIENT)
public class ModelTransportPlane extends Model {

	private final ModelPart root;
	private final ModelPart prop;

	public ModelTransportPlane(ModelPart root) {
		super(RenderTypes::entityCutout);
		this.root = root;
		// The child is looked up by name, so "prop" must match the name used in createBodyLayer.
		this.prop = root.getChild("prop");
	}

	private static void box(PartDefinition p, String name, int u, int v,
			float ox, float oy, float oz, float sx, float sy, float sz) {
		// Every fixed part is offset by y=24 so that authored y=0 is the
		// entity's ground level (model space has +Y pointing down).
		p.addOrReplaceChild(name,
				CubeListBuilder.create().texOffs(u, v).addBox(ox, oy, oz, sx, sy, sz),
				PartPose.offset(0f, 24f, 0f));
	}

	/**
	 * The prop pivot (0, 9, -43.5) is the hub's centre: hub y -17..-13 plus the 24 offset gives
	 * 7..11, and its front face is z=-43, so the 1-thick blade spans z -44..-43, flush against it.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// Elongated fuselage. +Y down. Length 64, others 14.
		box(root, "body", 0, 0, -7, -22, -32, 14, 14, 64);
		// Engine cowl at the nose (propeller faces forward, -Z).
		box(root, "cowl", 160, 0, -8, -23, -40, 16, 16, 8);
		// Prop hub in front of the cowl.
		box(root, "hub", 210, 0, -2, -17, -43, 4, 4, 3);
		// Wings: two slim slabs spanning X.
		box(root, "wingL", 0, 80, -56, -12, -18, 52, 3, 20);
		box(root, "wingR", 0, 104, 4, -12, -18, 52, 3, 20);
		// Tail planes at the rear (+Z).
		box(root, "tail", 146, 80, -22, -14, 22, 44, 2, 10);
		box(root, "fin", 160, 26, -1, -34, 20, 2, 12, 12);
		// Fixed landing struts and wheels (landing gear).
		box(root, "strutL", 190, 26, -14, -9, -12, 2, 8, 2);
		box(root, "strutR", 200, 26, 12, -9, -12, 2, 8, 2);
		// Wheel bottoms sit at authored y=0, which the 24 offset puts at model y=24, ground level.
		box(root, "wheelL", 210, 26, -15, -4, -13, 4, 4, 4);
		box(root, "wheelR", 228, 26, 11, -4, -13, 4, 4, 4);
		// Canopy glass panes on top of the fuselage.
		box(root, "glass1", 160, 52, -5, -26, -15, 10, 4, 1);
		box(root, "glass2", 184, 52, -5, -26, 1, 10, 4, 1);

		// Spinning blade (thin box, its own part pivoted just in front of
		// the hub), rotated around Z by spin().
		root.addOrReplaceChild("prop",
				CubeListBuilder.create().texOffs(226, 0).addBox(-1, -16, -0.5f, 2, 32, 1),
				PartPose.offset(0f, 9f, -43.5f));

		// Every texOffs must fit the 256×128 canvas; wingR at v=104 uses 20+3=23 rows, ending at
		// row 127.
		return LayerDefinition.create(mesh, 256, 128);
	}

	@Override
	public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
		// No procedural pose; just the prop spin applied externally.
		root.render(pose, buffer, light, overlay, color);
	}

	/** Spin the propeller to {@code angle} (radians). */
	public void spin(float angle) {
		// This sets an absolute angle rather than adding to it, so the caller must accumulate the
		// angle over time; nothing here resets it.
		this.prop.zRot = angle;
	}
}

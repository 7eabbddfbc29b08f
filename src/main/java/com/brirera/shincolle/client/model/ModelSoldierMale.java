/*
 * Builds a humanoid soldier from textured boxes arranged as a parent–child tree rooted at
 * BodyMain, plus a separate glow tree that carries the face parts. On each render call the code
 * reads a packed look value from the entity and scales the model using the HEIGHT and BUILD
 * tables. It then sets which accessories are visible in applyLook, poses the parts through
 * setRotationAngles, and draws the body, then the glow tree at full brightness, then the body
 * again. applyLook writes gear and sword and re-hides Blade, and the pose code reads these later
 * in the same frame, so applyLook must run before posing. The pose methods start from resetPose
 * and assign angles in sequence, so later blocks override earlier ones.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.GlStateManager;
import com.brirera.shincolle.client.legacy.ModelRenderer;
import com.brirera.shincolle.client.legacy.OpenGlHelper;
import com.brirera.shincolle.compat.LegacyMath;
import com.brirera.shincolle.entity.IShipEmotion;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.entity.soldier.SoldierLook;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

/**
 * 士兵（男）外觀模型：人型本體，依 LOOK 切換髮型、頭角、巨爪、肩甲、帽、劍等配件。
 */
@Environment(EnvType.CLIENT)
public class ModelSoldierMale extends ShipModelBaseAdv {

	/** 身高 / 體型倍率 */
	private static final float[] HEIGHT = { 0.97F, 1.0F, 1.04F, 1.08F };
	/**
	 * There are only three build entries, and render clamps the build index with min(2, …), so any
	 * larger build value falls back to the widest factor, 1.08.
	 */
	private static final float[] BUILD = { 0.94F, 1.0F, 1.08F };

	/**
	 * A child box inherits its parent's rotation point and angles. Head sits under Neck, which
	 * sits under BodyMain, so tilting BodyMain carries the neck, head and every accessory attached
	 * to them.
	 */
	public ModelRenderer BodyMain; // 胸，根
	public ModelRenderer Neck; // 頸
	public ModelRenderer Head; // 頭
	public ModelRenderer Pelvis; // 骨盆
	public ModelRenderer HairCap; // 髮款：頂
	public ModelRenderer HairBack; // 髮款：後
	/**
	 * HairSideR is a mirrored copy of HairSideL's texture at the same v; both sides are shown or
	 * hidden together.
	 */
	public ModelRenderer HairSideL;
	public ModelRenderer HairSideR; // 髮款：側
	public ModelRenderer Fringe; // 髮款：瀏海
	/**
	 * The three hair spikes sit on top of the head; applyLook hides them whenever a cap, crown or
	 * hood is shown.
	 */
	public ModelRenderer Spike1;
	public ModelRenderer Spike2;
	public ModelRenderer Spike3;
	/**
	 * Each limb is a three-link chain: upper part, lower part, then hand or boot. Rotating the
	 * upper link swings the whole limb.
	 */
	public ModelRenderer ArmLeft01;
	public ModelRenderer ArmLeft02;
	public ModelRenderer HandLeft;
	public ModelRenderer ArmRight01; // 右臂（主手）
	public ModelRenderer ArmRight02;
	public ModelRenderer HandRight;
	public ModelRenderer LegLeft01;
	public ModelRenderer LegLeft02;
	public ModelRenderer BootLeft;
	public ModelRenderer LegRight01;
	public ModelRenderer LegRight02;
	public ModelRenderer BootRight;
	public ModelRenderer CapTop; // 帽：頂
	public ModelRenderer CapBrim; // 帽：簷
	public ModelRenderer Coat; // 外衣
	public ModelRenderer PadL;
	public ModelRenderer PadR; // 肩甲
	public ModelRenderer PadSpikeL;
	public ModelRenderer PadSpikeR; // 肩甲刺
	public ModelRenderer Sheath; // 劍鞘（佩於背）
	public ModelRenderer Hilt;
	public ModelRenderer Tsuba;
	public ModelRenderer Blade; // 劍身，裝於 HandRight（攻擊時顯示）
	public ModelRenderer HornL;
	public ModelRenderer HornLTip;
	public ModelRenderer HornR;
	public ModelRenderer HornRTip; // 角變化：雙角
	public ModelRenderer HornC;
	public ModelRenderer HornCTip; // 角變化：獨角
	public ModelRenderer Gauntlet;
	/**
	 * The claws hang from HandRight, but Gauntlet hangs from ArmRight02, so the claws also follow
	 * any hand rotation.
	 */
	public ModelRenderer Claw1;
	public ModelRenderer Claw2;
	public ModelRenderer Claw3; // 巨爪
	public ModelRenderer Goggles;
	public ModelRenderer LensL;
	public ModelRenderer LensR; // 護目鏡
	public ModelRenderer Headband; // 頭巾
	public ModelRenderer Scarf; // 圍巾
	public ModelRenderer Crown;
	public ModelRenderer CrownSpike1;
	public ModelRenderer CrownSpike2;
	public ModelRenderer CrownSpike3; // 王冠
	public ModelRenderer Hood; // 連帽
	/**
	 * The glow tree holds no boxes of its own; syncRotationGlowPart copies its angles from the
	 * body tree so the face follows the head.
	 */
	public ModelRenderer GlowBodyMain; // 發光層（表情）
	public ModelRenderer GlowNeck;
	public ModelRenderer GlowHead;

	/**
	 * applyLook sets this to 0 whenever the ORIGINAL field is nonzero, so special outfits always
	 * use attackStance's default pose.
	 */
	protected int gear; // applyLook 記錄的套組；攻擊架式依此選擇

	/**
	 * This is written in applyLook and read by the swing block in applyNormalPose, which shows
	 * Blade and hides Hilt only when it is true.
	 */
	protected boolean sword; // 是否佩劍（顯示劍鞘，攻擊時顯示劍身）

	/**
	 * Uses a 256-pixel square texture; the accessory boxes use u coordinates from 128 up to 238.
	 */
	public ModelSoldierMale() {
		this(256);
	}

	/** @param size 材質邊長 */
	protected ModelSoldierMale(int size) {
		textureWidth = size;
		textureHeight = size;
		// render applies scale after the height/build scaling, then translates by offsetY. That
		// translation is therefore multiplied by 0.4: with ph = 1 the model shifts 0.912 units.
		scale = 0.4F;
		offsetY = 2.28F;

		/* Body */
		BodyMain = box(0, 64, 0F, -6.5F, 0F, -8.5F, -18F, -4.5F, 17, 18, 9);

		/* Neck */
		Neck = box(84, 44, 0F, -18F, -0.5F, -2F, -3F, -2F, 4, 3, 4);
		// Neck's pivot at y −18 matches the top face of BodyMain's 18-high box, which starts at y
		// −18.
		BodyMain.addChild(Neck);

		/* Head */
		Head = box(0, 0, 0F, -2.5F, 0F, -6F, -12F, -5.5F, 12, 12, 11);
		Neck.addChild(Head);

		/* Hair */
		HairCap = box(0, 24, 0F, 0F, 0F, -6.5F, -12.8F, -6F, 13, 4, 13);
		HairBack = box(0, 44, 0F, 0F, 0F, -6.5F, -9F, 5.2F, 13, 8, 1);
		HairSideL = box(32, 44, 0F, 0F, 0F, 5.6F, -9F, -4.5F, 1, 5, 10);
		HairSideR = box(32, 44, 0F, 0F, 0F, -6.6F, -9F, -4.5F, 1, 5, 10);
		// Mirroring flips the right-side box's texture so it can reuse the left side's UVs.
		HairSideR.mirror = true;
		Fringe = box(56, 44, 0F, 0F, 0F, -6.5F, -9.2F, -6.2F, 13, 2, 1);
		Spike1 = box(56, 50, -3F, -12.5F, -1F, -1F, -3F, -1F, 2, 3, 2);
		Spike2 = box(56, 50, 0.5F, -12.8F, -2.5F, -1F, -3F, -1F, 2, 3, 2);
		Spike3 = box(56, 50, 3.5F, -12.5F, 0F, -1F, -3F, -1F, 2, 3, 2);
		Head.addChild(HairCap);
		Head.addChild(HairBack);
		Head.addChild(HairSideL);
		Head.addChild(HairSideR);
		Head.addChild(Fringe);
		Head.addChild(Spike1);
		Head.addChild(Spike2);
		Head.addChild(Spike3);

		/* 手臂 */
		ArmLeft01 = box(56, 64, 11.5F, -16F, 0F, -3F, -2F, -3F, 6, 12, 6);
		// The forearm pivot at y 10 and the hand pivot at y 10 are measured from the previous
		// link's pivot, so each joint sits near the end of the parent box.
		ArmLeft02 = box(56, 84, 0F, 10F, 0F, -3F, 0F, -3F, 6, 10, 6);
		HandLeft = box(56, 100, 0F, 10F, 0F, -2.5F, 0F, -2.5F, 5, 4, 5);
		ArmLeft01.addChild(ArmLeft02);
		ArmLeft02.addChild(HandLeft);
		BodyMain.addChild(ArmLeft01);

		ArmRight01 = box(56, 64, -11.5F, -16F, 0F, -3F, -2F, -3F, 6, 12, 6);
		ArmRight01.mirror = true;
		ArmRight02 = box(56, 84, 0F, 10F, 0F, -3F, 0F, -3F, 6, 10, 6);
		HandRight = box(56, 100, 0F, 10F, 0F, -2.5F, 0F, -2.5F, 5, 4, 5);
		ArmRight01.addChild(ArmRight02);
		ArmRight02.addChild(HandRight);
		BodyMain.addChild(ArmRight01);

		/* Legs */
		Pelvis = box(0, 92, 0F, 0F, 0F, -7.5F, 0F, -4F, 15, 6, 8);
		// The legs hang from Pelvis under BodyMain, so a body tilt also moves them. sitOnGround
		// and the sneak and surrender poses counter-rotate Pelvis to keep the legs placed.
		BodyMain.addChild(Pelvis);
		LegLeft01 = box(0, 108, 4F, 5F, 0F, -3.5F, 0F, -3.5F, 7, 13, 7);
		LegLeft02 = box(30, 108, 0F, 13F, 0F, -3F, 0F, -3F, 6, 9, 6);
		BootLeft = box(56, 112, 0F, 9F, 0F, -3.5F, 0F, -4.5F, 7, 3, 8);
		LegLeft01.addChild(LegLeft02);
		LegLeft02.addChild(BootLeft);
		Pelvis.addChild(LegLeft01);
		LegRight01 = box(0, 108, -4F, 5F, 0F, -3.5F, 0F, -3.5F, 7, 13, 7);
		LegRight01.mirror = true;
		LegRight02 = box(30, 108, 0F, 13F, 0F, -3F, 0F, -3F, 6, 9, 6);
		BootRight = box(56, 112, 0F, 9F, 0F, -3.5F, 0F, -4.5F, 7, 3, 8);
		LegRight01.addChild(LegRight02);
		LegRight02.addChild(BootRight);
		Pelvis.addChild(LegRight01);

		/* 帽 */
		CapTop = box(128, 0, 0F, -12F, 0F, -7F, -3F, -6.5F, 14, 3, 13);
		CapBrim = box(184, 0, 0F, 0F, 0F, -7F, -0.5F, -10F, 14, 1, 4);
		CapTop.addChild(CapBrim);
		Head.addChild(CapTop);

		/* 外衣 / 肩甲 / 刺 */
		Coat = box(128, 18, 0F, -17F, 4.6F, -7.5F, 0F, 0F, 15, 14, 1);
		BodyMain.addChild(Coat);
		PadL = box(164, 18, 0F, 0F, 0F, -3F, -3F, -3.5F, 7, 4, 7);
		ArmLeft01.addChild(PadL);
		PadR = box(164, 18, 0F, 0F, 0F, -4F, -3F, -3.5F, 7, 4, 7);
		PadR.mirror = true;
		ArmRight01.addChild(PadR);
		PadSpikeL = box(194, 18, 1F, -3F, 0F, -0.5F, -4F, -0.5F, 1, 4, 1);
		PadL.addChild(PadSpikeL);
		PadSpikeR = box(194, 18, -1F, -3F, 0F, -0.5F, -4F, -0.5F, 1, 4, 1);
		PadR.addChild(PadSpikeR);

		/* 劍鞘（佩於背）/ 劍身（持於右手） */
		Sheath = box(200, 18, -3F, -16F, 5F, -1F, 0F, -1F, 2, 17, 2);
		Hilt = box(210, 18, 0F, -1F, 0F, -1F, -7F, -1F, 2, 7, 2);
		Tsuba = box(220, 18, 0F, 0F, 0F, -2F, -1F, -2F, 4, 1, 4);
		Sheath.addChild(Hilt);
		Sheath.addChild(Tsuba);
		BodyMain.addChild(Sheath);
		// Blade is attached to the hand rather than the sheath so it follows the arm's swing
		// angles.
		Blade = box(238, 18, 0F, 3F, 0F, -0.5F, 0F, -1F, 1, 18, 2);
		HandRight.addChild(Blade);

		/* 頭角 */
		HornL = box(128, 36, 4F, -11.5F, -1F, -1F, -4F, -1F, 2, 4, 2);
		HornLTip = box(138, 36, 0F, -4F, 0F, -0.5F, -4F, -0.5F, 1, 4, 1);
		HornL.addChild(HornLTip);
		HornR = box(128, 36, -4F, -11.5F, -1F, -1F, -4F, -1F, 2, 4, 2);
		HornRTip = box(138, 36, 0F, -4F, 0F, -0.5F, -4F, -0.5F, 1, 4, 1);
		HornR.addChild(HornRTip);
		HornC = box(144, 36, 0F, -11.5F, -3.5F, -1F, -5F, -1F, 2, 5, 2);
		HornCTip = box(154, 36, 0F, -5F, 0F, -0.5F, -4F, -0.5F, 1, 4, 1);
		HornC.addChild(HornCTip);
		Head.addChild(HornL);
		Head.addChild(HornR);
		Head.addChild(HornC);

		/* 巨爪 */
		Gauntlet = box(128, 46, 0F, 0F, 0F, -3.5F, -0.5F, -3.5F, 7, 10, 7);
		ArmRight02.addChild(Gauntlet);
		Claw1 = box(158, 46, -1.6F, 3.5F, -2F, -0.5F, 0F, -0.5F, 1, 4, 1);
		Claw2 = box(158, 46, 0F, 3.5F, -2.2F, -0.5F, 0F, -0.5F, 1, 4, 1);
		Claw3 = box(158, 46, 1.6F, 3.5F, -2F, -0.5F, 0F, -0.5F, 1, 4, 1);
		HandRight.addChild(Claw1);
		HandRight.addChild(Claw2);
		HandRight.addChild(Claw3);

		/* 護目鏡 / 頭巾 / 圍巾 / 王冠 / 連帽 */
		Goggles = box(128, 66, 0F, 0F, 0F, -7F, -11F, -6.6F, 14, 2, 13);
		LensL = box(184, 66, 2F, -11F, -7.6F, 0F, 0F, 0F, 3, 2, 1);
		LensR = box(184, 66, -5F, -11F, -7.6F, 0F, 0F, 0F, 3, 2, 1);
		Goggles.addChild(LensL);
		Goggles.addChild(LensR);
		Head.addChild(Goggles);
		Headband = box(128, 84, 0F, 0F, 0F, -6.5F, -10.5F, -6.3F, 13, 2, 12);
		Head.addChild(Headband);
		Scarf = box(184, 84, 2.5F, -17F, 4.6F, -1.5F, 0F, 0F, 3, 10, 1);
		BodyMain.addChild(Scarf);
		Crown = box(128, 100, 0F, 0F, 0F, -6F, -14.5F, -5.5F, 12, 3, 11);
		CrownSpike1 = box(176, 100, -4F, -14.5F, -5F, -0.5F, -3F, -0.5F, 1, 3, 1);
		CrownSpike2 = box(176, 100, 0F, -14.5F, -5F, -0.5F, -3F, -0.5F, 1, 3, 1);
		CrownSpike3 = box(176, 100, 4F, -14.5F, -5F, -0.5F, -3F, -0.5F, 1, 3, 1);
		Crown.addChild(CrownSpike1);
		Crown.addChild(CrownSpike2);
		Crown.addChild(CrownSpike3);
		Head.addChild(Crown);
		Hood = box(128, 116, 0F, 0F, 0F, -7F, -13.5F, -6.2F, 14, 14, 13);
		Head.addChild(Hood);

		/* 表情（發光層） */
		setDefaultFaceModel();
		GlowBodyMain = new ModelRenderer(this, 0, 0);
		// The glow pivots copy BodyMain (0, −6.5, 0), Neck (0, −18, −0.5) and Head (0, −2.5, 0),
		// so the copied angles turn the face about the same points as the real head.
		GlowBodyMain.setRotationPoint(0F, -6.5F, 0F);
		GlowNeck = new ModelRenderer(this, 0, 0);
		GlowNeck.setRotationPoint(0F, -18F, -0.5F);
		GlowHead = new ModelRenderer(this, 0, 0);
		GlowHead.setRotationPoint(0F, -2.5F, 0F);
		GlowBodyMain.addChild(GlowNeck);
		GlowNeck.addChild(GlowHead);

		float s = 0.857142865F; // 表情縮放
		for (ModelRenderer f : new ModelRenderer[] { Face0, Face1, Face2, Face3, Face4 }) {
			f.setRotationPoint(0F, -11.4F, -5.62F);
			f.scaleX = s;
			f.scaleY = s;
			// scaleZ 0.05 flattens each face part into a thin sheet. The Head box's front is at z
			// −5.5, so faces at −5.62 and mouths at −5.65 sit just in front of it and in front of
			// each other.
			f.scaleZ = 0.05F;
			GlowHead.addChild(f);
		}
		for (ModelRenderer m : new ModelRenderer[] { Mouth0, Mouth1, Mouth2 }) {
			m.setRotationPoint(0F, -4.4F, -5.65F);
			m.scaleX = s;
			m.scaleY = s;
			m.scaleZ = 0.05F;
			GlowHead.addChild(m);
		}
		// The two flush parts sit symmetrically at x ±4.5 on the cheeks, but the setFlush override
		// below always turns flushing off.
		Flush0.setRotationPoint(-4.5F, -4.6F, -5.6F);
		Flush1.setRotationPoint(4.5F, -4.6F, -5.6F);
		GlowHead.addChild(Flush0);
		GlowHead.addChild(Flush1);

		/* 持物手臂鏈 */
		armMain = new ModelRenderer[] { BodyMain, ArmRight01, ArmRight02 };
		armOff = new ModelRenderer[] { BodyMain, ArmLeft01, ArmLeft02 };
	}

	/** 建立方塊：(u,v) 材質起點、(px,py,pz) 旋轉點、(x,y,z,w,h,d) 方塊起點與尺寸 */
	protected ModelRenderer box(int u, int v, float px, float py, float pz,
			float x, float y, float z, int w, int h, int d) {
		// Pivot and box origin are independent: the box coordinates are relative to the pivot,
		// which the pose code rotates around.
		ModelRenderer m = new ModelRenderer(this, u, v);
		m.setRotationPoint(px, py, pz);
		m.addBox(x, y, z, w, h, d, 0F);
		return m;
	}

	protected static long lookOf(Entity entity) {
		// Any entity that is not an ISoldier gets look 0L.
		return entity instanceof ISoldier ? ((ISoldier) entity).getLook() : 0L;
	}

	@Override
	public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float f5) {
		// The yaw is wrapped by a single 360° step, e.g. 200 becomes −160. Values beyond ±540 are
		// not fully brought into range.
		if (netHeadYaw <= -180F) netHeadYaw += 360F;
		else if (netHeadYaw >= 180F) netHeadYaw -= 360F;

		long look = lookOf(entity);
		float ph = HEIGHT[SoldierLook.get(look, SoldierLook.HEIGHT)];
		float pb = BUILD[Math.min(2, SoldierLook.get(look, SoldierLook.BUILD))];

		GlStateManager.pushMatrix();
		GlStateManager.enableBlend();
		GlStateManager.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		// 高矮體型：以 translate/scale 套用
		GlStateManager.translate(0F, 1.5F * (1F - ph), 0F);
		GlStateManager.scale(ph * pb, ph, ph * pb);
		GlStateManager.scale(this.scale, this.scale, this.scale);
		GlStateManager.translate(0F, this.offsetY, 0F);

		// applyLook must precede setRotationAngles, because posing reads gear and sword and may
		// re-show Blade after applyLook hides it.
		applyLook(look);
		setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, f5, entity);
		// BodyMain is drawn twice, under renderPass 1 and 2, around the glow pass, and the pass is
		// set back to 0 after each use.
		ModelRenderer.renderPass = 1;
		BodyMain.render(f5);

		ModelRenderer.renderPass = 0;
		GlStateManager.disableLighting();
		GlStateManager.enableCull();
		// 33985 is GL_TEXTURE1, the lightmap unit. Setting it to 240/240 with lighting off draws
		// the glow face fully bright regardless of world light.
		OpenGlHelper.setLightmapTextureCoords(33985, 240F, 240F);
		GlowBodyMain.render(f5);
		ModelRenderer.renderPass = 2;
		BodyMain.render(f5);
		// The pose methods issue GlStateManager.translate calls inside this pushed matrix; popping
		// here keeps those shifts and the scales from leaking into later rendering.
		ModelRenderer.renderPass = 0;
		GlStateManager.disableCull();
		GlStateManager.enableLighting();
		GlStateManager.disableBlend();
		GlStateManager.popMatrix();
	}

	/** 依 LOOK 設定各部件顯示 */
	protected void applyLook(long look) {
		// 髮型（0:無 1:側 2:瀏海 3:後 4:刺 5:瀏海+刺 6:側+後 其餘:瀏海+側+後）
		int hair = SoldierLook.get(look, SoldierLook.HAIR_STYLE);
		boolean hb = false, hs = false, hf = false, ht = false;
		switch (hair) {
		case 0: break;
		case 1: hs = true; break;
		case 2: hf = true; break;
		case 3: hb = true; break;
		case 4: ht = true; break;
		case 5: hf = true; ht = true; break;
		case 6: hs = true; hb = true; break;
		default: hf = true; hs = true; hb = true; break;
		}
		HairBack.isHidden = !hb;
		HairSideL.isHidden = !hs;
		HairSideR.isHidden = !hs;
		Fringe.isHidden = !hf;
		Spike1.isHidden = !ht;
		Spike2.isHidden = !ht;
		Spike3.isHidden = !ht;

		// 記號僅於 base 為 0 時有效
		boolean al = SoldierLook.get(look, SoldierLook.FACTION) == SoldierLook.ABYSSAL;
		int mk = al ? SoldierLook.get(look, SoldierLook.MARK) : 0;
		// Marks 1 and 6 both give twin horns, mark 2 gives a single horn, and mark 7 gives the
		// claw. Any other value shows none of them.
		HornL.isHidden = mk != 1 && mk != 6;
		HornR.isHidden = mk != 1 && mk != 6;
		HornC.isHidden = mk != 2;
		// 巨爪（記號 7）
		boolean claw = mk == 7;
		Gauntlet.isHidden = !claw;
		Claw1.isHidden = !claw;
		Claw2.isHidden = !claw;
		Claw3.isHidden = !claw;

		// 特殊裝扮為 0 時才使用套組
		int sp = SoldierLook.get(look, SoldierLook.ORIGINAL);
		// gear is taken from GEAR only when there is no special outfit; the shoulder pads, cap,
		// coat and sword then also depend on sp directly.
		gear = sp == 0 ? SoldierLook.get(look, SoldierLook.GEAR) : 0;
		boolean navy = gear == SoldierLook.GEAR_HEAVY || gear == SoldierLook.GEAR_OFFICER || sp == 1 || sp == 6;
		sword = gear == SoldierLook.GEAR_SWORD || gear == SoldierLook.GEAR_OFFICER || sp == 3;

		PadL.isHidden = !navy;
		PadR.isHidden = !navy;
		// The pad spikes follow the faction, not the pads, so they are set visible even when their
		// parent pads are hidden.
		PadSpikeL.isHidden = !al;
		PadSpikeR.isHidden = !al;
		Sheath.isHidden = !sword;
		// The blade is hidden every frame and only reappears in the swing block or in the SWORD
		// and OFFICER attack stances.
		Blade.isHidden = true; // 攻擊時顯示
		// The cap shows for the MARINE or OFFICER gear, or for special outfits 1 and 6.
		CapTop.isHidden = gear != SoldierLook.GEAR_MARINE && gear != SoldierLook.GEAR_OFFICER && sp != 1 && sp != 6;
		Coat.isHidden = gear != SoldierLook.GEAR_OFFICER && sp != 1 && sp != 4 && sp != 5 && sp != 6;
		Goggles.isHidden = sp != 2 && sp != 4;
		Headband.isHidden = sp != 3;
		Scarf.isHidden = sp != 2;
		Crown.isHidden = sp != 5;
		Hood.isHidden = sp != 7;

		// This is checked after the rules above, so the architect role shows the cap whatever the
		// gear or outfit.
		if (SoldierLook.get(look, SoldierLook.ROLE) == SoldierLook.ROLE_ARCHITECT) CapTop.isHidden = false;
		// 戴帽、王冠或連帽時隱藏髮刺
		if (!CapTop.isHidden || !Crown.isHidden || !Hood.isHidden) {
			Spike1.isHidden = true;
			Spike2.isHidden = true;
			Spike3.isHidden = true;
		}
	}

	@Override
	public void showEquip(IShipEmotion ent) {}

	@Override
	public void syncRotationGlowPart() {
		// The glow root also copies BodyMain's offsetY, but no offsets are copied for the neck and
		// head.
		GlowBodyMain.rotateAngleX = BodyMain.rotateAngleX;
		GlowBodyMain.rotateAngleY = BodyMain.rotateAngleY;
		GlowBodyMain.rotateAngleZ = BodyMain.rotateAngleZ;
		GlowBodyMain.offsetY = BodyMain.offsetY;
		GlowNeck.rotateAngleX = Neck.rotateAngleX;
		GlowNeck.rotateAngleY = Neck.rotateAngleY;
		GlowNeck.rotateAngleZ = Neck.rotateAngleZ;
		GlowHead.rotateAngleX = Head.rotateAngleX;
		GlowHead.rotateAngleY = Head.rotateAngleY;
		GlowHead.rotateAngleZ = Head.rotateAngleZ;
	}

	/** 重置姿態至基底 */
	protected void resetPose() {
		// Only the 16 body links have their angles and offsets zeroed. The accessories listed
		// below are given fixed angles. applyNormalPose calls this again on surrender to discard
		// the walk, run and sneak angles.
		for (ModelRenderer m : new ModelRenderer[] {
				BodyMain, Neck, Head, Pelvis, ArmLeft01, ArmLeft02, HandLeft,
				ArmRight01, ArmRight02, HandRight, LegLeft01, LegLeft02, BootLeft,
				LegRight01, LegRight02, BootRight }) {
			m.rotateAngleX = 0F;
			m.rotateAngleY = 0F;
			m.rotateAngleZ = 0F;
			m.offsetX = 0F;
			m.offsetY = 0F;
			m.offsetZ = 0F;
		}
		// 配件起始角
		Sheath.rotateAngleZ = 0.62F;
		Coat.rotateAngleX = 0.08F;
		Scarf.rotateAngleX = 0.3F;
		Scarf.rotateAngleZ = -0.12F;
		HornL.rotateAngleZ = 0.4F;
		HornL.rotateAngleX = -0.3F;
		HornLTip.rotateAngleX = -0.4F;
		HornR.rotateAngleZ = -0.4F;
		HornR.rotateAngleX = -0.3F;
		HornRTip.rotateAngleX = -0.4F;
		HornC.rotateAngleX = -0.25F;
		HornCTip.rotateAngleX = -0.35F;
		PadSpikeL.rotateAngleZ = -0.3F;
		PadSpikeR.rotateAngleZ = 0.3F;
		Spike1.rotateAngleZ = 0.35F;
		Spike1.rotateAngleX = -0.2F;
		Spike2.rotateAngleX = -0.35F;
		Spike3.rotateAngleZ = -0.35F;
		Spike3.rotateAngleX = -0.2F;
		Claw1.rotateAngleX = -0.3F;
		Claw2.rotateAngleX = -0.3F;
		Claw3.rotateAngleX = -0.3F;
		Blade.rotateAngleX = -1.9F;
	}

	@Override
	public void applyDeadPose(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, IShipEmotion ent) {
		// The slumped sit is applied first, then the arm values are overwritten so the arms hang
		// open.
		resetPose();
		setFaceHungry(ent);
		sitOnGround(ageInTicks, true);
		Neck.rotateAngleX = 0.6F;
		Head.rotateAngleX = 0.3F;
		ArmLeft01.rotateAngleX = -0.25F;
		ArmLeft01.rotateAngleZ = -0.25F;
		ArmRight01.rotateAngleX = -0.25F;
		ArmRight01.rotateAngleZ = 0.25F;
	}

	/** 坐地姿勢（坐下與死亡姿態共用；slump 為上身前傾） */
	protected void sitOnGround(float tick, boolean slump) {
		// This runs inside render's scaled matrix, so 0.38 is multiplied by 0.4·ph; with ph = 1 it
		// lowers the model by about 0.152.
		GlStateManager.translate(0F, 0.38F, 0F);
		BodyMain.rotateAngleX = slump ? 0.35F : -0.05F;
		Pelvis.rotateAngleX = slump ? -0.35F : 0.05F;
		LegLeft01.rotateAngleX = -1.75F;
		LegLeft01.rotateAngleZ = -0.2F;
		LegLeft02.rotateAngleX = 0.9F;
		LegRight01.rotateAngleX = -1.75F;
		LegRight01.rotateAngleZ = 0.2F;
		LegRight02.rotateAngleX = 0.9F;
		ArmLeft01.rotateAngleX = -0.9F;
		ArmLeft01.rotateAngleZ = -0.1F;
		ArmLeft02.rotateAngleX = -0.5F;
		ArmRight01.rotateAngleX = -0.9F;
		ArmRight01.rotateAngleZ = 0.1F;
		ArmRight02.rotateAngleX = -0.5F;
		// This adds a slow sway of at most ±0.015 rad on top of whichever tilt the slump flag
		// chose.
		BodyMain.rotateAngleX += Mth.cos(tick * 0.06F) * 0.015F;
	}

	@Override
	public void applyNormalPose(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, IShipEmotion ent) {
		resetPose();
		// When ent is not an Entity, entity is null, so the surrender check below is false.
		Entity entity = ent instanceof Entity ? (Entity) ent : null;
		float breath = Mth.cos(ageInTicks * 0.07F);
		float swing = Mth.cos(limbSwing * 0.6662F);
		// swingB is swing shifted by π, so opposite limbs alternate: left leg with right arm,
		// right leg with left arm.
		float swingB = Mth.cos(limbSwing * 0.6662F + 3.1415927F);
		// mv caps the walking amplitude at 1. At rest (0) the walk terms vanish, leaving only the
		// idle breathing angles.
		float mv = Math.min(1F, limbSwingAmount);
		boolean run = ent.getIsSprinting() || limbSwingAmount > 0.9F;

		// 在水中時上下浮動
		if (ent.getShipDepth(0) > 0D || ent.getShipDepth(1) > 0D) {
			GlStateManager.translate(0F, breath * 0.04F + 0.02F, 0F);
		}

		// 頭/頸
		Head.rotateAngleY = netHeadYaw * 0.0174F * 0.8F;
		Head.rotateAngleX = headPitch * 0.0174F * 0.8F;
		Neck.rotateAngleY = netHeadYaw * 0.0174F * 0.2F;

		// 待機呼吸
		BodyMain.rotateAngleX = -0.03F + breath * 0.012F;
		ArmLeft01.rotateAngleZ = -0.08F - breath * 0.015F;
		ArmRight01.rotateAngleZ = 0.08F + breath * 0.015F;
		ArmLeft02.rotateAngleX = -0.12F;
		ArmRight02.rotateAngleX = -0.12F;
		LegLeft01.rotateAngleZ = -0.05F;
		LegRight01.rotateAngleZ = 0.05F;

		// 步行
		LegLeft01.rotateAngleX = swing * 0.9F * mv;
		LegRight01.rotateAngleX = swingB * 0.9F * mv;
		// The max(0, …) lets each knee bend only during its half of the cycle and never
		// hyperextend.
		LegLeft02.rotateAngleX = Math.max(0F, -Mth.sin(limbSwing * 0.6662F)) * 1.1F * mv;
		LegRight02.rotateAngleX = Math.max(0F, Mth.sin(limbSwing * 0.6662F)) * 1.1F * mv;
		ArmLeft01.rotateAngleX = swingB * 0.7F * mv;
		ArmRight01.rotateAngleX = swing * 0.7F * mv;
		// This subtracts from the −0.12 idle value, so at full walk each forearm sits at −0.37.
		ArmLeft02.rotateAngleX -= 0.25F * mv;
		ArmRight02.rotateAngleX -= 0.25F * mv;
		// 步行時身體輕微旋轉
		BodyMain.rotateAngleY = swing * 0.06F * mv;

		// The run values replace the walking angles outright and are not scaled by mv.
		if (run) {
			setFace(3);
			BodyMain.rotateAngleX = 0.3F;
			Head.rotateAngleX -= 0.3F;
			LegLeft01.rotateAngleX = swing * 1.25F - 0.3F;
			LegRight01.rotateAngleX = swingB * 1.25F - 0.3F;
			LegLeft02.rotateAngleX = Math.max(0F, -Mth.sin(limbSwing * 0.6662F)) * 1.6F + 0.2F;
			LegRight02.rotateAngleX = Math.max(0F, Mth.sin(limbSwing * 0.6662F)) * 1.6F + 0.2F;
			ArmLeft01.rotateAngleX = swingB * 1.1F;
			ArmRight01.rotateAngleX = swing * 1.1F;
			ArmLeft02.rotateAngleX = -1.5F;
			ArmRight02.rotateAngleX = -1.5F;
		}

		// 潛行
		if (ent.getIsSneaking()) {
			GlStateManager.translate(0F, 0.12F, 0F);
			BodyMain.rotateAngleX = 0.5F;
			Head.rotateAngleX -= 0.5F;
			Pelvis.rotateAngleX = -0.5F;
			LegLeft01.rotateAngleX += -0.4F;
			LegRight01.rotateAngleX += -0.4F;
			LegLeft02.rotateAngleX += 0.7F;
			LegRight02.rotateAngleX += 0.7F;
			ArmLeft01.rotateAngleX -= 0.6F;
			ArmRight01.rotateAngleX -= 0.6F;
			ArmLeft02.rotateAngleX = -0.8F;
			ArmRight02.rotateAngleX = -0.8F;
		}

		// 投降跪地（優先於坐下/搭乘）
		boolean surr = entity instanceof ISoldier && ((ISoldier) entity).isSurrendered();
		// resetPose discards the angles set above, but GL translates already applied (water bob,
		// sneak) stay in effect and add to this kneel offset.
		if (surr) {
			resetPose();
			GlStateManager.translate(0F, 0.24F, 0F);
			setFaceHungry(ent);
			BodyMain.rotateAngleX = 0.35F;
			Neck.rotateAngleX = 0.45F;
			Head.rotateAngleX = 0.25F;
			Pelvis.rotateAngleX = -0.35F;
			LegLeft01.rotateAngleX = -1.45F;
			LegLeft02.rotateAngleX = 1.45F;
			LegRight01.rotateAngleX = 0.25F;
			LegRight02.rotateAngleX = 1.5F;
			ArmRight01.rotateAngleX = -0.35F;
			ArmRight01.rotateAngleZ = 0.1F;
			ArmLeft01.rotateAngleX = -0.7F;
			ArmLeft01.rotateAngleZ = -0.15F;
			ArmLeft02.rotateAngleX = -0.6F;
		} else {
			// 搭乘/坐下
			if (ent.getRidingState() > 0 || ent.getIsRiding()) {
				GlStateManager.translate(0F, 0.3F, 0F);
				Head.rotateAngleY *= 0.5F;
				LegLeft01.rotateAngleX = -1.4F;
				LegLeft01.rotateAngleZ = -0.15F;
				LegRight01.rotateAngleX = -1.4F;
				LegRight01.rotateAngleZ = 0.15F;
				LegLeft02.rotateAngleX = 0.3F;
				LegRight02.rotateAngleX = 0.3F;
				ArmLeft01.rotateAngleX = -0.4F;
				ArmRight01.rotateAngleX = -0.4F;
				ArmLeft02.rotateAngleX = -0.5F;
				ArmRight02.rotateAngleX = -0.5F;
			} else if (ent.getIsSitting()) {
				sitOnGround(ageInTicks, false);
				// The bored face is applied only while sitting and when emotion slot 1 equals 4.
				if (ent.getStateEmotion(1) == 4) setFaceBored(ent);
			}
		}

		// 攻擊姿態
		if (ent.getAttackTick() > 30 && !surr) {
			setFaceAttack(ent);
			attackStance(ageInTicks);
		}

		// 揮砍（佩劍時顯示劍身、隱藏劍柄）
		float swingG = ent.getSwingTime(ageInTicks - (int) ageInTicks);
		if (swingG != 0F && !surr) {
			// Example: swingG 0.25 gives swing1 ≈ 0.195 and swing2 = 1, so the arm is at −0.2 and
			// the body yaw shifts by −0.5. As swingG nears 1, swing2 returns to 0 and the arm goes
			// back to −2.4.
			float swing1 = Mth.sin(swingG * swingG * 3.1415927F);
			float swing2 = Mth.sin(LegacyMath.sqrt(swingG) * 3.1415927F);
			BodyMain.rotateAngleY += -swing2 * 0.5F;
			ArmRight01.rotateAngleX = -2.4F + swing2 * 2.2F;
			ArmRight01.rotateAngleY = -swing1 * 0.5F;
			ArmRight01.rotateAngleZ = swing2 * 0.4F;
			ArmRight02.rotateAngleX = -0.3F;
			if (sword) Blade.isHidden = false;
			if (sword) Hilt.isHidden = true;
		} else {
			// Outside a swing, the hilt is visible exactly when the blade is hidden, so a drawn
			// sword from a stance never shows two hilts.
			Hilt.isHidden = !Blade.isHidden;
		}
	}

	/** 攻擊架式（依套組） */
	protected void attackStance(float tick) {
		// amp is a slow ±0.03 bob added to the raised arms.
		float amp = Mth.cos(tick * 0.2F) * 0.03F;
		// gear comes from applyLook earlier in the same render. Gear 0, and any value not listed,
		// uses the default one-arm raise.
		switch (gear) {
		case SoldierLook.GEAR_MARINE:
			ArmRight01.rotateAngleX = -1.45F + amp;
			ArmRight01.rotateAngleY = -0.15F;
			ArmRight02.rotateAngleX = -0.1F;
			ArmLeft01.rotateAngleX = -1.3F + amp;
			ArmLeft01.rotateAngleY = 0.55F;
			ArmLeft02.rotateAngleX = -0.6F;
			Head.rotateAngleX += 0.15F;
			LegLeft01.rotateAngleX = -0.3F;
			LegRight01.rotateAngleX = 0.25F;
			break;
		case SoldierLook.GEAR_SWORD:
			GlStateManager.translate(0F, 0.05F, 0F);
			BodyMain.rotateAngleX = 0.12F;
			ArmRight01.rotateAngleX = -0.9F + amp;
			ArmRight01.rotateAngleY = -0.35F;
			ArmRight02.rotateAngleX = -0.5F;
			ArmLeft01.rotateAngleX = -0.95F + amp;
			ArmLeft01.rotateAngleY = 0.7F;
			ArmLeft02.rotateAngleX = -0.7F;
			LegLeft01.rotateAngleX = -0.45F;
			LegLeft02.rotateAngleX = 0.55F;
			LegRight01.rotateAngleX = 0.35F;
			LegRight02.rotateAngleX = 0.3F;
			// The SWORD and OFFICER stances show the blade directly; applyLook also sets sword
			// true for both gears.
			Blade.isHidden = false;
			Hilt.isHidden = true;
			break;
		case SoldierLook.GEAR_HEAVY:
			BodyMain.rotateAngleX = 0.15F;
			ArmLeft01.rotateAngleX = -0.9F + amp;
			ArmLeft01.rotateAngleZ = 0.25F;
			ArmLeft02.rotateAngleX = -1.7F;
			ArmRight01.rotateAngleX = -0.7F - amp;
			ArmRight01.rotateAngleZ = -0.25F;
			ArmRight02.rotateAngleX = -1.9F;
			LegLeft01.rotateAngleX = -0.35F;
			LegLeft02.rotateAngleX = 0.4F;
			LegRight01.rotateAngleX = 0.3F;
			break;
		case SoldierLook.GEAR_OFFICER:
			ArmLeft01.rotateAngleX = -1.5F;
			ArmLeft01.rotateAngleY = 0.2F;
			ArmLeft02.rotateAngleX = 0F;
			ArmRight01.rotateAngleX = -0.6F;
			ArmRight01.rotateAngleZ = 0.35F;
			ArmRight02.rotateAngleX = -0.4F;
			Blade.isHidden = false;
			Hilt.isHidden = true;
			break;
		default:
			ArmRight01.rotateAngleX = -1.5F + amp;
			ArmRight02.rotateAngleX = 0F;
			ArmLeft01.rotateAngleX = -0.2F;
			break;
		}
	}

	@Override
	public void setFlush(boolean b) {
		// Whatever value is passed, the base class always receives false.
		super.setFlush(false); // 永不顯示臉紅
	}

	@Override
	public float[] getHeldItemOffset(IShipEmotion ent, HumanoidArm side, int handSlot) { return new float[] { 0F, 0.02F, -0.05F }; }

	@Override
	public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scaleFactor, Entity entity) {
		// The head roll is zeroed after the base class poses the model, and the glow sync comes
		// last so the face copies the final angles.
		super.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor, entity);
		Head.rotateAngleZ = 0F;
		syncRotationGlowPart();
	}
}

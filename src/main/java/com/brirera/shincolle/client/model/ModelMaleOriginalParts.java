/*
 * Builds the box geometry for a large set of optional costume and equipment pieces on top of the
 * body parts that the ModelSoldierMale base supplies, and keeps each piece in a public field. The
 * protected constructor does all the work once per instance: after super(512) it creates each
 * piece with a texture offset, pivot, box and rest angle, then attaches it with addChild either to
 * a base part (Head, Neck, BodyMain, Pelvis, an arm, hand, leg or boot) or to a piece made
 * earlier, so pieces nest into chains. Many pieces also get a twin from glowTwin, a copy of the
 * same box grown by 0.06, flagged glow and hung under the piece it copies. The last block gives
 * the base body parts their own twins in the same way. Nothing here chooses which pieces are
 * shown; the public fields give other code access to every piece after construction.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.ModelRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Model part fields for the original male soldier model, such as hair, coat, arms, hands, shoulders, turrets, and pack.
@Environment(EnvType.CLIENT)
public abstract class ModelMaleOriginalParts extends ModelSoldierMale {
    /**
     * Every field below is public and non-final and gets its value only inside the protected
     * constructor, so a field stays null until that constructor has run past its assignment. The
     * Head pieces in this first group all pivot at Head's origin (0,0,0), so their box numbers
     * read directly in Head space.
     */
    public ModelRenderer OHairTop;  //hair box
    public ModelRenderer OHairBack;
	public ModelRenderer OHairSideL;
	public ModelRenderer OHairSideR;
	public ModelRenderer OFringe;
	
	/**
	 * OSpike1 to OSpike7 share one texture offset (499,260) and one 3×5×3 box that rises 5 units
	 * above its pivot; only the pivot and the rest angles set in the constructor tell them apart.
	 */
	public ModelRenderer OSpike1;
	public ModelRenderer OSpike2;
	public ModelRenderer OSpike3;
	public ModelRenderer OSpike4;
	public ModelRenderer OSpike5;
	public ModelRenderer OSpike6;
	public ModelRenderer OSpike7;
	
	/**
	 * The cap pieces form a small tree: OCapCrown, OCapVisor and OCapChain hang from OCapBand, and
	 * OCapBadge hangs from OCapCrown, so any angle or position given to OCapBand carries to all
	 * four. Each of the two Glow fields holds the twin that glowTwin hangs under its base piece.
	 */
	public ModelRenderer OCapBand;
	public ModelRenderer OCapBandGlow;
	public ModelRenderer OCapCrown;
	public ModelRenderer OCapVisor;
	public ModelRenderer OCapVisorGlow;
	public ModelRenderer OCapBadge;
	public ModelRenderer OCapChain;
	
	/**
	 * KHornCBar hangs from KHornC rather than from Head, so it inherits that horn's −0.12 pitch;
	 * KCrown, KHornC, KHornL and KHornR are direct children of Head.
	 */
	public ModelRenderer KCrown;
	public ModelRenderer KCrownGlow;
	public ModelRenderer KHornC;
	public ModelRenderer KHornCGlow;
	public ModelRenderer KHornCBar;
	public ModelRenderer KHornCBarGlow;
	public ModelRenderer KHornL;
	public ModelRenderer KHornLGlow;
	public ModelRenderer KHornR;
	public ModelRenderer KHornRGlow;
	
	/**
	 * OHighCollar and KCollar (below) are the only pieces here attached to Neck; everything else
	 * in the upper group hangs from Head.
	 */
	public ModelRenderer OHighCollar;
	
	/**
	 * AMaskCollar, HMask and HEarCross are all direct children of Head; only HMask and HEarCross
	 * receive glow twins.
	 */
	public ModelRenderer AMaskCollar;
	public ModelRenderer HMask;
	public ModelRenderer HMaskGlow;
	public ModelRenderer HEarCross;
	public ModelRenderer HEarCrossGlow;
	
	/**
	 * KCollar is attached to Neck together with its twin KCollarGlow.
	 */
	public ModelRenderer KCollar;
	public ModelRenderer KCollarGlow;
	
	/**
	 * Each coat panel has a Tail child pivoted at y 18, the bottom edge of the panel's 18-tall
	 * box, so a panel and its tail make one 36-unit strip with a joint at the middle. The panels
	 * themselves hang from BodyMain.
	 */
	public ModelRenderer OCoatBack;
	public ModelRenderer OCoatBackTail;
	public ModelRenderer OCoatSideL;
	public ModelRenderer OCoatSideLTail;
	public ModelRenderer OCoatSideR;
	public ModelRenderer OCoatSideRTail;
	public ModelRenderer OCoatFrontL;
	public ModelRenderer OCoatFrontLTail;
	public ModelRenderer OCoatFrontR;
	public ModelRenderer OCoatFrontRTail;
	public ModelRenderer OCoatCollar;
	
	/**
	 * Both loin panels hang from Pelvis, not BodyMain, so they follow the pelvis rather than the
	 * torso.
	 */
	public ModelRenderer KLoinFront;
	public ModelRenderer KLoinBack;
	
	/**
	 * The two epaulets attach to the upper arm parts ArmLeft01 and ArmRight01 and share texture
	 * offset 449,286.
	 */
	public ModelRenderer OEpauletL;
	public ModelRenderer OEpauletR;
	
	/**
	 * OSash is one long thin box on BodyMain; KChestChain, declared further down, uses the same
	 * pivot with a near-opposite roll.
	 */
	public ModelRenderer OSash;
	
	/**
	 * OBuckle hangs from Pelvis, and its twin OBuckleGlow hangs from OBuckle.
	 */
	public ModelRenderer OBuckle;
	public ModelRenderer OBuckleGlow;
	
	/**
	 * The guard pieces sit on the forearm parts ArmLeft02 and ArmRight02; each has a twin that
	 * hangs from it.
	 */
	public ModelRenderer RGuardL;
	public ModelRenderer RGuardLGlow;
	public ModelRenderer RGuardR;
	public ModelRenderer RGuardRGlow;
	
	/**
	 * MGaunt pieces attach to the forearms, while MFist pieces attach to HandLeft and HandRight,
	 * so fist and gauntlet move separately when the hand part turns.
	 */
	public ModelRenderer MGauntL;
	public ModelRenderer MGauntLGlow;
	public ModelRenderer MGauntR;
	public ModelRenderer MGauntRGlow;
	public ModelRenderer MFistL;
	public ModelRenderer MFistLGlow;
	public ModelRenderer MFistR;
	public ModelRenderer MFistRGlow;
	
	/**
	 * The left claw is a hand box with three three-segment claws and a two-segment thumb; each
	 * segment is a child of the one before, so bending a root segment bends everything beyond it.
	 * Only the last segment of each claw gets a glow twin.
	 */
	public ModelRenderer AClawGuardL;
	public ModelRenderer AClawGuardLGlow;
	public ModelRenderer AClawHandL;
	public ModelRenderer AClawHandLGlow;
	public ModelRenderer AClawL0;
	public ModelRenderer AClawMidL0;
	public ModelRenderer AClawTipL0;
	public ModelRenderer AClawTipL0Glow;
	public ModelRenderer AClawL1;
	public ModelRenderer AClawMidL1;
	public ModelRenderer AClawTipL1;
	public ModelRenderer AClawTipL1Glow;
	public ModelRenderer AClawL2;
	public ModelRenderer AClawMidL2;
	public ModelRenderer AClawTipL2;
	public ModelRenderer AClawTipL2Glow;
	public ModelRenderer AClawThumbL;
	public ModelRenderer AClawThumbTL;
	
	/**
	 * The two gauntlet chain rings hang from AClawGuardL, not from the forearm, so they follow
	 * that guard.
	 */
	public ModelRenderer KGauntChainL0;
	public ModelRenderer KGauntChainL1;
	
	/**
	 * The right claw repeats the left claw's structure with mirrored hand and guard boxes and
	 * negated x positions and roll angles.
	 */
	public ModelRenderer AClawGuardR;
	public ModelRenderer AClawGuardRGlow;
	public ModelRenderer AClawHandR;
	public ModelRenderer AClawHandRGlow;
	public ModelRenderer AClawR0;
	public ModelRenderer AClawMidR0;
	public ModelRenderer AClawTipR0;
	public ModelRenderer AClawTipR0Glow;
	public ModelRenderer AClawR1;
	public ModelRenderer AClawMidR1;
	public ModelRenderer AClawTipR1;
	public ModelRenderer AClawTipR1Glow;
	public ModelRenderer AClawR2;
	public ModelRenderer AClawMidR2;
	public ModelRenderer AClawTipR2;
	public ModelRenderer AClawTipR2Glow;
	public ModelRenderer AClawThumbR;
	public ModelRenderer AClawThumbTR;

	/**
	 * KGauntChainR0 and KGauntChainR1 hang from AClawGuardR, matching the left-hand pair.
	 */
	public ModelRenderer KGauntChainR0;
	public ModelRenderer KGauntChainR1;
	
	/**
	 * The H pieces split across three parts: pauldrons and HUpperRing on ArmRight01, the HFore
	 * bands on ArmRight02, and HPalm with its fingers, knuckles and thumb on HandRight.
	 */
	public ModelRenderer HPauldron;
	public ModelRenderer HPauldronGlow;
	public ModelRenderer HPauldron2;
	public ModelRenderer HPauldron2Glow;
	public ModelRenderer HUpperRing;
	public ModelRenderer HUpperRingGlow;
	public ModelRenderer HFore1;
	public ModelRenderer HFore1Glow;
	public ModelRenderer HFore2;
	public ModelRenderer HFore2Glow;
	public ModelRenderer HFore3;
	public ModelRenderer HFore3Glow;
	public ModelRenderer HPalm;
	public ModelRenderer HPalmGlow;
	public ModelRenderer HFinger0;
	public ModelRenderer HFinger0Glow;
	public ModelRenderer HKnuck0;
	public ModelRenderer HFinger1;
	public ModelRenderer HFinger1Glow;
	public ModelRenderer HKnuck1;
	public ModelRenderer HFinger2;
	public ModelRenderer HFinger2Glow;
	public ModelRenderer HKnuck2;
	public ModelRenderer HFinger3;
	public ModelRenderer HFinger3Glow;
	public ModelRenderer HKnuck3;
	public ModelRenderer HThumb;
	public ModelRenderer HThumbGlow;
	/**
	 * HChainArmL hangs from ArmLeft01 while HChainArmL2 hangs from ArmLeft02, so the two rings sit
	 * on different arm parts.
	 */
	public ModelRenderer HChainArmL;
	public ModelRenderer HChainArmL2;
	
	/**
	 * KChainArmR uses the same box and texture as HChainArmL but is attached to the other upper
	 * arm.
	 */
	public ModelRenderer KChainArmR;
	
	/**
	 * The Y pieces build one large right arm: shoulder, spikes, upper bands and bone on
	 * ArmRight01, forearm bands and bones on ArmRight02, and a palm with four three-segment
	 * fingers and a two-segment thumb on HandRight.
	 */
	public ModelRenderer YShoulder;
	public ModelRenderer YShoulderGlow;
	public ModelRenderer YSpike0;
	public ModelRenderer YSpike0t;
	public ModelRenderer YSpike1;
	public ModelRenderer YSpike1t;
	public ModelRenderer YSpike2;
	public ModelRenderer YSpike2t;
	public ModelRenderer YUpper1;
	public ModelRenderer YUpper1Glow;	
	public ModelRenderer YUpper2;
	public ModelRenderer YUpper2Glow;
	public ModelRenderer YBoneU;
	public ModelRenderer YFore1;
	public ModelRenderer YFore1Glow;
	public ModelRenderer YFore2;
	public ModelRenderer YFore2Glow;
	public ModelRenderer YFore3;
	public ModelRenderer YFore3Glow;
	public ModelRenderer YBoneF1;
	public ModelRenderer YBoneF2;
	public ModelRenderer YPalm;
	public ModelRenderer YPalmGlow;
	public ModelRenderer YKnuckle;
	public ModelRenderer YF0a;
	public ModelRenderer YF0aGlow;
	public ModelRenderer YF0b;
	public ModelRenderer YF0bGlow;
	public ModelRenderer YF0c;
	public ModelRenderer YF0cGlow;
	public ModelRenderer YF1a;
	public ModelRenderer YF1aGlow;
	public ModelRenderer YF1b;
	public ModelRenderer YF1bGlow;
	public ModelRenderer YF1c;
	public ModelRenderer YF1cGlow;
	public ModelRenderer YF2a;
	public ModelRenderer YF2aGlow;
	public ModelRenderer YF2b;
	public ModelRenderer YF2bGlow;
	public ModelRenderer YF2c;
	public ModelRenderer YF2cGlow;
	public ModelRenderer YF3a;
	public ModelRenderer YF3aGlow;
	public ModelRenderer YF3b;
	public ModelRenderer YF3bGlow;
	public ModelRenderer YF3c;
	public ModelRenderer YF3cGlow;
	public ModelRenderer YThumbA;
	public ModelRenderer YThumbAGlow;
	public ModelRenderer YThumbB;
	public ModelRenderer YThumbBGlow;
	/**
	 * The twelve YCube fields carry the glow flag themselves instead of having twins, and all of
	 * them hang from ArmRight01.
	 */
	public ModelRenderer YCube0;
	public ModelRenderer YCube1;
	public ModelRenderer YCube2;
	public ModelRenderer YCube3;
	public ModelRenderer YCube4;
	public ModelRenderer YCube5;
	public ModelRenderer YCube6;
	public ModelRenderer YCube7;
	public ModelRenderer YCube8;
	public ModelRenderer YCube9;
	public ModelRenderer YCube10;
	public ModelRenderer YCube11;
	
	/**
	 * The left turret is a box with a base, a roof and three barrels; each barrel has a breech
	 * piece (b) and a muzzle piece (m) as children.
	 */
	public ModelRenderer OTurretL;
	public ModelRenderer OTurretLGlow;
	public ModelRenderer OTurretLBase;
	public ModelRenderer OTurretLRoof;
	public ModelRenderer OBarrelL1;
	public ModelRenderer OBarrelL1b;
	public ModelRenderer OBarrelL1m;
	public ModelRenderer OBarrelL2;
	public ModelRenderer OBarrelL2b;
	public ModelRenderer OBarrelL2m;
	public ModelRenderer OBarrelL3;
	public ModelRenderer OBarrelL3b;
	public ModelRenderer OBarrelL3m;

	/**
	 * The right turret repeats the left turret's layout on the other side of BodyMain with the
	 * turret box mirrored.
	 */
	public ModelRenderer OTurretR;
	public ModelRenderer OTurretRGlow;
	public ModelRenderer OTurretRBase;
	public ModelRenderer OTurretRRoof;
	public ModelRenderer OBarrelR1;
	public ModelRenderer OBarrelR1b;
	public ModelRenderer OBarrelR1m;
	public ModelRenderer OBarrelR2;
	public ModelRenderer OBarrelR2b;
	public ModelRenderer OBarrelR2m;
	public ModelRenderer OBarrelR3;
	public ModelRenderer OBarrelR3b;
	public ModelRenderer OBarrelR3m;
	
	/**
	 * APack hangs from BodyMain; the two towers, the flag pole and their sub-pieces all hang from
	 * APack, so anything done to APack moves them together.
	 */
	public ModelRenderer APack;
	public ModelRenderer APackGlow;
	public ModelRenderer ATower0;
	public ModelRenderer ATower0Glow;
	public ModelRenderer ATower0Col;
	public ModelRenderer ATower0ColGlow;
	public ModelRenderer ATower0Head;
	public ModelRenderer ATower0HeadGlow;
	public ModelRenderer ATower0G0;
	public ModelRenderer ATower0G1;
	public ModelRenderer ATower1;
	public ModelRenderer ATower1Glow;
	public ModelRenderer ATower1Col;
	public ModelRenderer ATower1ColGlow;
	public ModelRenderer ATower1Head;
	public ModelRenderer ATower1HeadGlow;
	public ModelRenderer ATower1G0;
	public ModelRenderer ATower1G1;
	
	// flagpole + flag
	public ModelRenderer AFlagPole;
	/**
	 * AFlagTip and AFlag both hang from AFlagPole rather than from APack, so they follow the
	 * pole's tilt.
	 */
	public ModelRenderer AFlagTip;
	public ModelRenderer AFlag;
	
	// umbrella
	public ModelRenderer AUmbShaft, AUmbShaftGlow, AUmbGrip, AUmbCap, AUmbAnchor;
	/**
	 * The umbrella shaft hangs from HandRight; AUmbHub carries eight arms of three canopy panels
	 * each and eight ribs of three segments plus a tip, and two charms hang from rib tips.
	 */
	public ModelRenderer AUmbRing, AUmbHub, AUmbCrown, AUmbFinial, AUmbFinialTop;
	/**
	 * Fields declared on one line with commas are still separate ModelRenderer references; the
	 * constructor assigns each of them on its own.
	 */
	public ModelRenderer AUmbArm0, AUmbP0a, AUmbP0b, AUmbP0c, AUmbRib0a, AUmbRib0b, AUmbRib0c, AUmbTip0;
	public ModelRenderer AUmbArm1, AUmbP1a, AUmbP1b, AUmbP1c, AUmbRib1a, AUmbRib1b, AUmbRib1c, AUmbTip1;
	public ModelRenderer AUmbArm2, AUmbP2a, AUmbP2b;
	public ModelRenderer AUmbP2c, AUmbRib2a, AUmbRib2b, AUmbRib2c, AUmbTip2, AUmbArm3, AUmbP3a, AUmbP3b;
	public ModelRenderer AUmbP3c, AUmbRib3a, AUmbRib3b, AUmbRib3c, AUmbTip3, AUmbArm4, AUmbP4a, AUmbP4b;
	public ModelRenderer AUmbP4c, AUmbRib4a, AUmbRib4b, AUmbRib4c, AUmbTip4, AUmbArm5, AUmbP5a, AUmbP5b;
	public ModelRenderer AUmbP5c, AUmbRib5a, AUmbRib5b, AUmbRib5c, AUmbTip5, AUmbArm6, AUmbP6a, AUmbP6b;
	public ModelRenderer AUmbP6c, AUmbRib6a, AUmbRib6b, AUmbRib6c, AUmbTip6, AUmbArm7, AUmbP7a, AUmbP7b;
	public ModelRenderer AUmbP7c, AUmbRib7a, AUmbRib7b, AUmbRib7c, AUmbTip7, AUmbCharm0Chain, AUmbCharm0, AUmbCharm1Chain;
	/**
	 * From KMountL on, this comma list moves on to the two mounted heads on BodyMain, two
	 * tentacles ending in heads, chest and belt chains, leg and boot armour, and the glow twins of
	 * the base body parts.
	 */
	public ModelRenderer AUmbCharm1, KMountL, KHeadLSkull, KHeadLSkullGlow, KHeadLSnout, KHeadLSnoutGlow, KHeadLBrow, KHeadLFangU0;
	public ModelRenderer KHeadLFangU1, KHeadLFangU2, KHeadLFangU3, KHeadLFangS0, KHeadLFangS1, KHeadLFangS2, KHeadLFangS3, KHeadLJaw;
	public ModelRenderer KHeadLJawGlow, KHeadLFangL0, KHeadLFangL1, KHeadLFangL2, KHeadLFangL3, KHeadLEye0, KHeadLEye1, KHeadLEyeF0;
	public ModelRenderer KHeadLEyeF1, KHeadLGunBase, KHeadLGun0, KHeadLGun0m, KHeadLGun0mGlow, KHeadLGun1, KHeadLGun1m, KHeadLGun1mGlow;
	public ModelRenderer KHeadLGun2, KHeadLGun2m, KHeadLGun2mGlow, KHeadLHorn0, KHeadLHorn1, KPlateL, KMountR, KHeadRSkull;
	public ModelRenderer KHeadRSkullGlow, KHeadRSnout, KHeadRSnoutGlow, KHeadRBrow, KHeadRFangU0, KHeadRFangU1, KHeadRFangU2, KHeadRFangU3;
	public ModelRenderer KHeadRFangS0, KHeadRFangS1, KHeadRFangS2, KHeadRFangS3, KHeadRJaw, KHeadRJawGlow, KHeadRFangL0, KHeadRFangL1;
	public ModelRenderer KHeadRFangL2, KHeadRFangL3, KHeadREye0, KHeadREye1, KHeadREyeF0, KHeadREyeF1, KHeadRGunBase, KHeadRGun0;
	public ModelRenderer KHeadRGun0m, KHeadRGun0mGlow, KHeadRGun1, KHeadRGun1m, KHeadRGun1mGlow, KHeadRGun2, KHeadRGun2m, KHeadRGun2mGlow;
	/**
	 * PTentL1 to PTentL5 form a chain, each one the child of the one before; PHeadMountL hangs
	 * from PTentL5 and carries the whole PHeadL head.
	 */
	public ModelRenderer KHeadRHorn0, KHeadRHorn1, KPlateR, PTentL1, PTentL1Glow, PTentL2, PTentL2Glow, PTentL3;
	public ModelRenderer PTentL3Glow, PTentL4, PTentL4Glow, PTentL5, PTentL5Glow, PHeadMountL, PHeadLSkull, PHeadLSkullGlow;
	public ModelRenderer PHeadLSnout, PHeadLSnoutGlow, PHeadLBrow, PHeadLFangU0, PHeadLFangU1, PHeadLFangU2, PHeadLFangU3, PHeadLFangS0;
	public ModelRenderer PHeadLFangS1, PHeadLFangS2, PHeadLFangS3, PHeadLJaw, PHeadLJawGlow, PHeadLFangL0, PHeadLFangL1, PHeadLFangL2;
	public ModelRenderer PHeadLFangL3, PHeadLEye0, PHeadLEye1, PHeadLEyeF0, PHeadLEyeF1, PHeadLGunBase, PHeadLGun0, PHeadLGun0m;
	public ModelRenderer PHeadLGun0mGlow, PHeadLGun1, PHeadLGun1m, PHeadLGun1mGlow, PHeadLGun2, PHeadLGun2m, PHeadLGun2mGlow, PHeadLHorn0;
	public ModelRenderer PHeadLHorn1, PTentR1, PTentR1Glow, PTentR2, PTentR2Glow, PTentR3, PTentR3Glow, PTentR4;
	public ModelRenderer PTentR4Glow, PTentR5, PTentR5Glow, PHeadMountR, PHeadRSkull, PHeadRSkullGlow, PHeadRSnout, PHeadRSnoutGlow;
	public ModelRenderer PHeadRBrow, PHeadRFangU0, PHeadRFangU1, PHeadRFangU2, PHeadRFangU3, PHeadRFangS0, PHeadRFangS1, PHeadRFangS2;
	public ModelRenderer PHeadRFangS3, PHeadRJaw, PHeadRJawGlow, PHeadRFangL0, PHeadRFangL1, PHeadRFangL2, PHeadRFangL3, PHeadREye0;
	public ModelRenderer PHeadREye1, PHeadREyeF0, PHeadREyeF1, PHeadRGunBase, PHeadRGun0, PHeadRGun0m, PHeadRGun0mGlow, PHeadRGun1;
	/**
	 * KChestChain sits on BodyMain; KBeltChain sits on Pelvis and carries KAnchor.
	 */
	public ModelRenderer PHeadRGun1m, PHeadRGun1mGlow, PHeadRGun2, PHeadRGun2m, PHeadRGun2mGlow, PHeadRHorn0, PHeadRHorn1, KChestChain;
	public ModelRenderer KBeltChain, KAnchor, KKneeL, KKneeLGlow, KShinL, KShinLGlow, KAnkleChainL, KBootL;
	public ModelRenderer KBootLGlow, KClawL0, KClawL1, KClawL2, KKneeR, KKneeRGlow, KShinR, KShinRGlow;
	public ModelRenderer KAnkleChainR, KBootR, KBootRGlow, KClawR0, KClawR1, KClawR2, OKneeL, OKneeLGlow;
	/**
	 * These twins of the base body parts are made in the constructor's last block, after every
	 * other piece, and each hangs from the base part it copies.
	 */
	public ModelRenderer OKneeR, OKneeRGlow, BodyMainGlow, ArmLeft01Glow, ArmRight01Glow, ArmLeft02Glow, ArmRight02Glow, LegLeft01Glow;
	public ModelRenderer LegRight01Glow, LegLeft02Glow, LegRight02Glow, BootLeftGlow, BootRightGlow, HeadGlow;

    /**
     * Being protected in an abstract class, this constructor only runs through a subclass. Java
     * runs the superclass constructor first, so Head, Neck, BodyMain, Pelvis, the arm, hand, leg
     * and boot parts must already be non-null here, because every piece below ends in an addChild
     * call on one of them or on a piece made earlier in this body.
     */
    protected ModelMaleOriginalParts() {
        // The 512 is passed through unchanged; all u offsets given below stay under it, the
        // largest being 507, and the v offsets reach 332.
        super(512);

        // OHairTop's box spans x −6.5..6.5, y −13.2..−10.2 and z −6.2..6.8 in Head space, half a
        // unit wider on each side than the HeadGlow box made at the end (x −6..6).
        OHairTop = new ModelRenderer(this, 392, 145);
        OHairTop.setRotationPoint(0.0F, 0.0F, 0.0F);
        OHairTop.addBox(-6.5F, -13.2F, -6.2F, 13, 3, 13, 0.0F);
        Head.addChild(OHairTop);
        OHairBack = new ModelRenderer(this, 470, 260);
        OHairBack.setRotationPoint(0.0F, 0.0F, 0.0F);
        OHairBack.addBox(-6.5F, -11F, 5.3F, 13, 10, 1, 0.0F);
        Head.addChild(OHairBack);
        // The two side hair boxes are placed at x 5.7..6.7 and −6.7..−5.7, so one is the exact
        // reflection of the other and both can share texture offset 363,88.
        OHairSideL = new ModelRenderer(this, 363, 88);
        OHairSideL.setRotationPoint(0.0F, 0.0F, 0.0F);
        OHairSideL.addBox(5.7F, -11F, -6F, 1, 8, 10, 0.0F);
        Head.addChild(OHairSideL);
        OHairSideR = new ModelRenderer(this, 363, 88);
        // mirror is set before addBox, the same order glowTwin uses; the left counterpart leaves
        // mirror unset.
        OHairSideR.mirror = true;
        OHairSideR.setRotationPoint(0.0F, 0.0F, 0.0F);
        OHairSideR.addBox(-6.7F, -11F, -6F, 1, 8, 10, 0.0F);
        Head.addChild(OHairSideR);
        // OFringe is a 1-deep slab at z −6.4..−5.4 across the front of the head, hanging from y
        // −11.4 down to −6.4.
        OFringe = new ModelRenderer(this, 350, 317);
        OFringe.setRotationPoint(0.0F, 0.0F, 0.0F);
        OFringe.addBox(-6.5F, -11.4F, -6.4F, 13, 5, 1, 0.0F);
        Head.addChild(OFringe);
        // Spike pivots sit on the head top; the box runs y −5..0 from the pivot, so each spike
        // points up from it before its angles tilt it. Pairs placed on opposite sides of x = 0 use
        // opposite roll signs: OSpike1 at x −4.5 rolls +0.5, OSpike2 at +4.5 rolls −0.5.
        OSpike1 = new ModelRenderer(this, 499, 260);
        OSpike1.setRotationPoint(-4.5F, -12F, 3F);
        OSpike1.addBox(-1.5F, -5F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(OSpike1, 0.5F, 0F, 0.5F);
        Head.addChild(OSpike1);
        OSpike2 = new ModelRenderer(this, 499, 260);
        OSpike2.setRotationPoint(4.5F, -12F, 3F);
        OSpike2.addBox(-1.5F, -5F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(OSpike2, 0.5F, 0F, -0.5F);
        Head.addChild(OSpike2);
        // OSpike3 is the centre spike at x 0 and gets only a pitch of 0.75, the largest pitch
        // among the seven, and no roll.
        OSpike3 = new ModelRenderer(this, 499, 260);
        OSpike3.setRotationPoint(0.0F, -13F, 4F);
        OSpike3.addBox(-1.5F, -5F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(OSpike3, 0.75F, 0F, 0.0F);
        Head.addChild(OSpike3);
        // OSpike4 and OSpike5 sit lower, at y −9 on the head sides (x ∓6), with rolls of ±0.9 and
        // no pitch.
        OSpike4 = new ModelRenderer(this, 499, 260);
        OSpike4.setRotationPoint(-6F, -9F, -1F);
        OSpike4.addBox(-1.5F, -5F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(OSpike4, 0F, 0F, 0.9F);
        Head.addChild(OSpike4);
        OSpike5 = new ModelRenderer(this, 499, 260);
        OSpike5.setRotationPoint(6F, -9F, -1F);
        OSpike5.addBox(-1.5F, -5F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(OSpike5, 0F, 0F, -0.9F);
        Head.addChild(OSpike5);
        // OSpike6 and OSpike7 are not exact reflections of each other: they differ in z (−3
        // against −2) and in angles (−0.35, 0.35 against −0.25, −0.45), unlike the pairs above.
        OSpike6 = new ModelRenderer(this, 499, 260);
        OSpike6.setRotationPoint(-3F, -13F, -3F);
        OSpike6.addBox(-1.5F, -5F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(OSpike6, -0.35F, 0F, 0.35F);
        Head.addChild(OSpike6);
        OSpike7 = new ModelRenderer(this, 499, 260);
        OSpike7.setRotationPoint(3F, -13F, -2F);
        OSpike7.addBox(-1.5F, -5F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(OSpike7, -0.25F, 0F, -0.45F);
        Head.addChild(OSpike7);
        
        // OCapBand covers y −12.8..−10.8 around the head and is the parent for the rest of the
        // cap.
        OCapBand = new ModelRenderer(this, 306, 197);
        OCapBand.setRotationPoint(0.0F, 0.0F, 0F);
        OCapBand.addBox(-6.5F, -12.8F, -6.5F, 13, 2, 13, 0.0F);
        Head.addChild(OCapBand);
        // glowTwin gets the base box's corner and size again as plain numbers; they are not read
        // from OCapBand, so any change to the addBox line above needs the same change here or the
        // twin no longer matches the band.
        OCapBandGlow = glowTwin(OCapBand, 359, 197, -6.5F, -12.8F, -6.5F, 13, 2, 13, false);
        // OCapCrown pivots at y −12.6 and its box runs y −3..0 from there, so it sits on top of
        // the band from −15.6 to −12.6; it is 15 wide against the band's 13, overhanging by 1 on
        // each side, and its z range −7.8..7.2 is shifted 0.3 forward of centre.
        OCapCrown = new ModelRenderer(this, 386, 88);
        OCapCrown.setRotationPoint(0.0F, -12.6F, 0F);
        OCapCrown.addBox(-7.5F, -3F, -7.8F, 15, 3, 15, 0.0F);
        setRotateAngle(OCapCrown, -0.06F, 0F, 0.0F);
        OCapBand.addChild(OCapCrown);
        // OCapVisor pivots at the band's front (z −6.4) and its box runs z −4..0 from that point,
        // so the 0.28 pitch swings the visor about its back edge.
        OCapVisor = new ModelRenderer(this, 256, 326);
        OCapVisor.setRotationPoint(0.0F, -11.2F, -6.4F);
        OCapVisor.addBox(-6.5F, -0.5F, -4F, 13, 1, 4, 0.0F);
        setRotateAngle(OCapVisor, 0.28F, 0F, 0.0F);
        OCapBand.addChild(OCapVisor);
        OCapVisorGlow = glowTwin(OCapVisor, 291, 326, -6.5F, -0.5F, -4F, 13, 1, 4, false);
        // OCapBadge hangs from OCapCrown, so its pivot (0,−1.6,−7.9) is in the crown's frame; the
        // crown's front face is at z −7.8 there, so the badge box from −8.4 to −7.4 stands 0.6
        // proud of it and tilts with the crown's −0.06 pitch.
        OCapBadge = new ModelRenderer(this, 358, 326);
        OCapBadge.setRotationPoint(0.0F, -1.6F, -7.9F);
        OCapBadge.addBox(-1.5F, -1.5F, -0.5F, 3, 3, 1, 0.0F);
        OCapCrown.addChild(OCapBadge);
        // OCapChain is 14 wide against the band's 13, so it shows 0.5 beyond the band on each
        // side, within the band's height (y −12.4..−11.4).
        OCapChain = new ModelRenderer(this, 412, 197);
        OCapChain.setRotationPoint(0.0F, 0.0F, 0F);
        OCapChain.addBox(-7F, -12.4F, -7F, 14, 1, 14, 0.0F);
        OCapBand.addChild(OCapChain);
        
        // KCrown is a 13×2×12 ring at y −13.6..−11.6 on Head, independent of the cap tree.
        KCrown = new ModelRenderer(this, 396, 214);
        KCrown.setRotationPoint(0.0F, 0F, 0F);
        KCrown.addBox(-6.5F, -13.6F, -6F, 13, 2, 12, 0.0F);
        Head.addChild(KCrown);
        KCrownGlow = glowTwin(KCrown, 447, 214, -6.5F, -13.6F, -6F, 13, 2, 12, false);
        // KHornC pivots at the front of the crown (y −13.5, z −4.5); its 8-tall box runs upward
        // from the pivot, and the −0.12 pitch applies to the horn and to KHornCBar.
        KHornC = new ModelRenderer(this, 500, 88);
        KHornC.setRotationPoint(0F, -13.5F, -4.5F);
        KHornC.addBox(-1F, -8F, -1F, 2, 8, 2, 0.0F);
        setRotateAngle(KHornC, -0.12F, 0F, 0.0F);
        Head.addChild(KHornC);
        KHornCGlow = glowTwin(KHornC, 503, 127, -1F, -8F, -1F, 2, 8, 2, false);
        // The bar's pivot at y −5.5 lies within the horn's y −8..0 box, about two-thirds of the
        // way up, and its 6-wide box crosses the 2-wide horn.
        KHornCBar = new ModelRenderer(this, 498, 326);
        KHornCBar.setRotationPoint(0.0F, -5.5F, 0F);
        KHornCBar.addBox(-3F, -1F, -0.5F, 6, 2, 1, 0.0F);
        KHornC.addChild(KHornCBar);
        KHornCBarGlow = glowTwin(KHornCBar, 256, 332, -3F, -1F, -0.5F, 6, 2, 1, false);
        // KHornL at x 4.5 rolls −0.5 and KHornR at x −4.5 rolls +0.5, following the same sign rule
        // as the hair spikes; both pitch −0.2.
        KHornL = new ModelRenderer(this, 500, 274);
        KHornL.setRotationPoint(4.5F, -13F, -2.5F);
        KHornL.addBox(-1F, -6F, -1F, 2, 6, 2, 0.0F);
        setRotateAngle(KHornL, -0.2F, 0F, -0.5F);
        Head.addChild(KHornL);
        KHornLGlow = glowTwin(KHornL, 482, 297, -1F, -6F, -1F, 2, 6, 2, false);
        KHornR = new ModelRenderer(this, 500, 274);
        KHornR.setRotationPoint(-4.5F, -13F, -2.5F);
        KHornR.addBox(-1F, -6F, -1F, 2, 6, 2, 0.0F);
        setRotateAngle(KHornR, -0.2F, 0F, 0.5F);
        Head.addChild(KHornR);
        KHornRGlow = glowTwin(KHornR, 482, 297, -1F, -6F, -1F, 2, 6, 2, false);

        // OHighCollar's 7×4×7 box spans y −3.6..0.4 on Neck.
        OHighCollar = new ModelRenderer(this, 256, 274);
        OHighCollar.setRotationPoint(0.0F, 0F, 0F);
        OHighCollar.addBox(-3.5F, -3.6F, -3.5F, 7, 4, 7, 0.0F);
        Neck.addChild(OHighCollar);

        // AMaskCollar (y −4.6..0.4) and HMask (y −5.4..0.6) share the same x and z span,
        // −6.6..6.4, so the mask fully encloses the collar's height range plus 0.8 above and 0.2
        // below.
        AMaskCollar = new ModelRenderer(this, 447, 88);
        AMaskCollar.setRotationPoint(0.0F, 0.0F, 0F);
        AMaskCollar.addBox(-6.6F, -4.6F, -6.6F, 13, 5, 13, 0.0F);
        Head.addChild(AMaskCollar);
        HMask = new ModelRenderer(this, 371, 67);
        HMask.setRotationPoint(0.0F, 0.0F, 0F);
        HMask.addBox(-6.6F, -5.4F, -6.6F, 13, 6, 13, 0.0F);
        Head.addChild(HMask);
        HMaskGlow = glowTwin(HMask, 424, 67, -6.6F, -5.4F, -6.6F, 13, 6, 13, false);
        // HEarCross sits only on one side at x −6.3; its box spans −6.8..−5.8, standing 0.2
        // outside HMask's −6.6 face. There is no counterpart on the other side.
        HEarCross = new ModelRenderer(this, 367, 326);
        HEarCross.setRotationPoint(-6.3F, -3.2F, -0.5F);
        HEarCross.addBox(-0.5F, 0F, -0.5F, 1, 3, 1, 0.0F);
        Head.addChild(HEarCross);
        HEarCrossGlow = glowTwin(HEarCross, 372, 326, -0.5F, 0F, -0.5F, 1, 3, 1, false);
        // KCollar is a 6×2×6 ring on Neck at y −2.6..−0.6, inside OHighCollar's span.
        KCollar = new ModelRenderer(this, 311, 307);
        KCollar.setRotationPoint(0.0F, 0.0F, 0F);
        KCollar.addBox(-3F, -2.6F, -3F, 6, 2, 6, 0.0F);
        Neck.addChild(KCollar);
        KCollarGlow = glowTwin(KCollar, 336, 307, -3F, -2.6F, -3F, 6, 2, 6, false);

        // OCoatBack pivots at the top back of the torso (y −18.2, z 4.7) and its box hangs down 18
        // units and back 1 unit, spanning x −8.5..8.5.
        OCoatBack = new ModelRenderer(this, 256, 88);
        OCoatBack.setRotationPoint(0.0F, -18.2F, 4.7F);
        OCoatBack.addBox(-8.5F, 0F, 0F, 17, 18, 1, 0.0F);
        BodyMain.addChild(OCoatBack);
        // The tail's pivot y 18 equals the height of OCoatBack's box, so the tail starts exactly
        // where the back panel ends: at rest the strip runs from y −18.2 to 17.8 in BodyMain
        // space.
        OCoatBackTail = new ModelRenderer(this, 293, 88);
        OCoatBackTail.setRotationPoint(0.0F, 18F, 0F);
        OCoatBackTail.addBox(-8.5F, 0F, 0F, 17, 18, 1, 0.0F);
        OCoatBack.addChild(OCoatBackTail);
        // The side panels pivot at x ±8.8 with boxes x −0.5..0.5, so they occupy 8.3..9.3 and
        // −9.3..−8.3; their z range −4.7..5.3 reaches the back panel's front face at 4.7.
        OCoatSideL = new ModelRenderer(this, 275, 0);
        OCoatSideL.setRotationPoint(8.8F, -18.2F, 0F);
        OCoatSideL.addBox(-0.5F, 0F, -4.7F, 1, 18, 10, 0.0F);
        BodyMain.addChild(OCoatSideL);
        OCoatSideLTail = new ModelRenderer(this, 298, 0);
        OCoatSideLTail.setRotationPoint(0.0F, 18F, 0F);
        OCoatSideLTail.addBox(-0.5F, 0F, -4.7F, 1, 18, 10, 0.0F);
        OCoatSideL.addChild(OCoatSideLTail);
        // OCoatSideR and its tail copy the left panel's box exactly and use mirror plus a negated
        // pivot x to land on the other side.
        OCoatSideR = new ModelRenderer(this, 275, 0);
        OCoatSideR.mirror = true;
        OCoatSideR.setRotationPoint(-8.8F, -18.2F, 0F);
        OCoatSideR.addBox(-0.5F, 0F, -4.7F, 1, 18, 10, 0.0F);
        BodyMain.addChild(OCoatSideR);
        OCoatSideRTail = new ModelRenderer(this, 298, 0);
        OCoatSideRTail.mirror = true;
        OCoatSideRTail.setRotationPoint(0.0F, 18F, 0F);
        OCoatSideRTail.addBox(-0.5F, 0F, -4.7F, 1, 18, 10, 0.0F);
        OCoatSideR.addChild(OCoatSideRTail);
        // Each front panel is 6 wide around a pivot at x ±5.6, covering 2.6..8.6 and −8.6..−2.6,
        // so the coat stays open by 5.2 units in the middle.
        OCoatFrontL = new ModelRenderer(this, 485, 46);
        OCoatFrontL.setRotationPoint(5.6F, -18.2F, -4.8F);
        OCoatFrontL.addBox(-3F, 0F, -1F, 6, 18, 1, 0.0F);
        BodyMain.addChild(OCoatFrontL);
        OCoatFrontLTail = new ModelRenderer(this, 477, 67);
        OCoatFrontLTail.setRotationPoint(0.0F, 18F, 0F);
        OCoatFrontLTail.addBox(-3F, 0F, -1F, 6, 18, 1, 0.0F);
        OCoatFrontL.addChild(OCoatFrontLTail);
        OCoatFrontR = new ModelRenderer(this, 485, 46);
        OCoatFrontR.mirror = true;
        OCoatFrontR.setRotationPoint(-5.6F, -18.2F, -4.8F);
        OCoatFrontR.addBox(-3F, 0F, -1F, 6, 18, 1, 0.0F);
        BodyMain.addChild(OCoatFrontR);
        OCoatFrontRTail = new ModelRenderer(this, 477, 67);
        OCoatFrontRTail.mirror = true;
        OCoatFrontRTail.setRotationPoint(0.0F, 18F, 0F);
        OCoatFrontRTail.addBox(-3F, 0F, -1F, 6, 18, 1, 0.0F);
        OCoatFrontR.addChild(OCoatFrontRTail);
        // OCoatCollar is 18 wide (x −9..9), just wider than the side panels' outer faces at ±9.3
        // minus their thickness, and spans y −21.5..−17.5 at the top of the torso.
        OCoatCollar = new ModelRenderer(this, 256, 230);
        OCoatCollar.setRotationPoint(0.0F, -18F, 0F);
        OCoatCollar.addBox(-9F, -3.5F, -5.2F, 18, 4, 10, 0.0F);
        BodyMain.addChild(OCoatCollar);

        // KLoinFront hangs from y 5 at the pelvis front (9 wide, 15 tall); KLoinBack hangs from y
        // 4 at the back and is larger, 15 wide and 18 tall.
        KLoinFront = new ModelRenderer(this, 492, 67);
        KLoinFront.setRotationPoint(0F, 5F, -4.3F);
        KLoinFront.addBox(-4.5F, 0F, -0.5F, 9, 15, 1, 0.0F);
        Pelvis.addChild(KLoinFront);
        // The back loin's z of 4.3 is the front loin's −4.3 negated, so the two panels sit at
        // equal distances in front of and behind the pelvis.
        KLoinBack = new ModelRenderer(this, 330, 88);
        KLoinBack.setRotationPoint(0F, 4F, 4.3F);
        KLoinBack.addBox(-7.5F, 0F, -0.5F, 15, 18, 1, 0.0F);
        Pelvis.addChild(KLoinBack);

        // The left epaulet box spans x −3.6..3.4 and the right one −3.4..3.6, reflections of each
        // other, both at y −3.8..−1.8 above the upper arm pivot.
        OEpauletL = new ModelRenderer(this, 449, 286);
        OEpauletL.setRotationPoint(0F, -2F, 0F);
        OEpauletL.addBox(-3.6F, -1.8F, -3.6F, 7, 2, 7, 0.0F);
        ArmLeft01.addChild(OEpauletL);
        // The right epaulet sets mirror and uses the reflected x corner −3.4 instead of −3.6, so
        // the same texture area fits the other side.
        OEpauletR = new ModelRenderer(this, 449, 286);
        OEpauletR.mirror = true;
        OEpauletR.setRotationPoint(0F, -2F, 0F);
        OEpauletR.addBox(-3.4F, -1.8F, -3.6F, 7, 2, 7, 0.0F);
        ArmRight01.addChild(OEpauletR);

        // OSash's 26-tall box is centred on its pivot (y −13..13), so the −0.62 roll swings both
        // ends about the middle of the chest; KChestChain later uses the same pivot with roll
        // +0.6, crossing it.
        OSash = new ModelRenderer(this, 321, 0);
        OSash.setRotationPoint(0F, -9.5F, -4.8F);
        OSash.addBox(-1F, -13F, -0.5F, 2, 26, 1, 0.0F);
        setRotateAngle(OSash, 0F, 0F, -0.62F);
        BodyMain.addChild(OSash);
        // OBuckle pivots at the pelvis front (z −4.3) and its 4×3×1 box sits just in front of that
        // point.
        OBuckle = new ModelRenderer(this, 377, 326);
        OBuckle.setRotationPoint(0F, 0.4F, -4.3F);
        OBuckle.addBox(-2F, -0.5F, -0.6F, 4, 3, 1, 0.0F);
        Pelvis.addChild(OBuckle);
        OBuckleGlow = glowTwin(OBuckle, 388, 326, -2F, -0.5F, -0.6F, 4, 3, 1, false);

        // RGuardL covers y 0.5..9.5 of the forearm part, 7 units square; the right guard's x range
        // −3.4..3.6 reflects the left's −3.6..3.4.
        RGuardL = new ModelRenderer(this, 445, 145);
        RGuardL.setRotationPoint(0F, 0F, 0F);
        RGuardL.addBox(-3.6F, 0.5F, -3.6F, 7, 9, 7, 0.0F);
        ArmLeft02.addChild(RGuardL);
        RGuardLGlow = glowTwin(RGuardL, 474, 145, -3.6F, 0.5F, -3.6F, 7, 9, 7, false);
        RGuardR = new ModelRenderer(this, 445, 145);
        RGuardR.mirror = true;
        RGuardR.setRotationPoint(0F, 0F, 0F);
        RGuardR.addBox(-3.4F, 0.5F, -3.6F, 7, 9, 7, 0.0F);
        ArmRight02.addChild(RGuardR);
        // The twin's mirror argument is true because RGuardR itself sets mirror; for every piece
        // that sets mirror in this constructor, its twin call passes true, and for unmirrored
        // pieces it passes false.
        RGuardRGlow = glowTwin(RGuardR, 474, 145, -3.4F, 0.5F, -3.6F, 7, 9, 7, true);
        // MGauntL is 9×11×9 and reaches from y −1 to 10, larger than the RGuard boxes on the same
        // forearm part; the right gauntlet reflects the x range in the same way as the guards.
        MGauntL = new ModelRenderer(this, 256, 46);
        MGauntL.setRotationPoint(0F, 0F, 0F);
        MGauntL.addBox(-4.6F, -1F, -4.6F, 9, 11, 9, 0.0F);
        ArmLeft02.addChild(MGauntL);
        MGauntLGlow = glowTwin(MGauntL, 293, 46, -4.6F, -1F, -4.6F, 9, 11, 9, false);
        MGauntR = new ModelRenderer(this, 256, 46);
        MGauntR.mirror = true;
        MGauntR.setRotationPoint(0F, 0F, 0F);
        MGauntR.addBox(-4.4F, -1F, -4.6F, 9, 11, 9, 0.0F);
        ArmRight02.addChild(MGauntR);
        MGauntRGlow = glowTwin(MGauntR, 293, 46, -4.4F, -1F, -4.6F, 9, 11, 9, true);
        // The fists hang from the hand parts and span y −1..6; left and right use identical box
        // corners, and only mirror differs.
        MFistL = new ModelRenderer(this, 256, 163);
        MFistL.setRotationPoint(0F, 0F, 0F);
        MFistL.addBox(-4F, -1F, -4.5F, 8, 7, 9, 0.0F);
        HandLeft.addChild(MFistL);
        MFistLGlow = glowTwin(MFistL, 291, 163, -4F, -1F, -4.5F, 8, 7, 9, false);
        MFistR = new ModelRenderer(this, 256, 163);
        MFistR.mirror = true;
        MFistR.setRotationPoint(0F, 0F, 0F);
        MFistR.addBox(-4F, -1F, -4.5F, 8, 7, 9, 0.0F);
        HandRight.addChild(MFistR);
        MFistRGlow = glowTwin(MFistR, 291, 163, -4F, -1F, -4.5F, 8, 7, 9, true);
        
        // AClawGuardL sits on the forearm part, but AClawHandL and every claw segment sit under
        // HandLeft, so guard and claws move apart when the hand part turns.
        AClawGuardL = new ModelRenderer(this, 428, 0);
        AClawGuardL.setRotationPoint(0F, 0F, 0F);
        AClawGuardL.addBox(-4.5F, -1F, -4.5F, 9, 12, 9, 0.0F);
        ArmLeft02.addChild(AClawGuardL);
        AClawGuardLGlow = glowTwin(AClawGuardL, 465, 0, -4.5F, -1F, -4.5F, 9, 12, 9, false);
        // AClawHandL spans y −0.5..4.5; the claw roots below pivot at y 4, half a unit above the
        // hand box's bottom face.
        AClawHandL = new ModelRenderer(this, 353, 245);
        AClawHandL.setRotationPoint(0F, 0F, 0F);
        AClawHandL.addBox(-4F, -0.5F, -4F, 8, 5, 8, 0.0F);
        HandLeft.addChild(AClawHandL);
        AClawHandLGlow = glowTwin(AClawHandL, 386, 245, -4F, -0.5F, -4F, 8, 5, 8, false);
        // Each claw is a chain: the root's 4-tall box ends at y 4 where the middle segment pivots,
        // and the middle's 5-tall box ends at y 5 where the tip pivots. AClawL0 at z −2.6 adds a
        // −0.15 pitch to spread forward.
        AClawL0 = new ModelRenderer(this, 379, 317);
        AClawL0.setRotationPoint(0.8F, 4F, -2.6F);
        AClawL0.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawL0, -0.15F, 0F, 0.3F);
        AClawHandL.addChild(AClawL0);
        // All three middle segments use roll 0.4 and all three tips 0.5, so the curl along each
        // claw tightens segment by segment.
        AClawMidL0 = new ModelRenderer(this, 277, 317);
        AClawMidL0.setRotationPoint(0F, 4F, 0F);
        AClawMidL0.addBox(-1F, 0F, -1F, 2, 5, 2, 0.0F);
        setRotateAngle(AClawMidL0, 0F, 0F, 0.4F);
        AClawL0.addChild(AClawMidL0);
        AClawTipL0 = new ModelRenderer(this, 507, 163);
        AClawTipL0.setRotationPoint(0F, 5F, 0F);
        AClawTipL0.addBox(-0.5F, 0F, -0.5F, 1, 5, 1, 0.0F);
        setRotateAngle(AClawTipL0, 0F, 0F, 0.5F);
        AClawMidL0.addChild(AClawTipL0);
        AClawTipL0Glow = glowTwin(AClawTipL0, 507, 214, -0.5F, 0, -0.5F, 1, 5, 1, false);
        // AClawL1 has no pitch, so its chain turns only about parallel z axes and the rolls add:
        // 0.3 + 0.4 + 0.5 = 1.2 radians between the hand and the tip.
        AClawL1 = new ModelRenderer(this, 379, 317);
        AClawL1.setRotationPoint(0.8F, 4F, 0F);
        AClawL1.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawL1, 0F, 0F, 0.3F);
        AClawHandL.addChild(AClawL1);
        AClawMidL1 = new ModelRenderer(this, 277, 317);
        AClawMidL1.setRotationPoint(0F, 4F, 0F);
        AClawMidL1.addBox(-1F, 0F, -1F, 2, 5, 2, 0.0F);
        setRotateAngle(AClawMidL1, 0F, 0F, 0.4F);
        AClawL1.addChild(AClawMidL1);
        AClawTipL1 = new ModelRenderer(this, 507, 163);
        AClawTipL1.setRotationPoint(0F, 5F, 0F);
        AClawTipL1.addBox(-0.5F, 0F, -0.5F, 1, 5, 1, 0.0F);
        setRotateAngle(AClawTipL1, 0F, 0F, 0.5F);
        AClawMidL1.addChild(AClawTipL1);
        AClawTipL1Glow = glowTwin(AClawTipL1, 507, 214, -0.5F, 0, -0.5F, 1, 5, 1, false);
        // AClawL2 sits at z +2.6 and pitches +0.12, the opposite side and sign from AClawL0's −2.6
        // and −0.15, so the outer claws fan away from the middle one.
        AClawL2 = new ModelRenderer(this, 379, 317);
        AClawL2.setRotationPoint(0.8F, 4F, 2.6F);
        AClawL2.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawL2, 0.12F, 0F, 0.3F);
        AClawHandL.addChild(AClawL2);
        AClawMidL2 = new ModelRenderer(this, 277, 317);
        AClawMidL2.setRotationPoint(0F, 4F, 0F);
        AClawMidL2.addBox(-1F, 0F, -1F, 2, 5, 2, 0.0F);
        setRotateAngle(AClawMidL2, 0F, 0F, 0.4F);
        AClawL2.addChild(AClawMidL2);
        AClawTipL2 = new ModelRenderer(this, 507, 163);
        AClawTipL2.setRotationPoint(0F, 5F, 0F);
        AClawTipL2.addBox(-0.5F, 0F, -0.5F, 1, 5, 1, 0.0F);
        setRotateAngle(AClawTipL2, 0F, 0F, 0.5F);
        AClawMidL2.addChild(AClawTipL2);
        AClawTipL2Glow = glowTwin(AClawTipL2, 507, 214, -0.5F, 0, -0.5F, 1, 5, 1, false);
        // The thumb pivots at (−2.5, 2.5, −3.5) on the hand's front corner, with pitch −0.6 and
        // roll 0.3; its tip adds another −0.4 pitch.
        AClawThumbL = new ModelRenderer(this, 379, 317);
        AClawThumbL.setRotationPoint(-2.5F, 2.5F, -3.5F);
        AClawThumbL.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawThumbL, -0.6F, 0F, 0.3F);
        AClawHandL.addChild(AClawThumbL);
        // The thumb tip has no glow twin, unlike the three claw tips.
        AClawThumbTL = new ModelRenderer(this, 507, 230);
        AClawThumbTL.setRotationPoint(0F, 4F, 0F);
        AClawThumbTL.addBox(-0.5F, 0F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(AClawThumbTL, -0.4F, 0F, 0F);
        AClawThumbL.addChild(AClawThumbTL);
        // The chain rings are 10 wide against the guard's 9, so they stand 0.5 proud on each side,
        // at y 1.5..3.5 and 6.5..8.5 within the guard's y −1..11 span.
        KGauntChainL0 = new ModelRenderer(this, 388, 260);
        KGauntChainL0.setRotationPoint(0F, 0F, 0F);
        KGauntChainL0.addBox(-5F, 1.5F, -5F, 10, 2, 10, 0.0F);
        AClawGuardL.addChild(KGauntChainL0);
        KGauntChainL1 = new ModelRenderer(this, 388, 260);
        KGauntChainL1.setRotationPoint(0F, 0F, 0F);
        KGauntChainL1.addBox(-5F, 6.5F, -5F, 10, 2, 10, 0.0F);
        AClawGuardL.addChild(KGauntChainL1);
        
        // The right guard and hand use the left boxes unchanged with mirror set, instead of
        // reflected corners.
        AClawGuardR = new ModelRenderer(this, 428, 0);
        AClawGuardR.mirror = true;
        AClawGuardR.setRotationPoint(0F, 0F, 0F);
        AClawGuardR.addBox(-4.5F, -1F, -4.5F, 9, 12, 9, 0.0F);
        ArmRight02.addChild(AClawGuardR);
        // The guard and hand twins pass mirror true to match their bases.
        AClawGuardRGlow = glowTwin(AClawGuardR, 465, 0, -4.5F, -1F, -4.5F, 9, 12, 9, true);
        AClawHandR = new ModelRenderer(this, 353, 245);
        AClawHandR.mirror = true;
        AClawHandR.setRotationPoint(0F, 0F, 0F);
        AClawHandR.addBox(-4F, -0.5F, -4F, 8, 5, 8, 0.0F);
        HandRight.addChild(AClawHandR);
        AClawHandRGlow = glowTwin(AClawHandR, 386, 245, -4F, -0.5F, -4F, 8, 5, 8, true);
        // Right claw roots pivot at x −0.8 instead of +0.8, and every roll below is the left value
        // negated (−0.3, −0.4, −0.5), while pitches keep their signs.
        AClawR0 = new ModelRenderer(this, 379, 317);
        AClawR0.setRotationPoint(-0.8F, 4F, -2.6F);
        AClawR0.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawR0, -0.15F, 0F, -0.3F);
        AClawHandR.addChild(AClawR0);
        AClawMidR0 = new ModelRenderer(this, 277, 317);
        AClawMidR0.setRotationPoint(0F, 4F, 0F);
        AClawMidR0.addBox(-1F, 0F, -1F, 2, 5, 2, 0.0F);
        setRotateAngle(AClawMidR0, 0F, 0F, -0.4F);
        AClawR0.addChild(AClawMidR0);
        AClawTipR0 = new ModelRenderer(this, 507, 163);
        AClawTipR0.setRotationPoint(0F, 5F, 0F);
        AClawTipR0.addBox(-0.5F, 0F, -0.5F, 1, 5, 1, 0.0F);
        setRotateAngle(AClawTipR0, 0F, 0F, -0.5F);
        AClawMidR0.addChild(AClawTipR0);
        // The right tip twins pass mirror false because the right tip segments themselves do not
        // set mirror.
        AClawTipR0Glow = glowTwin(AClawTipR0, 507, 214, -0.5F, 0, -0.5F, 1, 5, 1, false);
        AClawR1 = new ModelRenderer(this, 379, 317);
        AClawR1.setRotationPoint(-0.8F, 4F, 0F);
        AClawR1.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawR1, 0F, 0F, -0.3F);
        AClawHandR.addChild(AClawR1);
        AClawMidR1 = new ModelRenderer(this, 277, 317);
        AClawMidR1.setRotationPoint(0F, 4F, 0F);
        AClawMidR1.addBox(-1F, 0F, -1F, 2, 5, 2, 0.0F);
        setRotateAngle(AClawMidR1, 0F, 0F, -0.4F);
        AClawR1.addChild(AClawMidR1);
        AClawTipR1 = new ModelRenderer(this, 507, 163);
        AClawTipR1.setRotationPoint(0F, 5F, 0F);
        AClawTipR1.addBox(-0.5F, 0F, -0.5F, 1, 5, 1, 0.0F);
        setRotateAngle(AClawTipR1, 0F, 0F, -0.5F);
        AClawMidR1.addChild(AClawTipR1);
        AClawTipR1Glow = glowTwin(AClawTipR1, 507, 214, -0.5F, 0, -0.5F, 1, 5, 1, false);
        AClawR2 = new ModelRenderer(this, 379, 317);
        AClawR2.setRotationPoint(-0.8F, 4F, 2.6F);
        AClawR2.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawR2, 0.12F, 0F, -0.3F);
        AClawHandR.addChild(AClawR2);
        AClawMidR2 = new ModelRenderer(this, 277, 317);
        AClawMidR2.setRotationPoint(0F, 4F, 0F);
        AClawMidR2.addBox(-1F, 0F, -1F, 2, 5, 2, 0.0F);
        setRotateAngle(AClawMidR2, 0F, 0F, -0.4F);
        AClawR2.addChild(AClawMidR2);
        AClawTipR2 = new ModelRenderer(this, 507, 163);
        AClawTipR2.setRotationPoint(0F, 5F, 0F);
        AClawTipR2.addBox(-0.5F, 0F, -0.5F, 1, 5, 1, 0.0F);
        setRotateAngle(AClawTipR2, 0F, 0F, -0.5F);
        AClawMidR2.addChild(AClawTipR2);
        AClawTipR2Glow = glowTwin(AClawTipR2, 507, 214, -0.5F, 0, -0.5F, 1, 5, 1, false);
        // The right thumb pivots at x +2.5, the left thumb's −2.5 negated, with roll −0.3 and the
        // same pitches.
        AClawThumbR = new ModelRenderer(this, 379, 317);
        AClawThumbR.setRotationPoint(2.5F, 2.5F, -3.5F);
        AClawThumbR.addBox(-1F, 0F, -1F, 2, 4, 2, 0.0F);
        setRotateAngle(AClawThumbR, -0.6F, 0F, -0.3F);
        AClawHandR.addChild(AClawThumbR);
        AClawThumbTR = new ModelRenderer(this, 507, 230);
        AClawThumbTR.setRotationPoint(0F, 4F, 0F);
        AClawThumbTR.addBox(-0.5F, 0F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(AClawThumbTR, -0.4F, 0F, 0F);
        AClawThumbR.addChild(AClawThumbTR);
        // The right chain rings copy the left ring boxes and hang from AClawGuardR.
        KGauntChainR0 = new ModelRenderer(this, 388, 260);
        KGauntChainR0.setRotationPoint(0F, 0F, 0F);
        KGauntChainR0.addBox(-5F, 1.5F, -5F, 10, 2, 10, 0.0F);
        AClawGuardR.addChild(KGauntChainR0);
        KGauntChainR1 = new ModelRenderer(this, 388, 260);
        KGauntChainR1.setRotationPoint(0F, 0F, 0F);
        KGauntChainR1.addBox(-5F, 6.5F, -5F, 10, 2, 10, 0.0F);
        AClawGuardR.addChild(KGauntChainR1);
        
        // HPauldron spans x −6..5, one unit further out on the negative side than the positive,
        // and y −4..1 over the shoulder pivot of ArmRight01.
        HPauldron = new ModelRenderer(this, 326, 163);
        HPauldron.setRotationPoint(0F, 0F, 0F);
        HPauldron.addBox(-6F, -4F, -5.5F, 11, 5, 11, 0.0F);
        ArmRight01.addChild(HPauldron);
        HPauldronGlow = glowTwin(HPauldron, 371, 163, -6F, -4F, -5.5F, 11, 5, 11, false);
        // HPauldron2 spans x −6.5..3.5, also off centre toward negative x, and sits directly under
        // HPauldron at y 0.5..3.5.
        HPauldron2 = new ModelRenderer(this, 419, 245);
        HPauldron2.setRotationPoint(0F, 0F, 0F);
        HPauldron2.addBox(-6.5F, 0.5F, -5F, 10, 3, 10, 0.0F);
        ArmRight01.addChild(HPauldron2);
        HPauldron2Glow = glowTwin(HPauldron2, 460, 245, -6.5F, 0.5F, -5F, 10, 3, 10, false);
        // HUpperRing at y 5..8 is the third H band on ArmRight01, 8 wide.
        HUpperRing = new ModelRenderer(this, 285, 274);
        HUpperRing.setRotationPoint(0F, 0F, 0F);
        HUpperRing.addBox(-4F, 5F, -4F, 8, 3, 8, 0.0F);
        ArmRight01.addChild(HUpperRing);
        HUpperRingGlow = glowTwin(HUpperRing, 318, 274, -4F, 5F, -4F, 8, 3, 8, false);
        // The three forearm bands stack end to end, y −1..3, 3..7 and 7..11, and widen 9, 10, 11,
        // so each band is half a unit larger on every side than the one above.
        HFore1 = new ModelRenderer(this, 256, 260);
        HFore1.setRotationPoint(0F, 0F, 0F);
        HFore1.addBox(-4.5F, -1F, -4.5F, 9, 4, 9, 0.0F);
        ArmRight02.addChild(HFore1);
        HFore1Glow = glowTwin(HFore1, 293, 260, -4.5F, -1F, -4.5F, 9, 4, 9, false);
        HFore2 = new ModelRenderer(this, 313, 230);
        HFore2.setRotationPoint(0F, 0F, 0F);
        HFore2.addBox(-5F, 3F, -5F, 10, 4, 10, 0.0F);
        ArmRight02.addChild(HFore2);
        HFore2Glow = glowTwin(HFore2, 354, 230, -5F, 3F, -5F, 10, 4, 10, false);
        HFore3 = new ModelRenderer(this, 256, 214);
        HFore3.setRotationPoint(0F, 0F, 0F);
        HFore3.addBox(-5.5F, 7F, -5.5F, 11, 4, 11, 0.0F);
        ArmRight02.addChild(HFore3);
        HFore3Glow = glowTwin(HFore3, 301, 214, -5.5F, 7F, -5.5F, 11, 4, 11, false);
        
        // HPalm spans y −0.5..5.5 under HandRight, 10×10 in x and z; the fingers pivot at its
        // bottom face.
        HPalm = new ModelRenderer(this, 416, 163);
        HPalm.setRotationPoint(0F, 0F, 0F);
        HPalm.addBox(-5F, -0.5F, -5F, 10, 6, 10, 0.0F);
        HandRight.addChild(HPalm);
        HPalmGlow = glowTwin(HPalm, 457, 163, -5F, -0.5F, -5F, 10, 6, 10, false);
        // Finger pivots sit at the palm's bottom (y 5.5) at z −3.75, −1.25, 1.25, 3.75, 2.5 apart;
        // each 2-deep box spans z −1.25..0.75 around its pivot, leaving 0.5 gaps. All four roll
        // −0.35.
        HFinger0 = new ModelRenderer(this, 479, 317);
        HFinger0.setRotationPoint(-2.5F, 5.5F, -3.75F);
        HFinger0.addBox(-2.5F, 0F, -1.25F, 5, 3, 2, 0.0F);
        setRotateAngle(HFinger0, 0F, 0F, -0.35F);
        HPalm.addChild(HFinger0);
        HFinger0Glow = glowTwin(HFinger0, 494, 317, -2.5F, 0F, -1.25F, 5, 3, 2, false);
        // The knuckles sit on the palm's x −5 face at y 4, each at the same z as the finger it
        // matches.
        HKnuck0 = new ModelRenderer(this, 399, 326);
        HKnuck0.setRotationPoint(-5F, 4F, -3.75F);
        HKnuck0.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        HPalm.addChild(HKnuck0);
        HFinger1 = new ModelRenderer(this, 479, 317);
        HFinger1.setRotationPoint(-2.5F, 5.5F, -1.25F);
        HFinger1.addBox(-2.5F, 0F, -1.25F, 5, 3, 2, 0.0F);
        setRotateAngle(HFinger1, 0F, 0F, -0.35F);
        HPalm.addChild(HFinger1);
        HFinger1Glow = glowTwin(HFinger1, 494, 317, -2.5F, 0F, -1.25F, 5, 3, 2, false);
        HKnuck1 = new ModelRenderer(this, 399, 326);
        HKnuck1.setRotationPoint(-5F, 4F, -1.25F);
        HKnuck1.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        HPalm.addChild(HKnuck1);
        HFinger2 = new ModelRenderer(this, 479, 317);
        HFinger2.setRotationPoint(-2.5F, 5.5F, 1.25F);
        HFinger2.addBox(-2.5F, 0F, -1.25F, 5, 3, 2, 0.0F);
        setRotateAngle(HFinger2, 0F, 0F, -0.35F);
        HPalm.addChild(HFinger2);
        HFinger2Glow = glowTwin(HFinger2, 494, 317, -2.5F, 0F, -1.25F, 5, 3, 2, false);
        HKnuck2 = new ModelRenderer(this, 399, 326);
        HKnuck2.setRotationPoint(-5F, 4F, 1.25F);
        HKnuck2.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        HPalm.addChild(HKnuck2);
        HFinger3 = new ModelRenderer(this, 479, 317);
        HFinger3.setRotationPoint(-2.5F, 5.5F, 3.75F);
        HFinger3.addBox(-2.5F, 0F, -1.25F, 5, 3, 2, 0.0F);
        setRotateAngle(HFinger3, 0F, 0F, -0.35F);
        HPalm.addChild(HFinger3);
        HFinger3Glow = glowTwin(HFinger3, 494, 317, -2.5F, 0F, -1.25F, 5, 3, 2, false);
        HKnuck3 = new ModelRenderer(this, 399, 326);
        HKnuck3.setRotationPoint(-5F, 4F, 3.75F);
        HKnuck3.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        HPalm.addChild(HKnuck3);
        // HThumb is on the opposite side of the palm from the knuckles (x 3.5) and toward the
        // front (z −4.5), with pitch −0.5 and roll −0.4.
        HThumb = new ModelRenderer(this, 491, 297);
        HThumb.setRotationPoint(3.5F, 3.0F, -4.5F);
        HThumb.addBox(-1.5F, 0F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(HThumb, -0.5F, 0F, -0.4F);
        HPalm.addChild(HThumb);
        HThumbGlow = glowTwin(HThumb, 361, 307, -1.5F, 0F, -1.5F, 3, 5, 3, false);

        // HChainArmL (y 4..6 on ArmLeft01), HChainArmL2 (y 5..7 on ArmLeft02) and KChainArmR all
        // use texture offset 478,286 and the same 7×2×7 size.
        HChainArmL = new ModelRenderer(this, 478, 286);
        HChainArmL.setRotationPoint(0F, 0F, 0F);
        HChainArmL.addBox(-3.5F, 4F, -3.5F, 7, 2, 7, 0.0F);
        ArmLeft01.addChild(HChainArmL);
        HChainArmL2 = new ModelRenderer(this, 478, 286);
        HChainArmL2.setRotationPoint(0F, 0F, 0F);
        HChainArmL2.addBox(-3.5F, 5F, -3.5F, 7, 2, 7, 0.0F);
        ArmLeft02.addChild(HChainArmL2);
        KChainArmR = new ModelRenderer(this, 478, 286);
        KChainArmR.setRotationPoint(0F, 0F, 0F);
        KChainArmR.addBox(-3.5F, 4F, -3.5F, 7, 2, 7, 0.0F);
        ArmRight01.addChild(KChainArmR);

        // YShoulder spans x −7..5, extending two units further on the negative side, and y −5..3
        // over ArmRight01's pivot.
        YShoulder = new ModelRenderer(this, 330, 46);
        YShoulder.setRotationPoint(0F, 0F, 0F);
        YShoulder.addBox(-7F, -5F, -6F, 12, 8, 12, 0.0F);
        ArmRight01.addChild(YShoulder);
        YShoulderGlow = glowTwin(YShoulder, 379, 46, -7F, -5F, -6F, 12, 8, 12, false);
        // Each Y spike is a two-piece chain: the tip pivots at the spike's full length (−6, −7 or
        // −5, matching the box heights) and adds the same −0.2 pitch and −0.15 roll on top of the
        // spike's own angles.
        YSpike0 = new ModelRenderer(this, 504, 297);
        YSpike0.setRotationPoint(-5F, -4.5F, -2F);
        YSpike0.addBox(-1F, -6F, -1F, 2, 6, 2, 0.0F);
        setRotateAngle(YSpike0, -0.25F, 0F, -0.75F);
        YShoulder.addChild(YSpike0);
        // The 1×4×1 tip box uses texture 507,286; all three tips share it.
        YSpike0t = new ModelRenderer(this, 507, 286);
        YSpike0t.setRotationPoint(0F, -6F, 0F);
        YSpike0t.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(YSpike0t, -0.2F, 0F, -0.15F);
        YSpike0.addChild(YSpike0t);
        YSpike1 = new ModelRenderer(this, 502, 180);
        YSpike1.setRotationPoint(-2F, -4.5F, 2.5F);
        YSpike1.addBox(-1F, -7F, -1F, 2, 7, 2, 0.0F);
        setRotateAngle(YSpike1, -0.5F, 0F, -0.35F);
        YShoulder.addChild(YSpike1);
        YSpike1t = new ModelRenderer(this, 507, 286);
        YSpike1t.setRotationPoint(0F, -7F, 0F);
        YSpike1t.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(YSpike1t, -0.2F, 0F, -0.15F);
        YSpike1.addChild(YSpike1t);
        YSpike2 = new ModelRenderer(this, 286, 317);
        YSpike2.setRotationPoint(-6F, -1F, 3.5F);
        YSpike2.addBox(-1F, -5F, -1F, 2, 5, 2, 0.0F);
        setRotateAngle(YSpike2, -0.6F, 0F, -1F);
        YShoulder.addChild(YSpike2);
        YSpike2t = new ModelRenderer(this, 507, 286);
        YSpike2t.setRotationPoint(0F, -5F, 0F);
        YSpike2t.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(YSpike2t, -0.2F, 0F, -0.15F);
        YSpike2.addChild(YSpike2t);
        
        // YUpper1 (y 2..6, 10 wide) and YUpper2 (y 5.5..10.5, 11 wide) overlap by half a unit, and
        // both sit on ArmRight01 under YShoulder.
        YUpper1 = new ModelRenderer(this, 395, 230);
        YUpper1.setRotationPoint(0F, 0F, 0F);
        YUpper1.addBox(-5F, 2F, -5F, 10, 4, 10, 0.0F);
        ArmRight01.addChild(YUpper1);
        YUpper1Glow = glowTwin(YUpper1, 436, 230, -5F, 2F, -5F, 10, 4, 10, false);
        YUpper2 = new ModelRenderer(this, 256, 180);
        YUpper2.setRotationPoint(0F, 0F, 0F);
        YUpper2.addBox(-5.5F, 5.5F, -5.5F, 11, 5, 11, 0.0F);
        ArmRight01.addChild(YUpper2);
        YUpper2Glow = glowTwin(YUpper2, 301, 180, -5.5F, 5.5F, -5.5F, 11, 5, 11, false);
        // YBoneU pivots at x −5.5, YUpper2's outer face, and rolls 0.25.
        YBoneU = new ModelRenderer(this, 477, 230);
        YBoneU.setRotationPoint(-5.5F, 6F, 0F);
        YBoneU.addBox(-1.5F, -3F, -4F, 2, 6, 8, 0.0F);
        setRotateAngle(YBoneU, 0F, 0F, 0.25F);
        ArmRight01.addChild(YBoneU);

        // The Y forearm bands widen 12, 13, 14 and overlap by half a unit: y −1..4, 3.5..7.5 and
        // 7..11.
        YFore1 = new ModelRenderer(this, 256, 127);
        YFore1.setRotationPoint(0F, 0.0F, 0F);
        YFore1.addBox(-6F, -1F, -6F, 12, 5, 12, 0.0F);
        ArmRight02.addChild(YFore1);
        YFore1Glow = glowTwin(YFore1, 305, 127, -6F, -1F, -6F, 12, 5, 12, false);
        YFore2 = new ModelRenderer(this, 354, 127);
        YFore2.setRotationPoint(0F, 0.0F, 0F);
        YFore2.addBox(-6.5F, 3.5F, -6.5F, 13, 4, 13, 0.0F);
        ArmRight02.addChild(YFore2);
        YFore2Glow = glowTwin(YFore2, 407, 127, -6.5F, 3.5F, -6.5F, 13, 4, 13, false);
        YFore3 = new ModelRenderer(this, 256, 108);
        YFore3.setRotationPoint(0F, 0.0F, 0F);
        YFore3.addBox(-7F, 7F, -7F, 14, 4, 14, 0.0F);
        ArmRight02.addChild(YFore3);
        YFore3Glow = glowTwin(YFore3, 313, 108, -7F, 7F, -7F, 14, 4, 14, false);
        // The forearm bones sit at x −7 and −7.5, on or past the bands' negative faces, with rolls
        // 0.2 and 0.15; they are direct children of ArmRight02, not of the bands.
        YBoneF1 = new ModelRenderer(this, 256, 245);
        YBoneF1.setRotationPoint(-7F, 2F, 0F);
        YBoneF1.addBox(-1.5F, -2.5F, -4.5F, 2, 5, 9, 0.0F);
        setRotateAngle(YBoneF1, 0F, 0F, 0.2F);
        ArmRight02.addChild(YBoneF1);
        YBoneF2 = new ModelRenderer(this, 256, 245);
        YBoneF2.setRotationPoint(-7.5F, 7.5F, 0F);
        YBoneF2.addBox(-1.5F, -2.5F, -4.5F, 2, 5, 9, 0.0F);
        setRotateAngle(YBoneF2, 0F, 0F, 0.15F);
        ArmRight02.addChild(YBoneF2);

        // YPalm is 14×6×14 at y −1..5 under HandRight; the four fingers pivot at its bottom face y
        // 5.
        YPalm = new ModelRenderer(this, 428, 46);
        YPalm.setRotationPoint(0F, 0F, 0F);
        YPalm.addBox(-7F, -1F, -7F, 14, 6, 14, 0.0F);
        HandRight.addChild(YPalm);
        YPalmGlow = glowTwin(YPalm, 256, 67, -7F, -1F, -7F, 14, 6, 14, false);
        // YKnuckle is a child of YPalm spanning x −8..−5 and nearly all of the palm's z range (13
        // of 14).
        YKnuckle = new ModelRenderer(this, 346, 180);
        YKnuckle.setRotationPoint(0F, 0F, 0F);
        YKnuckle.addBox(-8F, 2.5F, -6.5F, 3, 3, 13, 0.0F);
        YPalm.addChild(YKnuckle);

        // Each Y finger is a three-piece chain with lengths 5, 6 and 8, where every child pivots
        // at the end of its parent's box (y 5, then 6). The rolls −0.3, −0.4 and −0.5 are all
        // about z, so they add to −1.2 radians from palm to tip.
        YF0a = new ModelRenderer(this, 374, 307);
        YF0a.setRotationPoint(-1F, 5F, -5F);
        YF0a.addBox(-1.5F, 0F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(YF0a, 0F, 0F, -0.3F);
        YPalm.addChild(YF0a);
        YF0aGlow = glowTwin(YF0a, 387, 307, -1.5F, 0F, -1.5F, 3, 5, 3, false);
        YF0b = new ModelRenderer(this, 400, 307);
        YF0b.setRotationPoint(0F, 5F, 0F);
        YF0b.addBox(-1.5F, 0F, -1F, 3, 6, 2, 0.0F);
        setRotateAngle(YF0b, 0F, 0F, -0.4F);
        YF0a.addChild(YF0b);
        YF0bGlow = glowTwin(YF0b, 411, 307, -1.5F, 0F, -1F, 3, 6, 2, false);
        YF0c = new ModelRenderer(this, 503, 145);
        YF0c.setRotationPoint(0F, 6F, 0F);
        YF0c.addBox(-1F, 0F, -1F, 2, 8, 2, 0.0F);
        setRotateAngle(YF0c, 0F, 0F, -0.5F);
        YF0b.addChild(YF0c);
        YF0cGlow = glowTwin(YF0c, 498, 163, -1F, 0F, -1F, 2, 8, 2, false);
        
        // The second finger sits at z −1.7; the full row is −5, −1.7, 1.7, 5 across the 14-wide
        // palm.
        YF1a = new ModelRenderer(this, 374, 307);
        YF1a.setRotationPoint(-1F, 5F, -1.7F);
        YF1a.addBox(-1.5F, 0F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(YF1a, 0F, 0F, -0.3F);
        YPalm.addChild(YF1a);
        YF1aGlow = glowTwin(YF1a, 387, 307, -1.5F, 0F, -1.5F, 3, 5, 3, false);
        YF1b = new ModelRenderer(this, 400, 307);
        YF1b.setRotationPoint(0F, 5F, 0F);
        YF1b.addBox(-1.5F, 0F, -1F, 3, 6, 2, 0.0F);
        setRotateAngle(YF1b, 0F, 0F, -0.4F);
        YF1a.addChild(YF1b);
        YF1bGlow = glowTwin(YF1b, 411, 307, -1.5F, 0F, -1F, 3, 6, 2, false);
        YF1c = new ModelRenderer(this, 503, 145);
        YF1c.setRotationPoint(0F, 6F, 0F);
        YF1c.addBox(-1F, 0F, -1F, 2, 8, 2, 0.0F);
        setRotateAngle(YF1c, 0F, 0F, -0.5F);
        YF1b.addChild(YF1c);
        YF1cGlow = glowTwin(YF1c, 498, 163, -1F, 0F, -1F, 2, 8, 2, false);
        
        YF2a = new ModelRenderer(this, 374, 307);
        YF2a.setRotationPoint(-1F, 5F, 1.7F);
        YF2a.addBox(-1.5F, 0F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(YF2a, 0F, 0F, -0.3F);
        YPalm.addChild(YF2a);
        YF2aGlow = glowTwin(YF2a, 387, 307, -1.5F, 0F, -1.5F, 3, 5, 3, false);
        YF2b = new ModelRenderer(this, 400, 307);
        YF2b.setRotationPoint(0F, 5F, 0F);
        YF2b.addBox(-1.5F, 0F, -1F, 3, 6, 2, 0.0F);
        setRotateAngle(YF2b, 0F, 0F, -0.4F);
        YF2a.addChild(YF2b);
        YF2bGlow = glowTwin(YF2b, 411, 307, -1.5F, 0F, -1F, 3, 6, 2, false);
        YF2c = new ModelRenderer(this, 503, 145);
        YF2c.setRotationPoint(0F, 6F, 0F);
        YF2c.addBox(-1F, 0F, -1F, 2, 8, 2, 0.0F);
        setRotateAngle(YF2c, 0F, 0F, -0.5F);
        YF2b.addChild(YF2c);
        YF2cGlow = glowTwin(YF2c, 498, 163, -1F, 0F, -1F, 2, 8, 2, false);
        
        YF3a = new ModelRenderer(this, 374, 307);
        YF3a.setRotationPoint(-1F, 5F, 5F);
        YF3a.addBox(-1.5F, 0F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(YF3a, 0F, 0F, -0.3F);
        YPalm.addChild(YF3a);
        YF3aGlow = glowTwin(YF3a, 387, 307, -1.5F, 0F, -1.5F, 3, 5, 3, false);
        YF3b = new ModelRenderer(this, 400, 307);
        YF3b.setRotationPoint(0F, 5F, 0F);
        YF3b.addBox(-1.5F, 0F, -1F, 3, 6, 2, 0.0F);
        setRotateAngle(YF3b, 0F, 0F, -0.4F);
        YF3a.addChild(YF3b);
        YF3bGlow = glowTwin(YF3b, 411, 307, -1.5F, 0F, -1F, 3, 6, 2, false);
        YF3c = new ModelRenderer(this, 503, 145);
        YF3c.setRotationPoint(0F, 6F, 0F);
        YF3c.addBox(-1F, 0F, -1F, 2, 8, 2, 0.0F);
        setRotateAngle(YF3c, 0F, 0F, -0.5F);
        YF3b.addChild(YF3c);
        YF3cGlow = glowTwin(YF3c, 498, 163, -1F, 0F, -1F, 2, 8, 2, false);
        
        // The Y thumb pivots at x 5, the side opposite YKnuckle, near the front (z −5.5), with
        // pitch −0.6 and roll −0.3.
        YThumbA = new ModelRenderer(this, 374, 307);
        YThumbA.setRotationPoint(5F, 3F, -5.5F);
        YThumbA.addBox(-1.5F, 0F, -1.5F, 3, 5, 3, 0.0F);
        setRotateAngle(YThumbA, -0.6F, 0F, -0.3F);
        YPalm.addChild(YThumbA);
        YThumbAGlow = glowTwin(YThumbA, 387, 307, -1.5F, 0F, -1.5F, 3, 5, 3, false);
        // YThumbB pivots at y 5, the end of YThumbA's 5-tall box, and adds a further −0.5 pitch.
        YThumbB = new ModelRenderer(this, 498, 214);
        YThumbB.setRotationPoint(0F, 5F, 0F);
        YThumbB.addBox(-1F, 0F, -1F, 2, 7, 2, 0.0F);
        setRotateAngle(YThumbB, -0.5F, 0F, 0F);
        YThumbA.addChild(YThumbB);
        YThumbBGlow = glowTwin(YThumbB, 498, 230, -1F, 0F, -1F, 2, 7, 2, false);

        // The YCube pieces set glow on themselves instead of getting twins. Sizes are 1, 2 or 3
        // units, and the texture offset follows the size: 297,332 for size 1, 408,326 for size 2,
        // 388,317 for size 3.
        YCube0 = new ModelRenderer(this, 408, 326);
        YCube0.setRotationPoint(-11F, -6F, -2F);
        YCube0.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        YCube0.glow = true;
        ArmRight01.addChild(YCube0);
        // Every cube hangs from ArmRight01 even at y 38, far below that part's own box, so the
        // cubes follow the upper arm only and do not follow ArmRight02 or HandRight.
        YCube1 = new ModelRenderer(this, 297, 332);
        YCube1.setRotationPoint(-13F, 3F, 4F);
        YCube1.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 1, 0.0F);
        YCube1.glow = true;
        ArmRight01.addChild(YCube1);
        YCube2 = new ModelRenderer(this, 388, 317);
        YCube2.setRotationPoint(-10F, 12F, -6F);
        YCube2.addBox(-1.5F, -1.5F, -1.5F, 3, 3, 3, 0.0F);
        YCube2.glow = true;
        ArmRight01.addChild(YCube2);
        YCube3 = new ModelRenderer(this, 297, 332);
        YCube3.setRotationPoint(-14F, 18F, 1F);
        YCube3.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 1, 0.0F);
        YCube3.glow = true;
        ArmRight01.addChild(YCube3);
        YCube4 = new ModelRenderer(this, 408, 326);
        YCube4.setRotationPoint(-9F, 26F, -8F);
        YCube4.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        YCube4.glow = true;
        ArmRight01.addChild(YCube4);
        YCube5 = new ModelRenderer(this, 297, 332);
        YCube5.setRotationPoint(-12F, 33F, 3F);
        YCube5.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 1, 0.0F);
        YCube5.glow = true;
        ArmRight01.addChild(YCube5);
        YCube6 = new ModelRenderer(this, 297, 332);
        YCube6.setRotationPoint(-4F, -10F, 6F);
        YCube6.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 1, 0.0F);
        YCube6.glow = true;
        ArmRight01.addChild(YCube6);
        YCube7 = new ModelRenderer(this, 408, 326);
        YCube7.setRotationPoint(2F, -8F, -6F);
        YCube7.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        YCube7.glow = true;
        ArmRight01.addChild(YCube7);
        YCube8 = new ModelRenderer(this, 408, 326);
        YCube8.setRotationPoint(-16F, 9F, -3F);
        YCube8.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        YCube8.glow = true;
        ArmRight01.addChild(YCube8);
        YCube9 = new ModelRenderer(this, 297, 332);
        YCube9.setRotationPoint(-7F, 38F, -4F);
        YCube9.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 1, 0.0F);
        YCube9.glow = true;
        ArmRight01.addChild(YCube9);
        YCube10 = new ModelRenderer(this, 297, 332);
        YCube10.setRotationPoint(4F, 30F, -7F);
        YCube10.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 1, 0.0F);
        YCube10.glow = true;
        ArmRight01.addChild(YCube10);
        YCube11 = new ModelRenderer(this, 408, 326);
        YCube11.setRotationPoint(-15F, 26F, 6F);
        YCube11.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        YCube11.glow = true;
        ArmRight01.addChild(YCube11);

        // OTurretL pivots on BodyMain at (11, −18.5, 2), outside the torso's x edge; its box spans
        // x −5..5, y −6..0 and z −5.5..5.5 around that point.
        OTurretL = new ModelRenderer(this, 460, 127);
        OTurretL.setRotationPoint(11F, -18.5F, 2F);
        OTurretL.addBox(-5F, -6F, -5.5F, 10, 6, 11, 0.0F);
        BodyMain.addChild(OTurretL);
        OTurretLGlow = glowTwin(OTurretL, 256, 145, -5F, -6F, -5.5F, 10, 6, 11, false);
        // The base (y −0.5..1.5) reaches below the turret box, and the roof (y −7..−6) sits
        // directly on its top face.
        OTurretLBase = new ModelRenderer(this, 467, 274);
        OTurretLBase.setRotationPoint(0F, 0F, 0F);
        OTurretLBase.addBox(-4F, -0.5F, -4F, 8, 2, 8, 0.0F);
        OTurretL.addChild(OTurretLBase);
        OTurretLRoof = new ModelRenderer(this, 256, 286);
        OTurretLRoof.setRotationPoint(0F, 0F, 0F);
        OTurretLRoof.addBox(-4F, -7F, -4F, 8, 1, 9, 0.0F);
        OTurretL.addChild(OTurretLRoof);
        // Barrel pivots sit at y −3, the middle of the turret's height, and z −5, half a unit
        // inside the turret's front face at −5.5. The box runs 14 units toward −z and the −0.3
        // pitch tilts the whole barrel about that pivot. The three barrels sit at x −3, 0 and 3.
        OBarrelL1 = new ModelRenderer(this, 379, 180);
        OBarrelL1.setRotationPoint(-3F, -3F, -5F);
        OBarrelL1.addBox(-1F, -1F, -14F, 2, 2, 14, 0.0F);
        setRotateAngle(OBarrelL1, -0.3F, 0F, 0F);
        OTurretL.addChild(OBarrelL1);
        // The breech piece shares the barrel's pivot and spans z −3..0, a 3×3 sleeve around the
        // 2×2 barrel's back end.
        OBarrelL1b = new ModelRenderer(this, 401, 317);
        OBarrelL1b.setRotationPoint(0F, 0F, 0F);
        OBarrelL1b.addBox(-1.5F, -1.5F, -3F, 3, 3, 3, 0.0F);
        OBarrelL1.addChild(OBarrelL1b);
        // The muzzle pivots at z −14, the barrel's far end, and its box z −1..0 covers the
        // barrel's last unit.
        OBarrelL1m = new ModelRenderer(this, 417, 326);
        OBarrelL1m.setRotationPoint(0F, 0F, -14F);
        OBarrelL1m.addBox(-1.5F, -1.5F, -1F, 3, 3, 1, 0.0F);
        OBarrelL1.addChild(OBarrelL1m);
        OBarrelL2 = new ModelRenderer(this, 379, 180);
        // The int literal −3 is widened to float, so this pivot is the same as −3F.
        OBarrelL2.setRotationPoint(0F, -3, -5F);
        OBarrelL2.addBox(-1F, -1F, -14F, 2, 2, 14, 0.0F);
        setRotateAngle(OBarrelL2, -0.3F, 0F, 0F);
        OTurretL.addChild(OBarrelL2);
        OBarrelL2b = new ModelRenderer(this, 401, 317);
        OBarrelL2b.setRotationPoint(0F, 0F, 0F);
        OBarrelL2b.addBox(-1.5F, -1.5F, -3F, 3, 3, 3, 0.0F);
        OBarrelL2.addChild(OBarrelL2b);
        OBarrelL2m = new ModelRenderer(this, 417, 326);
        OBarrelL2m.setRotationPoint(0F, 0F, -14F);
        OBarrelL2m.addBox(-1.5F, -1.5F, -1F, 3, 3, 1, 0.0F);
        OBarrelL2.addChild(OBarrelL2m);
        OBarrelL3 = new ModelRenderer(this, 379, 180);
        OBarrelL3.setRotationPoint(3F, -3, -5F);
        OBarrelL3.addBox(-1F, -1F, -14F, 2, 2, 14, 0.0F);
        setRotateAngle(OBarrelL3, -0.3F, 0F, 0F);
        OTurretL.addChild(OBarrelL3);
        OBarrelL3b = new ModelRenderer(this, 401, 317);
        OBarrelL3b.setRotationPoint(0F, 0F, 0F);
        OBarrelL3b.addBox(-1.5F, -1.5F, -3F, 3, 3, 3, 0.0F);
        OBarrelL3.addChild(OBarrelL3b);
        OBarrelL3m = new ModelRenderer(this, 417, 326);
        OBarrelL3m.setRotationPoint(0F, 0F, -14F);
        OBarrelL3m.addBox(-1.5F, -1.5F, -1F, 3, 3, 1, 0.0F);
        OBarrelL3.addChild(OBarrelL3m);
        
        // OTurretR sets mirror and sits at x −11; its barrels keep the same x positions −3, 0 and
        // 3 as the left turret's, which is already a symmetric set.
        OTurretR = new ModelRenderer(this, 460, 127);
        OTurretR.mirror = true;
        OTurretR.setRotationPoint(-11F, -18.5F, 2F);
        OTurretR.addBox(-5F, -6F, -5.5F, 10, 6, 11, 0.0F);
        BodyMain.addChild(OTurretR);
        OTurretRGlow = glowTwin(OTurretR, 256, 145, -5F, -6F, -5.5F, 10, 6, 11, true);
        // OTurretRBase is not mirrored while OTurretRRoof is; both copy the left turret's boxes.
        OTurretRBase = new ModelRenderer(this, 467, 274);
        OTurretRBase.setRotationPoint(0F, 0F, 0F);
        OTurretRBase.addBox(-4F, -0.5F, -4F, 8, 2, 8, 0.0F);
        OTurretR.addChild(OTurretRBase);
        OTurretRRoof = new ModelRenderer(this, 256, 286);
        OTurretRRoof.mirror = true;
        OTurretRRoof.setRotationPoint(0F, 0F, 0F);
        OTurretRRoof.addBox(-4F, -7F, -4F, 8, 1, 9, 0.0F);
        OTurretR.addChild(OTurretRRoof);
        // The right barrels and their breech and muzzle pieces repeat the left coordinates and
        // pitch exactly.
        OBarrelR1 = new ModelRenderer(this, 379, 180);
        OBarrelR1.setRotationPoint(-3F, -3F, -5F);
        OBarrelR1.addBox(-1F, -1F, -14F, 2, 2, 14, 0.0F);
        setRotateAngle(OBarrelR1, -0.3F, 0F, 0F);
        OTurretR.addChild(OBarrelR1);
        OBarrelR1b = new ModelRenderer(this, 401, 317);
        OBarrelR1b.setRotationPoint(0F, 0F, 0F);
        OBarrelR1b.addBox(-1.5F, -1.5F, -3F, 3, 3, 3, 0.0F);
        OBarrelR1.addChild(OBarrelR1b);
        OBarrelR1m = new ModelRenderer(this, 417, 326);
        OBarrelR1m.setRotationPoint(0F, 0F, -14F);
        OBarrelR1m.addBox(-1.5F, -1.5F, -1F, 3, 3, 1, 0.0F);
        OBarrelR1.addChild(OBarrelR1m);
        OBarrelR2 = new ModelRenderer(this, 379, 180);
        OBarrelR2.setRotationPoint(0F, -3, -5F);
        OBarrelR2.addBox(-1F, -1F, -14F, 2, 2, 14, 0.0F);
        setRotateAngle(OBarrelR2, -0.3F, 0F, 0F);
        OTurretR.addChild(OBarrelR2);
        OBarrelR2b = new ModelRenderer(this, 401, 317);
        OBarrelR2b.setRotationPoint(0F, 0F, 0F);
        OBarrelR2b.addBox(-1.5F, -1.5F, -3F, 3, 3, 3, 0.0F);
        OBarrelR2.addChild(OBarrelR2b);
        OBarrelR2m = new ModelRenderer(this, 417, 326);
        OBarrelR2m.setRotationPoint(0F, 0F, -14F);
        OBarrelR2m.addBox(-1.5F, -1.5F, -1F, 3, 3, 1, 0.0F);
        OBarrelR2.addChild(OBarrelR2m);
        OBarrelR3 = new ModelRenderer(this, 379, 180);
        OBarrelR3.setRotationPoint(3F, -3, -5F);
        OBarrelR3.addBox(-1F, -1F, -14F, 2, 2, 14, 0.0F);
        setRotateAngle(OBarrelR3, -0.3F, 0F, 0F);
        OTurretR.addChild(OBarrelR3);
        OBarrelR3b = new ModelRenderer(this, 401, 317);
        OBarrelR3b.setRotationPoint(0F, 0F, 0F);
        OBarrelR3b.addBox(-1.5F, -1.5F, -3F, 3, 3, 3, 0.0F);
        OBarrelR3.addChild(OBarrelR3b);
        OBarrelR3m = new ModelRenderer(this, 417, 326);
        OBarrelR3m.setRotationPoint(0F, 0F, -14F);
        OBarrelR3m.addBox(-1.5F, -1.5F, -1F, 3, 3, 1, 0.0F);
        OBarrelR3.addChild(OBarrelR3m);
        // APack pivots at (6, −17, 4.5) with its box running x −6..6, so in BodyMain space it
        // covers x 0..12, y −17..−5 and z 4.5..9.5.
        APack = new ModelRenderer(this, 299, 145);
        APack.setRotationPoint(6F, -17F, 4.5F);
        APack.addBox(-6F, 0F, 0F, 12, 12, 5, 0.0F);
        BodyMain.addChild(APack);
        APackGlow = glowTwin(APack, 334, 145, -6F, 0F, 0F, 12, 12, 5, false);
        // The towers pivot at pack x 7 and 1 (BodyMain x 13 and 7), at y 1 near the pack's top;
        // each box runs upward 4 units from there.
        ATower0 = new ModelRenderer(this, 291, 286);
        ATower0.setRotationPoint(7F, 1F, 2.5F);
        ATower0.addBox(-3F, -4F, -3F, 6, 4, 6, 0.0F);
        // The 1.15 scale is set only on ATower0 and ATower1; glowTwin sets no scale on the twin it
        // makes.
        ATower0.scaleX = 1.15F;
        ATower0.scaleY = 1.15F;
        ATower0.scaleZ = 1.15F;
        setRotateAngle(ATower0, 0F, 0F, -0.15F);
        APack.addChild(ATower0);
        ATower0Glow = glowTwin(ATower0, 316, 286, -3F, -4F, -3F, 6, 4, 6, false);
        // Each tower is a three-level chain: the column pivots at y −4, the top of the tower box,
        // and the head pivots at y −10, the top of the 10-tall column.
        ATower0Col = new ModelRenderer(this, 469, 197);
        ATower0Col.setRotationPoint(0F, -4F, 0F);
        ATower0Col.addBox(-2.5F, -10F, -2.5F, 5, 10, 5, 0.0F);
        ATower0.addChild(ATower0Col);
        ATower0ColGlow = glowTwin(ATower0Col, 490, 197, -2.5F, -10F, -2.5F, 5, 10, 5, false);
        // The tower head spans z −3.5..3.5, half a unit deeper than the tower box, and its twin
        // hangs from it.
        ATower0Head = new ModelRenderer(this, 351, 274);
        ATower0Head.setRotationPoint(0F, -10F, 0F);
        ATower0Head.addBox(-3F, -4F, -3.5F, 6, 4, 7, 0.0F);
        ATower0Col.addChild(ATower0Head);
        ATower0HeadGlow = glowTwin(ATower0Head, 378, 274, -3F, -4F, -3.5F, 6, 4, 7, false);
        // The two gun posts pivot at the head's top (y −4) at x ±1.5 and rise 7 units; they have
        // no glow twins.
        ATower0G0 = new ModelRenderer(this, 501, 245);
        ATower0G0.setRotationPoint(-1.5F, -4F, -0.5F);
        ATower0G0.addBox(-1F, -7F, -1F, 2, 7, 2, 0.0F);
        ATower0Head.addChild(ATower0G0);
        ATower0G1 = new ModelRenderer(this, 501, 245);
        ATower0G1.setRotationPoint(1.5F, -4F, -0.5F);
        ATower0G1.addBox(-1F, -7F, -1F, 2, 7, 2, 0.0F);
        ATower0Head.addChild(ATower0G1);
        
        // ATower1 copies ATower0's boxes and chain; it differs only in pivot x 1 and a smaller
        // roll of −0.05 against −0.15.
        ATower1 = new ModelRenderer(this, 291, 286);
        ATower1.setRotationPoint(1F, 1F, 2.5F);
        ATower1.addBox(-3F, -4F, -3F, 6, 4, 6, 0.0F);
        ATower1.scaleX = 1.15F;
        ATower1.scaleY = 1.15F;
        ATower1.scaleZ = 1.15F;
        setRotateAngle(ATower1, 0F, 0F, -0.05F);
        APack.addChild(ATower1);
        ATower1Glow = glowTwin(ATower1, 316, 286, -3F, -4F, -3F, 6, 4, 6, false);
        ATower1Col = new ModelRenderer(this, 469, 197);
        ATower1Col.setRotationPoint(0F, -4F, 0F);
        ATower1Col.addBox(-2.5F, -10F, -2.5F, 5, 10, 5, 0.0F);
        ATower1.addChild(ATower1Col);
        ATower1ColGlow = glowTwin(ATower1Col, 490, 197, -2.5F, -10F, -2.5F, 5, 10, 5, false);
        ATower1Head = new ModelRenderer(this, 351, 274);
        ATower1Head.setRotationPoint(0F, -10F, 0F);
        ATower1Head.addBox(-3F, -4F, -3.5F, 6, 4, 7, 0.0F);
        ATower1Col.addChild(ATower1Head);
        ATower1HeadGlow = glowTwin(ATower1Head, 378, 274, -3F, -4F, -3.5F, 6, 4, 7, false);
        ATower1G0 = new ModelRenderer(this, 501, 245);
        ATower1G0.setRotationPoint(-1.5F, -4F, -0.5F);
        ATower1G0.addBox(-1F, -7F, -1F, 2, 7, 2, 0.0F);
        ATower1Head.addChild(ATower1G0);
        ATower1G1 = new ModelRenderer(this, 501, 245);
        ATower1G1.setRotationPoint(1.5F, -4F, -0.5F);
        ATower1G1.addBox(-1F, -7F, -1F, 2, 7, 2, 0.0F);
        ATower1Head.addChild(ATower1G1);

        // The flag pole pivots at pack y 11, near the bottom of the pack's 12-tall box, and its
        // box runs 16 units in +y, so it hangs downward before the 0.35 pitch and −0.6 roll tilt
        // it.
        AFlagPole = new ModelRenderer(this, 502, 0);
        AFlagPole.setRotationPoint(6F, 11F, 3F);
        AFlagPole.addBox(-0.5F, 0F, -0.5F, 1, 16, 1, 0.0F);
        setRotateAngle(AFlagPole, 0.35F, 0F, -0.6F);
        APack.addChild(AFlagPole);
        // The tip pivots at y 16, the end of the pole's box.
        AFlagTip = new ModelRenderer(this, 426, 326);
        AFlagTip.setRotationPoint(0F, 16F, 0F);
        AFlagTip.addBox(-1F, 0F, -1F, 2, 2, 2, 0.0F);
        AFlagPole.addChild(AFlagTip);
        // AFlag pivots at x 0.5, the pole's surface, and spans 8 units out in +x and y 7..14 along
        // the pole.
        AFlag = new ModelRenderer(this, 422, 307);
        AFlag.setRotationPoint(0.5F, 7F, 0F);
        AFlag.addBox(0F, 0F, -0.5F, 8, 7, 1, 0.0F);
        AFlagPole.addChild(AFlag);

        // The shaft pivots at y 2 on HandRight and its 44-tall box spans y −37..7, so 37 units
        // rise above the pivot and 7 hang below.
        AUmbShaft = new ModelRenderer(this, 256, 0);
        AUmbShaft.setRotationPoint(0F, 2F, 0F);
        AUmbShaft.addBox(-0.5F, -37F, -0.5F, 1, 44, 1, 0.0F);
        HandRight.addChild(AUmbShaft);
        AUmbShaftGlow = glowTwin(AUmbShaft, 261, 0, -0.5F, -37F, -0.5F, 1, 44, 1, false);
        // Grip (y 3..6), cap (y 7..8) and anchor (y 8..14) all hang from the shaft; the cap starts
        // at the shaft box's bottom end and the anchor just below it.
        AUmbGrip = new ModelRenderer(this, 326, 326);
        AUmbGrip.setRotationPoint(0F, 3F, 0F);
        AUmbGrip.addBox(-1F, 0F, -1F, 2, 3, 2, 0.0F);
        AUmbShaft.addChild(AUmbGrip);
        AUmbCap = new ModelRenderer(this, 271, 332);
        AUmbCap.setRotationPoint(0F, 7F, 0F);
        AUmbCap.addBox(-1F, 0F, -1F, 2, 1, 2, 0.0F);
        AUmbShaft.addChild(AUmbCap);
        AUmbAnchor = new ModelRenderer(this, 295, 317);
        AUmbAnchor.setRotationPoint(0F, 8F, 0F);
        AUmbAnchor.addBox(-2.5F, 0F, -0.5F, 5, 6, 1, 0.0F);
        AUmbShaft.addChild(AUmbAnchor);
        // The ring sits at y −33, four units below the top end of the shaft box.
        AUmbRing = new ModelRenderer(this, 435, 326);
        AUmbRing.setRotationPoint(0F, -33F, 0F);
        AUmbRing.addBox(-1F, -1F, -1F, 2, 2, 2, 0.0F);
        AUmbShaft.addChild(AUmbRing);
        // AUmbHub gets no addBox call, so it has no geometry of its own and only supplies a pivot
        // at y −37, the top of the shaft box, for the crown, finial, arms and ribs.
        AUmbHub = new ModelRenderer(this, 0, 0);
        AUmbHub.setRotationPoint(0F, -37F, 0F);
        AUmbShaft.addChild(AUmbHub);
        // The crown (y −1.5..0.5) and the finial pivot at −1.5 both sit on the hub; the finial top
        // pivots at −3, the finial box's top end.
        AUmbCrown = new ModelRenderer(this, 341, 286);
        AUmbCrown.setRotationPoint(0F, 0F, 0F);
        AUmbCrown.addBox(-4F, -1.5F, -4F, 8, 2, 8, 0.0F);
        AUmbHub.addChild(AUmbCrown);
        AUmbFinial = new ModelRenderer(this, 335, 326);
        AUmbFinial.setRotationPoint(0F, -1.5F, 0F);
        AUmbFinial.addBox(-1F, -3F, -1F, 2, 3, 2, 0.0F);
        AUmbHub.addChild(AUmbFinial);
        AUmbFinialTop = new ModelRenderer(this, 280, 332);
        AUmbFinialTop.setRotationPoint(0F, -3F, 0F);
        AUmbFinialTop.addBox(-0.5F, -2F, -0.5F, 1, 2, 1, 0.0F);
        AUmbFinial.addChild(AUmbFinialTop);

        // Each arm is a box-less pivot that only sets a yaw. Arm 0 starts at 0.3926991 and each
        // next arm adds 0.7853982, one eighth of a full turn, so the eight yaws run from 0.39 to
        // 5.89 and close the circle. Their small y offsets differ from arm to arm (0, 0.3, 0.03,
        // 0.33, 0.06, 0.36, 0.09, 0.39), so no two panels share a height.
        AUmbArm0 = new ModelRenderer(this, 0, 0);
        AUmbArm0.setRotationPoint(0F, 0F, 0F);
        setRotateAngle(AUmbArm0, 0F, 0.3926991F, 0F);
        AUmbHub.addChild(AUmbArm0);
        // The canopy panel chain: each child pivots at z 8, the far edge of its parent's 8-deep
        // box. Widths grow 8, 13, 19 and the pitches −0.15, −0.18 and −0.24 are all about x, so
        // they add to −0.57 at the outer panel relative to its arm.
        AUmbP0a = new ModelRenderer(this, 256, 297);
        AUmbP0a.setRotationPoint(0F, 0F, 0F);
        AUmbP0a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP0a, -0.15F, 0F, 0F);
        AUmbArm0.addChild(AUmbP0a);
        // Panel b's pivot at z 8 lines it up with panel a's outer edge, so the two meet without a
        // gap at rest.
        AUmbP0b = new ModelRenderer(this, 289, 297);
        AUmbP0b.setRotationPoint(0F, 0F, 8F);
        AUmbP0b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP0b, -0.18F, 0F, 0F);
        AUmbP0a.addChild(AUmbP0b);
        AUmbP0c = new ModelRenderer(this, 332, 297);
        AUmbP0c.setRotationPoint(0F, 0F, 8F);
        AUmbP0c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP0c, -0.24F, 0F, 0F);
        AUmbP0b.addChild(AUmbP0c);
        // Ribs hang from the hub, not from an arm. Rib k's yaw is 0.7853982 × (k+1), which is arm
        // k's yaw plus 0.3926991, so each rib falls midway between two arms. They pivot 0.9 lower
        // than the panels, reuse the panels' pitch series and 8-unit segments, and carry the glow
        // flag themselves.
        AUmbRib0a = new ModelRenderer(this, 387, 297);
        AUmbRib0a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib0a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib0a.glow = true;
        setRotateAngle(AUmbRib0a, -0.15F, 0.7853982F, 0F);
        AUmbHub.addChild(AUmbRib0a);
        AUmbRib0b = new ModelRenderer(this, 387, 297);
        AUmbRib0b.setRotationPoint(0F, 0F, 8F);
        AUmbRib0b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib0b.glow = true;
        setRotateAngle(AUmbRib0b, -0.18F, 0F, 0F);
        AUmbRib0a.addChild(AUmbRib0b);
        AUmbRib0c = new ModelRenderer(this, 387, 297);
        AUmbRib0c.setRotationPoint(0F, 0F, 8F);
        AUmbRib0c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib0c.glow = true;
        setRotateAngle(AUmbRib0c, -0.24F, 0F, 0F);
        AUmbRib0b.addChild(AUmbRib0c);
        // The tip pivots at z 8, the end of the third rib segment, and its box extends 1.5 units
        // beyond.
        AUmbTip0 = new ModelRenderer(this, 285, 332);
        AUmbTip0.setRotationPoint(0F, 0F, 8F);
        AUmbTip0.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib0c.addChild(AUmbTip0);
        // Arm 1 differs from arm 0 in yaw, in y offset (0.3 instead of 0) and in texture offsets.
        AUmbArm1 = new ModelRenderer(this, 0, 0);
        AUmbArm1.setRotationPoint(0F, 0.3F, 0F);
        setRotateAngle(AUmbArm1, 0F, 1.1780972F, 0F);
        AUmbHub.addChild(AUmbArm1);
        // Odd-numbered arms use texture offsets 406,297, 439,297 and 256,307 for their panels,
        // while even-numbered arms use 256,297, 289,297 and 332,297, so neighbouring panels
        // alternate between two texture sets with identical box sizes.
        AUmbP1a = new ModelRenderer(this, 406, 297);
        AUmbP1a.setRotationPoint(0F, 0F, 0F);
        AUmbP1a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP1a, -0.15F, 0F, 0F);
        AUmbArm1.addChild(AUmbP1a);
        AUmbP1b = new ModelRenderer(this, 439, 297);
        AUmbP1b.setRotationPoint(0F, 0F, 8F);
        AUmbP1b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP1b, -0.18F, 0F, 0F);
        AUmbP1a.addChild(AUmbP1b);
        AUmbP1c = new ModelRenderer(this, 256, 307);
        AUmbP1c.setRotationPoint(0F, 0F, 8F);
        AUmbP1c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP1c, -0.24F, 0F, 0F);
        AUmbP1b.addChild(AUmbP1c);
        AUmbRib1a = new ModelRenderer(this, 387, 297);
        AUmbRib1a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib1a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib1a.glow = true;
        setRotateAngle(AUmbRib1a, -0.15F, 1.5707964F, 0F);
        AUmbHub.addChild(AUmbRib1a);
        AUmbRib1b = new ModelRenderer(this, 387, 297);
        AUmbRib1b.setRotationPoint(0F, 0F, 8F);
        AUmbRib1b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib1b.glow = true;
        setRotateAngle(AUmbRib1b, -0.18F, 0F, 0F);
        AUmbRib1a.addChild(AUmbRib1b);
        AUmbRib1c = new ModelRenderer(this, 387, 297);
        AUmbRib1c.setRotationPoint(0F, 0F, 8F);
        AUmbRib1c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib1c.glow = true;
        setRotateAngle(AUmbRib1c, -0.24F, 0F, 0F);
        AUmbRib1b.addChild(AUmbRib1c);
        AUmbTip1 = new ModelRenderer(this, 285, 332);
        AUmbTip1.setRotationPoint(0F, 0F, 8F);
        AUmbTip1.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib1c.addChild(AUmbTip1);
        AUmbArm2 = new ModelRenderer(this, 0, 0);
        // Arm 2's y offset of 0.03 keeps it off arm 0's height 0; the pattern continues in steps
        // of 0.03 for each even and each odd arm.
        AUmbArm2.setRotationPoint(0F, 0.03F, 0F);
        setRotateAngle(AUmbArm2, 0F, 1.9634954F, 0F);
        AUmbHub.addChild(AUmbArm2);
        AUmbP2a = new ModelRenderer(this, 256, 297);
        AUmbP2a.setRotationPoint(0F, 0F, 0F);
        AUmbP2a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP2a, -0.15F, 0F, 0F);
        AUmbArm2.addChild(AUmbP2a);
        AUmbP2b = new ModelRenderer(this, 289, 297);
        AUmbP2b.setRotationPoint(0F, 0F, 8F);
        AUmbP2b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP2b, -0.18F, 0F, 0F);
        AUmbP2a.addChild(AUmbP2b);
        AUmbP2c = new ModelRenderer(this, 332, 297);
        AUmbP2c.setRotationPoint(0F, 0F, 8F);
        AUmbP2c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP2c, -0.24F, 0F, 0F);
        AUmbP2b.addChild(AUmbP2c);
        AUmbRib2a = new ModelRenderer(this, 387, 297);
        AUmbRib2a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib2a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib2a.glow = true;
        setRotateAngle(AUmbRib2a, -0.15F, 2.3561945F, 0F);
        AUmbHub.addChild(AUmbRib2a);
        AUmbRib2b = new ModelRenderer(this, 387, 297);
        AUmbRib2b.setRotationPoint(0F, 0F, 8F);
        AUmbRib2b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib2b.glow = true;
        setRotateAngle(AUmbRib2b, -0.18F, 0F, 0F);
        AUmbRib2a.addChild(AUmbRib2b);
        AUmbRib2c = new ModelRenderer(this, 387, 297);
        AUmbRib2c.setRotationPoint(0F, 0F, 8F);
        AUmbRib2c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib2c.glow = true;
        setRotateAngle(AUmbRib2c, -0.24F, 0F, 0F);
        AUmbRib2b.addChild(AUmbRib2c);
        AUmbTip2 = new ModelRenderer(this, 285, 332);
        AUmbTip2.setRotationPoint(0F, 0F, 8F);
        AUmbTip2.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib2c.addChild(AUmbTip2);
        AUmbArm3 = new ModelRenderer(this, 0, 0);
        AUmbArm3.setRotationPoint(0F, 0.33F, 0F);
        setRotateAngle(AUmbArm3, 0F, 2.7488935F, 0F);
        AUmbHub.addChild(AUmbArm3);
        AUmbP3a = new ModelRenderer(this, 406, 297);
        AUmbP3a.setRotationPoint(0F, 0F, 0F);
        AUmbP3a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP3a, -0.15F, 0F, 0F);
        AUmbArm3.addChild(AUmbP3a);
        AUmbP3b = new ModelRenderer(this, 439, 297);
        AUmbP3b.setRotationPoint(0F, 0F, 8F);
        AUmbP3b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP3b, -0.18F, 0F, 0F);
        AUmbP3a.addChild(AUmbP3b);
        AUmbP3c = new ModelRenderer(this, 256, 307);
        AUmbP3c.setRotationPoint(0F, 0F, 8F);
        AUmbP3c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP3c, -0.24F, 0F, 0F);
        AUmbP3b.addChild(AUmbP3c);
        AUmbRib3a = new ModelRenderer(this, 387, 297);
        AUmbRib3a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib3a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib3a.glow = true;
        setRotateAngle(AUmbRib3a, -0.15F, 3.1415927F, 0F);
        AUmbHub.addChild(AUmbRib3a);
        AUmbRib3b = new ModelRenderer(this, 387, 297);
        AUmbRib3b.setRotationPoint(0F, 0F, 8F);
        AUmbRib3b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib3b.glow = true;
        setRotateAngle(AUmbRib3b, -0.18F, 0F, 0F);
        AUmbRib3a.addChild(AUmbRib3b);
        AUmbRib3c = new ModelRenderer(this, 387, 297);
        AUmbRib3c.setRotationPoint(0F, 0F, 8F);
        AUmbRib3c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib3c.glow = true;
        setRotateAngle(AUmbRib3c, -0.24F, 0F, 0F);
        AUmbRib3b.addChild(AUmbRib3c);
        AUmbTip3 = new ModelRenderer(this, 285, 332);
        AUmbTip3.setRotationPoint(0F, 0F, 8F);
        AUmbTip3.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib3c.addChild(AUmbTip3);
        AUmbArm4 = new ModelRenderer(this, 0, 0);
        AUmbArm4.setRotationPoint(0F, 0.06F, 0F);
        setRotateAngle(AUmbArm4, 0F, 3.5342917F, 0F);
        AUmbHub.addChild(AUmbArm4);
        AUmbP4a = new ModelRenderer(this, 256, 297);
        AUmbP4a.setRotationPoint(0F, 0F, 0F);
        AUmbP4a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP4a, -0.15F, 0F, 0F);
        AUmbArm4.addChild(AUmbP4a);
        AUmbP4b = new ModelRenderer(this, 289, 297);
        AUmbP4b.setRotationPoint(0F, 0F, 8F);
        AUmbP4b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP4b, -0.18F, 0F, 0F);
        AUmbP4a.addChild(AUmbP4b);
        AUmbP4c = new ModelRenderer(this, 332, 297);
        AUmbP4c.setRotationPoint(0F, 0F, 8F);
        AUmbP4c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP4c, -0.24F, 0F, 0F);
        AUmbP4b.addChild(AUmbP4c);
        AUmbRib4a = new ModelRenderer(this, 387, 297);
        AUmbRib4a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib4a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib4a.glow = true;
        setRotateAngle(AUmbRib4a, -0.15F, 3.9269907F, 0F);
        AUmbHub.addChild(AUmbRib4a);
        AUmbRib4b = new ModelRenderer(this, 387, 297);
        AUmbRib4b.setRotationPoint(0F, 0F, 8F);
        AUmbRib4b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib4b.glow = true;
        setRotateAngle(AUmbRib4b, -0.18F, 0F, 0F);
        AUmbRib4a.addChild(AUmbRib4b);
        AUmbRib4c = new ModelRenderer(this, 387, 297);
        AUmbRib4c.setRotationPoint(0F, 0F, 8F);
        AUmbRib4c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib4c.glow = true;
        setRotateAngle(AUmbRib4c, -0.24F, 0F, 0F);
        AUmbRib4b.addChild(AUmbRib4c);
        AUmbTip4 = new ModelRenderer(this, 285, 332);
        AUmbTip4.setRotationPoint(0F, 0F, 8F);
        AUmbTip4.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib4c.addChild(AUmbTip4);
        AUmbArm5 = new ModelRenderer(this, 0, 0);
        AUmbArm5.setRotationPoint(0F, 0.36F, 0F);
        setRotateAngle(AUmbArm5, 0F, 4.3196898F, 0F);
        AUmbHub.addChild(AUmbArm5);
        AUmbP5a = new ModelRenderer(this, 406, 297);
        AUmbP5a.setRotationPoint(0F, 0F, 0F);
        AUmbP5a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP5a, -0.15F, 0F, 0F);
        AUmbArm5.addChild(AUmbP5a);
        AUmbP5b = new ModelRenderer(this, 439, 297);
        AUmbP5b.setRotationPoint(0F, 0F, 8F);
        AUmbP5b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP5b, -0.18F, 0F, 0F);
        AUmbP5a.addChild(AUmbP5b);
        AUmbP5c = new ModelRenderer(this, 256, 307);
        AUmbP5c.setRotationPoint(0F, 0F, 8F);
        AUmbP5c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP5c, -0.24F, 0F, 0F);
        AUmbP5b.addChild(AUmbP5c);
        AUmbRib5a = new ModelRenderer(this, 387, 297);
        AUmbRib5a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib5a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib5a.glow = true;
        setRotateAngle(AUmbRib5a, -0.15F, 4.712389F, 0F);
        AUmbHub.addChild(AUmbRib5a);
        AUmbRib5b = new ModelRenderer(this, 387, 297);
        AUmbRib5b.setRotationPoint(0F, 0F, 8F);
        AUmbRib5b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib5b.glow = true;
        setRotateAngle(AUmbRib5b, -0.18F, 0F, 0F);
        AUmbRib5a.addChild(AUmbRib5b);
        AUmbRib5c = new ModelRenderer(this, 387, 297);
        AUmbRib5c.setRotationPoint(0F, 0F, 8F);
        AUmbRib5c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib5c.glow = true;
        setRotateAngle(AUmbRib5c, -0.24F, 0F, 0F);
        AUmbRib5b.addChild(AUmbRib5c);
        AUmbTip5 = new ModelRenderer(this, 285, 332);
        AUmbTip5.setRotationPoint(0F, 0F, 8F);
        AUmbTip5.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib5c.addChild(AUmbTip5);
        AUmbArm6 = new ModelRenderer(this, 0, 0);
        AUmbArm6.setRotationPoint(0F, 0.09F, 0F);
        setRotateAngle(AUmbArm6, 0F, 5.105088F, 0F);
        AUmbHub.addChild(AUmbArm6);
        AUmbP6a = new ModelRenderer(this, 256, 297);
        AUmbP6a.setRotationPoint(0F, 0F, 0F);
        AUmbP6a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP6a, -0.15F, 0F, 0F);
        AUmbArm6.addChild(AUmbP6a);
        AUmbP6b = new ModelRenderer(this, 289, 297);
        AUmbP6b.setRotationPoint(0F, 0F, 8F);
        AUmbP6b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP6b, -0.18F, 0F, 0F);
        AUmbP6a.addChild(AUmbP6b);
        AUmbP6c = new ModelRenderer(this, 332, 297);
        AUmbP6c.setRotationPoint(0F, 0F, 8F);
        AUmbP6c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP6c, -0.24F, 0F, 0F);
        AUmbP6b.addChild(AUmbP6c);
        AUmbRib6a = new ModelRenderer(this, 387, 297);
        AUmbRib6a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib6a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib6a.glow = true;
        setRotateAngle(AUmbRib6a, -0.15F, 5.497787F, 0F);
        AUmbHub.addChild(AUmbRib6a);
        AUmbRib6b = new ModelRenderer(this, 387, 297);
        AUmbRib6b.setRotationPoint(0F, 0F, 8F);
        AUmbRib6b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib6b.glow = true;
        setRotateAngle(AUmbRib6b, -0.18F, 0F, 0F);
        AUmbRib6a.addChild(AUmbRib6b);
        AUmbRib6c = new ModelRenderer(this, 387, 297);
        AUmbRib6c.setRotationPoint(0F, 0F, 8F);
        AUmbRib6c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib6c.glow = true;
        setRotateAngle(AUmbRib6c, -0.24F, 0F, 0F);
        AUmbRib6b.addChild(AUmbRib6c);
        AUmbTip6 = new ModelRenderer(this, 285, 332);
        AUmbTip6.setRotationPoint(0F, 0F, 8F);
        AUmbTip6.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib6c.addChild(AUmbTip6);
        AUmbArm7 = new ModelRenderer(this, 0, 0);
        AUmbArm7.setRotationPoint(0F, 0.39F, 0F);
        setRotateAngle(AUmbArm7, 0F, 5.8904862F, 0F);
        AUmbHub.addChild(AUmbArm7);
        AUmbP7a = new ModelRenderer(this, 406, 297);
        AUmbP7a.setRotationPoint(0F, 0F, 0F);
        AUmbP7a.addBox(-4F, -0.5F, 0F, 8, 1, 8, 0.0F);
        setRotateAngle(AUmbP7a, -0.15F, 0F, 0F);
        AUmbArm7.addChild(AUmbP7a);
        AUmbP7b = new ModelRenderer(this, 439, 297);
        AUmbP7b.setRotationPoint(0F, 0F, 8F);
        AUmbP7b.addBox(-6.5F, -0.5F, 0F, 13, 1, 8, 0.0F);
        setRotateAngle(AUmbP7b, -0.18F, 0F, 0F);
        AUmbP7a.addChild(AUmbP7b);
        AUmbP7c = new ModelRenderer(this, 256, 307);
        AUmbP7c.setRotationPoint(0F, 0F, 8F);
        AUmbP7c.addBox(-9.5F, -0.5F, 0F, 19, 1, 8, 0.0F);
        setRotateAngle(AUmbP7c, -0.24F, 0F, 0F);
        AUmbP7b.addChild(AUmbP7c);
        AUmbRib7a = new ModelRenderer(this, 387, 297);
        AUmbRib7a.setRotationPoint(0F, 0.9F, 0F);
        AUmbRib7a.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib7a.glow = true;
        // Rib 7's yaw 6.2831855 is a full turn, the same direction as zero, which places it midway
        // between arm 7 (5.89) and arm 0 (0.39).
        setRotateAngle(AUmbRib7a, -0.15F, 6.2831855F, 0F);
        AUmbHub.addChild(AUmbRib7a);
        AUmbRib7b = new ModelRenderer(this, 387, 297);
        AUmbRib7b.setRotationPoint(0F, 0F, 8F);
        AUmbRib7b.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib7b.glow = true;
        setRotateAngle(AUmbRib7b, -0.18F, 0F, 0F);
        AUmbRib7a.addChild(AUmbRib7b);
        AUmbRib7c = new ModelRenderer(this, 387, 297);
        AUmbRib7c.setRotationPoint(0F, 0F, 8F);
        AUmbRib7c.addBox(-0.5F, -0.5F, 0F, 1, 1, 8, 0.0F);
        AUmbRib7c.glow = true;
        setRotateAngle(AUmbRib7c, -0.24F, 0F, 0F);
        AUmbRib7b.addChild(AUmbRib7c);
        AUmbTip7 = new ModelRenderer(this, 285, 332);
        AUmbTip7.setRotationPoint(0F, 0F, 8F);
        AUmbTip7.addBox(-0.5F, -0.5F, -0.5F, 1, 1, 2, 0.0F);
        AUmbRib7c.addChild(AUmbTip7);
        
        // The charm chains hang from rib tips 1 and 5, whose ribs have yaws 1.5707964 and
        // 4.712389, half a turn apart, so the charms sit on opposite sides of the canopy. Each
        // chain pivots just past the tip (z 1) and pitches 0.6.
        AUmbCharm0Chain = new ModelRenderer(this, 444, 326);
        AUmbCharm0Chain.setRotationPoint(0F, 0.5F, 1F);
        AUmbCharm0Chain.addBox(-0.5F, 0F, -0.5F, 1, 3, 1, 0.0F);
        setRotateAngle(AUmbCharm0Chain, 0.6F, 0F, 0F);
        AUmbTip1.addChild(AUmbCharm0Chain);
        // The charm pivots at y 3, the chain's end, and reuses the anchor's texture offset 295,317
        // and its 5×6×1 box.
        AUmbCharm0 = new ModelRenderer(this, 295, 317);
        AUmbCharm0.setRotationPoint(0F, 3F, 0F);
        AUmbCharm0.addBox(-2.5F, 0F, -0.5F, 5, 6, 1, 0.0F);
        AUmbCharm0Chain.addChild(AUmbCharm0);
        
        // The second charm repeats the first one's chain and charm exactly, hung from AUmbTip5.
        AUmbCharm1Chain = new ModelRenderer(this, 444, 326);
        AUmbCharm1Chain.setRotationPoint(0F, 0.5F, 1F);
        AUmbCharm1Chain.addBox(-0.5F, 0F, -0.5F, 1, 3, 1, 0.0F);
        setRotateAngle(AUmbCharm1Chain, 0.6F, 0F, 0F);
        AUmbTip5.addChild(AUmbCharm1Chain);
        AUmbCharm1 = new ModelRenderer(this, 295, 317);
        AUmbCharm1.setRotationPoint(0F, 3F, 0F);
        AUmbCharm1.addBox(-2.5F, 0F, -0.5F, 5, 6, 1, 0.0F);
        AUmbCharm1Chain.addChild(AUmbCharm1);
        
        // KMountL sits on BodyMain at (13, −18, 0.5), out past the torso's side, as a 10×2×10
        // plate spanning y −2..0.
        KMountL = new ModelRenderer(this, 429, 260);
        KMountL.setRotationPoint(13F, -18F, 0.5F);
        KMountL.addBox(-5F, -2F, -5F, 10, 2, 10, 0.0F);
        BodyMain.addChild(KMountL);
        
        // The skull pivots at y −2, the mount plate's top face. The 1.35 scale is set on the skull
        // only, and its twin gets no scale of its own from glowTwin.
        KHeadLSkull = new ModelRenderer(this, 370, 108);
        KHeadLSkull.setRotationPoint(0F, -2F, 0.5F);
        KHeadLSkull.addBox(-5F, -6F, -6F, 10, 6, 12, 0.0F);
        KHeadLSkull.scaleX = 1.35F;
        KHeadLSkull.scaleY = 1.35F;
        KHeadLSkull.scaleZ = 1.35F;
        KMountL.addChild(KHeadLSkull);
        KHeadLSkullGlow = glowTwin(KHeadLSkull, 415, 108, -5F, -6F, -6F, 10, 6, 12, false);

        // The snout spans z −10..−6, directly in front of the skull box's front face at −6, and y
        // −4.5..−0.5.
        KHeadLSnout = new ModelRenderer(this, 441, 307);
        KHeadLSnout.setRotationPoint(0F, 0F, 0F);
        KHeadLSnout.addBox(-4F, -4.5F, -10F, 8, 4, 4, 0.0F);
        KHeadLSkull.addChild(KHeadLSnout);
        KHeadLSnoutGlow = glowTwin(KHeadLSnout, 466, 307, -4F, -4.5F, -10F, 8, 4, 4, false);

        // The brow spans y −7..−5, rising one unit above the skull's top at −6, and z −6.5..−2.5
        // toward the front.
        KHeadLBrow = new ModelRenderer(this, 414, 317);
        KHeadLBrow.setRotationPoint(0F, 0F, 0F);
        KHeadLBrow.addBox(-5.5F, -7F, -6.5F, 11, 2, 4, 0.0F);
        KHeadLSkull.addChild(KHeadLBrow);
        // Upper fangs sit at x −3, −1, 1, 3 with 2-wide boxes, making a solid row from −4 to 4
        // that matches the snout's width. Their pivot y −0.5 is the snout's bottom face and z −9.5
        // is inside the snout's front, so they hang down from it.
        KHeadLFangU0 = new ModelRenderer(this, 449, 326);
        KHeadLFangU0.setRotationPoint(-3F, -0.5F, -9.5F);
        KHeadLFangU0.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangU0);
        KHeadLFangU1 = new ModelRenderer(this, 449, 326);
        KHeadLFangU1.setRotationPoint(-1F, -0.5F, -9.5F);
        KHeadLFangU1.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangU1);
        KHeadLFangU2 = new ModelRenderer(this, 449, 326);
        KHeadLFangU2.setRotationPoint(1F, -0.5F, -9.5F);
        KHeadLFangU2.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangU2);
        KHeadLFangU3 = new ModelRenderer(this, 449, 326);
        KHeadLFangU3.setRotationPoint(3F, -0.5F, -9.5F);
        KHeadLFangU3.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangU3);
        // S0 and S1 sit at x ±3.5 and z −7.5, S2 and S3 at x ±4.5, z −4.5 and y 0, the skull's
        // bottom; these four are 1×2×1, smaller than the front row.
        KHeadLFangS0 = new ModelRenderer(this, 292, 332);
        KHeadLFangS0.setRotationPoint(-3.5F, -0.5F, -7.5F);
        KHeadLFangS0.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangS0);
        KHeadLFangS1 = new ModelRenderer(this, 292, 332);
        KHeadLFangS1.setRotationPoint(3.5F, -0.5F, -7.5F);
        KHeadLFangS1.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangS1);
        KHeadLFangS2 = new ModelRenderer(this, 292, 332);
        KHeadLFangS2.setRotationPoint(-4.5F, 0F, -4.5F);
        KHeadLFangS2.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangS2);
        KHeadLFangS3 = new ModelRenderer(this, 292, 332);
        KHeadLFangS3.setRotationPoint(4.5F, 0F, -4.5F);
        KHeadLFangS3.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadLSkull.addChild(KHeadLFangS3);
        
        // The jaw pivots at z 3 near the back of the skull, and its box runs z −13..0 from there,
        // reaching z −10 in skull space, the same as the snout front. Its 0.3 pitch opens it about
        // that back pivot.
        KHeadLJaw = new ModelRenderer(this, 412, 180);
        KHeadLJaw.setRotationPoint(0F, 0F, 3F);
        KHeadLJaw.addBox(-4.5F, 0F, -13F, 9, 3, 13, 0.0F);
        setRotateAngle(KHeadLJaw, 0.3F, 0F, 0.0F);
        KHeadLSkull.addChild(KHeadLJaw);
        KHeadLJawGlow = glowTwin(KHeadLJaw, 457, 180, -4.5F, 0F, -13F, 9, 3, 13, false);
        // Lower fangs pivot at jaw z −12.5, which is skull z −9.5 when the jaw is unrotated, the
        // same row as the upper fangs. Their boxes run y −3..0, pointing up toward the snout; the
        // jaw's 0.3 pitch moves them away.
        KHeadLFangL0 = new ModelRenderer(this, 456, 326);
        KHeadLFangL0.setRotationPoint(-3F, 0F, -12.5F);
        KHeadLFangL0.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLJaw.addChild(KHeadLFangL0);
        KHeadLFangL1 = new ModelRenderer(this, 456, 326);
        KHeadLFangL1.setRotationPoint(-1F, 0F, -12.5F);
        KHeadLFangL1.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLJaw.addChild(KHeadLFangL1);
        KHeadLFangL2 = new ModelRenderer(this, 456, 326);
        KHeadLFangL2.setRotationPoint(1F, 0F, -12.5F);
        KHeadLFangL2.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLJaw.addChild(KHeadLFangL2);
        KHeadLFangL3 = new ModelRenderer(this, 456, 326);
        KHeadLFangL3.setRotationPoint(3F, 0F, -12.5F);
        KHeadLFangL3.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadLJaw.addChild(KHeadLFangL3);

        // The side eyes pivot at x ±5.1 with 1-wide boxes, so they span 4.6..5.6 and stand 0.6
        // outside the skull's sides at ±5; they carry the glow flag themselves.
        KHeadLEye0 = new ModelRenderer(this, 463, 326);
        KHeadLEye0.setRotationPoint(5.1F, -4F, -4F);
        KHeadLEye0.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        KHeadLEye0.glow = true;
        KHeadLSkull.addChild(KHeadLEye0);
        KHeadLEye1 = new ModelRenderer(this, 463, 326);
        KHeadLEye1.setRotationPoint(-5.1F, -4F, -4F);
        KHeadLEye1.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        KHeadLEye1.glow = true;
        KHeadLSkull.addChild(KHeadLEye1);
        // The front eye marks at z −6.6 span −7.1..−6.1, in front of both the skull face at −6 and
        // the brow's front at −6.5.
        KHeadLEyeF0 = new ModelRenderer(this, 302, 332);
        KHeadLEyeF0.setRotationPoint(2.5F, -5.5F, -6.6F);
        KHeadLEyeF0.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        KHeadLEyeF0.glow = true;
        KHeadLSkull.addChild(KHeadLEyeF0);
        KHeadLEyeF1 = new ModelRenderer(this, 302, 332);
        KHeadLEyeF1.setRotationPoint(-2.5F, -5.5F, -6.6F);
        KHeadLEyeF1.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        KHeadLEyeF1.glow = true;
        KHeadLSkull.addChild(KHeadLEyeF1);

        // The gun base spans y −8..−6, resting on the skull's top face, centred at z 1.5 toward
        // the back.
        KHeadLGunBase = new ModelRenderer(this, 308, 317);
        KHeadLGunBase.setRotationPoint(0F, -6F, 1.5F);
        KHeadLGunBase.addBox(-4.5F, -2F, -2.5F, 9, 2, 5, 0.0F);
        KHeadLSkull.addChild(KHeadLGunBase);
        // The guns pivot at y −7.5, half a unit into the base, at x −3, 0 and 3; each is 10 tall
        // with a −0.55 pitch.
        KHeadLGun0 = new ModelRenderer(this, 500, 46);
        KHeadLGun0.setRotationPoint(-3F, -7.5F, 1.5F);
        KHeadLGun0.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(KHeadLGun0, -0.55F, 0F, 0F);
        KHeadLSkull.addChild(KHeadLGun0);
        // The muzzle pivots at y −10, the gun box's far end, and its own twin hangs from it.
        KHeadLGun0m = new ModelRenderer(this, 472, 326);
        KHeadLGun0m.setRotationPoint(0F, -10F, 0F);
        KHeadLGun0m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        KHeadLGun0.addChild(KHeadLGun0m);
        KHeadLGun0mGlow = glowTwin(KHeadLGun0m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        KHeadLGun1 = new ModelRenderer(this, 500, 46);
        KHeadLGun1.setRotationPoint(0F, -7.5F, 1.5F);
        KHeadLGun1.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(KHeadLGun1, -0.55F, 0F, 0F);
        KHeadLSkull.addChild(KHeadLGun1);
        KHeadLGun1m = new ModelRenderer(this, 472, 326);
        KHeadLGun1m.setRotationPoint(0F, -10F, 0F);
        KHeadLGun1m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        KHeadLGun1.addChild(KHeadLGun1m);
        KHeadLGun1mGlow = glowTwin(KHeadLGun1m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        KHeadLGun2 = new ModelRenderer(this, 500, 46);
        KHeadLGun2.setRotationPoint(3F, -7.5F, 1.5F);
        KHeadLGun2.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(KHeadLGun2, -0.55F, 0F, 0F);
        KHeadLSkull.addChild(KHeadLGun2);
        KHeadLGun2m = new ModelRenderer(this, 472, 326);
        KHeadLGun2m.setRotationPoint(0F, -10F, 0F);
        KHeadLGun2m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        KHeadLGun2.addChild(KHeadLGun2m);
        KHeadLGun2mGlow = glowTwin(KHeadLGun2m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);

        // The horns sit at the back (z 4.5) at x ±3.5; both pitch −0.6 and roll ±0.35, the sign
        // following x.
        KHeadLHorn0 = new ModelRenderer(this, 344, 326);
        KHeadLHorn0.setRotationPoint(3.5F, -6F, 4.5F);
        KHeadLHorn0.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(KHeadLHorn0, -0.6F, 0F, 0.35F);
        KHeadLSkull.addChild(KHeadLHorn0);
        KHeadLHorn1 = new ModelRenderer(this, 344, 326);
        KHeadLHorn1.setRotationPoint(-3.5F, -6F, 4.5F);
        KHeadLHorn1.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(KHeadLHorn1, -0.6F, 0F, -0.35F);
        KHeadLSkull.addChild(KHeadLHorn1);
        
        // KPlateL hangs from ArmLeft01 at x 3, a 2-thick plate spanning y −4..4 at the side of the
        // upper arm.
        KPlateL = new ModelRenderer(this, 369, 145);
        KPlateL.setRotationPoint(3F, -1F, 0F);
        KPlateL.addBox(-1F, -3F, -4.5F, 2, 8, 9, 0.0F);
        ArmLeft01.addChild(KPlateL);
        
        // Only the right mount sets mirror; the head built under it uses the left head's
        // unmirrored coordinates and false twin flags throughout.
        KMountR = new ModelRenderer(this, 429, 260);
        KMountR.mirror = true;
        KMountR.setRotationPoint(-13F, -18F, 0.5F);
        KMountR.addBox(-5F, -2F, -5F, 10, 2, 10, 0.0F);
        BodyMain.addChild(KMountR);
        
        // From here to KHeadRHorn1 the right head copies the left head piece for piece, with the
        // same boxes, pivots, angles, texture offsets and 1.35 scale.
        KHeadRSkull = new ModelRenderer(this, 370, 108);
        KHeadRSkull.setRotationPoint(0F, -2F, 0.5F);
        KHeadRSkull.addBox(-5F, -6F, -6F, 10, 6, 12, 0.0F);
        KHeadRSkull.scaleX = 1.35F;
        KHeadRSkull.scaleY = 1.35F;
        KHeadRSkull.scaleZ = 1.35F;
        KMountR.addChild(KHeadRSkull);
        KHeadRSkullGlow = glowTwin(KHeadRSkull, 415, 108, -5F, -6F, -6F, 10, 6, 12, false);

        KHeadRSnout = new ModelRenderer(this, 441, 307);
        KHeadRSnout.setRotationPoint(0F, 0F, 0F);
        KHeadRSnout.addBox(-4F, -4.5F, -10F, 8, 4, 4, 0.0F);
        KHeadRSkull.addChild(KHeadRSnout);
        KHeadRSnoutGlow = glowTwin(KHeadRSnout, 466, 307, -4F, -4.5F, -10F, 8, 4, 4, false);

        KHeadRBrow = new ModelRenderer(this, 414, 317);
        KHeadRBrow.setRotationPoint(0F, 0F, 0F);
        KHeadRBrow.addBox(-5.5F, -7F, -6.5F, 11, 2, 4, 0.0F);
        KHeadRSkull.addChild(KHeadRBrow);
        KHeadRFangU0 = new ModelRenderer(this, 449, 326);
        KHeadRFangU0.setRotationPoint(-3F, -0.5F, -9.5F);
        KHeadRFangU0.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangU0);
        KHeadRFangU1 = new ModelRenderer(this, 449, 326);
        KHeadRFangU1.setRotationPoint(-1F, -0.5F, -9.5F);
        KHeadRFangU1.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangU1);
        KHeadRFangU2 = new ModelRenderer(this, 449, 326);
        KHeadRFangU2.setRotationPoint(1F, -0.5F, -9.5F);
        KHeadRFangU2.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangU2);
        KHeadRFangU3 = new ModelRenderer(this, 449, 326);
        KHeadRFangU3.setRotationPoint(3F, -0.5F, -9.5F);
        KHeadRFangU3.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangU3);
        KHeadRFangS0 = new ModelRenderer(this, 292, 332);
        KHeadRFangS0.setRotationPoint(-3.5F, -0.5F, -7.5F);
        KHeadRFangS0.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangS0);
        KHeadRFangS1 = new ModelRenderer(this, 292, 332);
        KHeadRFangS1.setRotationPoint(3.5F, -0.5F, -7.5F);
        KHeadRFangS1.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangS1);
        KHeadRFangS2 = new ModelRenderer(this, 292, 332);
        KHeadRFangS2.setRotationPoint(-4.5F, 0F, -4.5F);
        KHeadRFangS2.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangS2);
        KHeadRFangS3 = new ModelRenderer(this, 292, 332);
        KHeadRFangS3.setRotationPoint(4.5F, 0F, -4.5F);
        KHeadRFangS3.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        KHeadRSkull.addChild(KHeadRFangS3);
        
        KHeadRJaw = new ModelRenderer(this, 412, 180);
        KHeadRJaw.setRotationPoint(0F, 0F, 3F);
        KHeadRJaw.addBox(-4.5F, 0F, -13F, 9, 3, 13, 0.0F);
        setRotateAngle(KHeadRJaw, 0.3F, 0F, 0.0F);
        KHeadRSkull.addChild(KHeadRJaw);
        KHeadRJawGlow = glowTwin(KHeadRJaw, 457, 180, -4.5F, 0F, -13F, 9, 3, 13, false);
        KHeadRFangL0 = new ModelRenderer(this, 456, 326);
        KHeadRFangL0.setRotationPoint(-3F, 0F, -12.5F);
        KHeadRFangL0.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRJaw.addChild(KHeadRFangL0);
        KHeadRFangL1 = new ModelRenderer(this, 456, 326);
        KHeadRFangL1.setRotationPoint(-1F, 0F, -12.5F);
        KHeadRFangL1.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRJaw.addChild(KHeadRFangL1);
        KHeadRFangL2 = new ModelRenderer(this, 456, 326);
        KHeadRFangL2.setRotationPoint(1F, 0F, -12.5F);
        KHeadRFangL2.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRJaw.addChild(KHeadRFangL2);
        KHeadRFangL3 = new ModelRenderer(this, 456, 326);
        KHeadRFangL3.setRotationPoint(3F, 0F, -12.5F);
        KHeadRFangL3.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        KHeadRJaw.addChild(KHeadRFangL3);

        KHeadREye0 = new ModelRenderer(this, 463, 326);
        KHeadREye0.setRotationPoint(5.1F, -4F, -4F);
        KHeadREye0.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        KHeadREye0.glow = true;
        KHeadRSkull.addChild(KHeadREye0);
        KHeadREye1 = new ModelRenderer(this, 463, 326);
        KHeadREye1.setRotationPoint(-5.1F, -4F, -4F);
        KHeadREye1.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        KHeadREye1.glow = true;
        KHeadRSkull.addChild(KHeadREye1);
        KHeadREyeF0 = new ModelRenderer(this, 302, 332);
        KHeadREyeF0.setRotationPoint(2.5F, -5.5F, -6.6F);
        KHeadREyeF0.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        KHeadREyeF0.glow = true;
        KHeadRSkull.addChild(KHeadREyeF0);
        KHeadREyeF1 = new ModelRenderer(this, 302, 332);
        KHeadREyeF1.setRotationPoint(-2.5F, -5.5F, -6.6F);
        KHeadREyeF1.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        KHeadREyeF1.glow = true;
        KHeadRSkull.addChild(KHeadREyeF1);

        KHeadRGunBase = new ModelRenderer(this, 308, 317);
        KHeadRGunBase.setRotationPoint(0F, -6F, 1.5F);
        KHeadRGunBase.addBox(-4.5F, -2F, -2.5F, 9, 2, 5, 0.0F);
        KHeadRSkull.addChild(KHeadRGunBase);
        KHeadRGun0 = new ModelRenderer(this, 500, 46);
        KHeadRGun0.setRotationPoint(-3F, -7.5F, 1.5F);
        KHeadRGun0.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(KHeadRGun0, -0.55F, 0F, 0F);
        KHeadRSkull.addChild(KHeadRGun0);
        KHeadRGun0m = new ModelRenderer(this, 472, 326);
        KHeadRGun0m.setRotationPoint(0F, -10F, 0F);
        KHeadRGun0m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        KHeadRGun0.addChild(KHeadRGun0m);
        KHeadRGun0mGlow = glowTwin(KHeadRGun0m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        KHeadRGun1 = new ModelRenderer(this, 500, 46);
        KHeadRGun1.setRotationPoint(0F, -7.5F, 1.5F);
        KHeadRGun1.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(KHeadRGun1, -0.55F, 0F, 0F);
        KHeadRSkull.addChild(KHeadRGun1);
        KHeadRGun1m = new ModelRenderer(this, 472, 326);
        KHeadRGun1m.setRotationPoint(0F, -10F, 0F);
        KHeadRGun1m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        KHeadRGun1.addChild(KHeadRGun1m);
        KHeadRGun1mGlow = glowTwin(KHeadRGun1m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        KHeadRGun2 = new ModelRenderer(this, 500, 46);
        KHeadRGun2.setRotationPoint(3F, -7.5F, 1.5F);
        KHeadRGun2.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(KHeadRGun2, -0.55F, 0F, 0F);
        KHeadRSkull.addChild(KHeadRGun2);
        KHeadRGun2m = new ModelRenderer(this, 472, 326);
        KHeadRGun2m.setRotationPoint(0F, -10F, 0F);
        KHeadRGun2m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        KHeadRGun2.addChild(KHeadRGun2m);
        KHeadRGun2mGlow = glowTwin(KHeadRGun2m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        KHeadRHorn0 = new ModelRenderer(this, 344, 326);
        KHeadRHorn0.setRotationPoint(3.5F, -6F, 4.5F);
        KHeadRHorn0.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(KHeadRHorn0, -0.6F, 0F, 0.35F);
        KHeadRSkull.addChild(KHeadRHorn0);
        KHeadRHorn1 = new ModelRenderer(this, 344, 326);
        KHeadRHorn1.setRotationPoint(-3.5F, -6F, 4.5F);
        KHeadRHorn1.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(KHeadRHorn1, -0.6F, 0F, -0.35F);
        KHeadRSkull.addChild(KHeadRHorn1);
        
        // KPlateR sets mirror and sits at x −3 on ArmRight01, reflecting KPlateL.
        KPlateR = new ModelRenderer(this, 369, 145);
        KPlateR.mirror = true;
        KPlateR.setRotationPoint(-3F, -1F, 0F);
        KPlateR.addBox(-1F, -3F, -4.5F, 2, 8, 9, 0.0F);
        ArmRight01.addChild(KPlateR);
        
        // The tentacle root pivots at (3, −14, 4.5) on BodyMain, at the torso's back, with yaw
        // 1.35 and pitch 0.25. Every segment is a 3×3×7 box running along +z from its pivot.
        PTentL1 = new ModelRenderer(this, 374, 286);
        PTentL1.setRotationPoint(3F, -14F, 4.5F);
        PTentL1.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentL1, 0.25F, 1.35F, 0.0F);
        BodyMain.addChild(PTentL1);
        PTentL1Glow = glowTwin(PTentL1, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        // Each next segment pivots at z 6.5, half a unit inside its parent's 7-long box, so
        // neighbouring segments overlap by 0.5; each adds a pitch of 0.35.
        PTentL2 = new ModelRenderer(this, 374, 286);
        PTentL2.setRotationPoint(0F, 0F, 6.5F);
        PTentL2.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentL2, 0.35F, 0F, 0.0F);
        PTentL1.addChild(PTentL2);
        PTentL2Glow = glowTwin(PTentL2, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        PTentL3 = new ModelRenderer(this, 374, 286);
        PTentL3.setRotationPoint(0F, 0F, 6.5F);
        PTentL3.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentL3, 0.35F, 0F, 0.0F);
        PTentL2.addChild(PTentL3);
        PTentL3Glow = glowTwin(PTentL3, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        PTentL4 = new ModelRenderer(this, 374, 286);
        PTentL4.setRotationPoint(0F, 0F, 6.5F);
        PTentL4.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentL4, 0.35F, 0F, 0.0F);
        PTentL3.addChild(PTentL4);
        PTentL4Glow = glowTwin(PTentL4, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        PTentL5 = new ModelRenderer(this, 374, 286);
        PTentL5.setRotationPoint(0F, 0F, 6.5F);
        PTentL5.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentL5, 0.35F, 0F, 0.0F);
        PTentL4.addChild(PTentL5);
        PTentL5Glow = glowTwin(PTentL5, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        
        // PHeadMountL has no box and pivots at z 7, the far end of PTentL5. Its −1.65 pitch makes
        // the pitches along the chain sum to zero: 0.25 + 4 × 0.35 − 1.65 = 0.
        PHeadMountL = new ModelRenderer(this, 0, 0);
        PHeadMountL.setRotationPoint(0F, 0F, 7F);
        setRotateAngle(PHeadMountL, -1.65F, 0F, 0F);
        PTentL5.addChild(PHeadMountL);
        
        // The P skull pivots at the mount's origin and is scaled 1.15, not the K heads' 1.35;
        // apart from pivot, scale and yaw, its pieces copy the K head's.
        PHeadLSkull = new ModelRenderer(this, 370, 108);
        PHeadLSkull.setRotationPoint(0F, 0F, 0F);
        PHeadLSkull.addBox(-5F, -6F, -6F, 10, 6, 12, 0.0F);
        PHeadLSkull.scaleX = 1.15F;
        PHeadLSkull.scaleY = 1.15F;
        PHeadLSkull.scaleZ = 1.15F;
        // The skull's yaw −1.35 is the negative of the root segment's yaw 1.35.
        setRotateAngle(PHeadLSkull, 0F, -1.35F, 0F);
        PHeadMountL.addChild(PHeadLSkull);
        PHeadLSkullGlow = glowTwin(PHeadLSkull, 415, 108, -5F, -6F, -6F, 10, 6, 12, false);

        PHeadLSnout = new ModelRenderer(this, 441, 307);
        PHeadLSnout.setRotationPoint(0F, 0F, 0F);
        PHeadLSnout.addBox(-4F, -4.5F, -10F, 8, 4, 4, 0.0F);
        PHeadLSkull.addChild(PHeadLSnout);
        PHeadLSnoutGlow = glowTwin(PHeadLSnout, 466, 307, -4F, -4.5F, -10F, 8, 4, 4, false);

        PHeadLBrow = new ModelRenderer(this, 414, 317);
        PHeadLBrow.setRotationPoint(0F, 0F, 0F);
        PHeadLBrow.addBox(-5.5F, -7F, -6.5F, 11, 2, 4, 0.0F);
        PHeadLSkull.addChild(PHeadLBrow);
        PHeadLFangU0 = new ModelRenderer(this, 449, 326);
        PHeadLFangU0.setRotationPoint(-3F, -0.5F, -9.5F);
        PHeadLFangU0.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangU0);
        PHeadLFangU1 = new ModelRenderer(this, 449, 326);
        PHeadLFangU1.setRotationPoint(-1F, -0.5F, -9.5F);
        PHeadLFangU1.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangU1);
        PHeadLFangU2 = new ModelRenderer(this, 449, 326);
        PHeadLFangU2.setRotationPoint(1F, -0.5F, -9.5F);
        PHeadLFangU2.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangU2);
        PHeadLFangU3 = new ModelRenderer(this, 449, 326);
        PHeadLFangU3.setRotationPoint(3F, -0.5F, -9.5F);
        PHeadLFangU3.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangU3);
        PHeadLFangS0 = new ModelRenderer(this, 292, 332);
        PHeadLFangS0.setRotationPoint(-3.5F, -0.5F, -7.5F);
        PHeadLFangS0.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangS0);
        PHeadLFangS1 = new ModelRenderer(this, 292, 332);
        PHeadLFangS1.setRotationPoint(3.5F, -0.5F, -7.5F);
        PHeadLFangS1.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangS1);
        PHeadLFangS2 = new ModelRenderer(this, 292, 332);
        PHeadLFangS2.setRotationPoint(-4.5F, 0F, -4.5F);
        PHeadLFangS2.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangS2);
        PHeadLFangS3 = new ModelRenderer(this, 292, 332);
        PHeadLFangS3.setRotationPoint(4.5F, 0F, -4.5F);
        PHeadLFangS3.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadLSkull.addChild(PHeadLFangS3);
        
        PHeadLJaw = new ModelRenderer(this, 412, 180);
        PHeadLJaw.setRotationPoint(0F, 0F, 3F);
        PHeadLJaw.addBox(-4.5F, 0F, -13F, 9, 3, 13, 0.0F);
        setRotateAngle(PHeadLJaw, 0.3F, 0F, 0.0F);
        PHeadLSkull.addChild(PHeadLJaw);
        PHeadLJawGlow = glowTwin(PHeadLJaw, 457, 180, -4.5F, 0F, -13F, 9, 3, 13, false);
        PHeadLFangL0 = new ModelRenderer(this, 456, 326);
        PHeadLFangL0.setRotationPoint(-3F, 0F, -12.5F);
        PHeadLFangL0.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLJaw.addChild(PHeadLFangL0);
        PHeadLFangL1 = new ModelRenderer(this, 456, 326);
        PHeadLFangL1.setRotationPoint(-1F, 0F, -12.5F);
        PHeadLFangL1.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLJaw.addChild(PHeadLFangL1);
        PHeadLFangL2 = new ModelRenderer(this, 456, 326);
        PHeadLFangL2.setRotationPoint(1F, 0F, -12.5F);
        PHeadLFangL2.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLJaw.addChild(PHeadLFangL2);
        PHeadLFangL3 = new ModelRenderer(this, 456, 326);
        PHeadLFangL3.setRotationPoint(3F, 0F, -12.5F);
        PHeadLFangL3.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadLJaw.addChild(PHeadLFangL3);

        PHeadLEye0 = new ModelRenderer(this, 463, 326);
        PHeadLEye0.setRotationPoint(5.1F, -4F, -4F);
        PHeadLEye0.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        PHeadLEye0.glow = true;
        PHeadLSkull.addChild(PHeadLEye0);
        PHeadLEye1 = new ModelRenderer(this, 463, 326);
        PHeadLEye1.setRotationPoint(-5.1F, -4F, -4F);
        PHeadLEye1.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        PHeadLEye1.glow = true;
        PHeadLSkull.addChild(PHeadLEye1);
        PHeadLEyeF0 = new ModelRenderer(this, 302, 332);
        PHeadLEyeF0.setRotationPoint(2.5F, -5.5F, -6.6F);
        PHeadLEyeF0.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        PHeadLEyeF0.glow = true;
        PHeadLSkull.addChild(PHeadLEyeF0);
        PHeadLEyeF1 = new ModelRenderer(this, 302, 332);
        PHeadLEyeF1.setRotationPoint(-2.5F, -5.5F, -6.6F);
        PHeadLEyeF1.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        PHeadLEyeF1.glow = true;
        PHeadLSkull.addChild(PHeadLEyeF1);

        PHeadLGunBase = new ModelRenderer(this, 308, 317);
        PHeadLGunBase.setRotationPoint(0F, -6F, 1.5F);
        PHeadLGunBase.addBox(-4.5F, -2F, -2.5F, 9, 2, 5, 0.0F);
        PHeadLSkull.addChild(PHeadLGunBase);
        PHeadLGun0 = new ModelRenderer(this, 500, 46);
        PHeadLGun0.setRotationPoint(-3F, -7.5F, 1.5F);
        PHeadLGun0.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(PHeadLGun0, -0.55F, 0F, 0F);
        PHeadLSkull.addChild(PHeadLGun0);
        PHeadLGun0m = new ModelRenderer(this, 472, 326);
        PHeadLGun0m.setRotationPoint(0F, -10F, 0F);
        PHeadLGun0m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        PHeadLGun0.addChild(PHeadLGun0m);
        PHeadLGun0mGlow = glowTwin(PHeadLGun0m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        PHeadLGun1 = new ModelRenderer(this, 500, 46);
        PHeadLGun1.setRotationPoint(0F, -7.5F, 1.5F);
        PHeadLGun1.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(PHeadLGun1, -0.55F, 0F, 0F);
        PHeadLSkull.addChild(PHeadLGun1);
        PHeadLGun1m = new ModelRenderer(this, 472, 326);
        PHeadLGun1m.setRotationPoint(0F, -10F, 0F);
        PHeadLGun1m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        PHeadLGun1.addChild(PHeadLGun1m);
        PHeadLGun1mGlow = glowTwin(PHeadLGun1m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        PHeadLGun2 = new ModelRenderer(this, 500, 46);
        PHeadLGun2.setRotationPoint(3F, -7.5F, 1.5F);
        PHeadLGun2.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(PHeadLGun2, -0.55F, 0F, 0F);
        PHeadLSkull.addChild(PHeadLGun2);
        PHeadLGun2m = new ModelRenderer(this, 472, 326);
        PHeadLGun2m.setRotationPoint(0F, -10F, 0F);
        PHeadLGun2m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        PHeadLGun2.addChild(PHeadLGun2m);
        PHeadLGun2mGlow = glowTwin(PHeadLGun2m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);

        PHeadLHorn0 = new ModelRenderer(this, 344, 326);
        PHeadLHorn0.setRotationPoint(3.5F, -6F, 4.5F);
        PHeadLHorn0.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(PHeadLHorn0, -0.6F, 0F, 0.35F);
        PHeadLSkull.addChild(PHeadLHorn0);
        PHeadLHorn1 = new ModelRenderer(this, 344, 326);
        PHeadLHorn1.setRotationPoint(-3.5F, -6F, 4.5F);
        PHeadLHorn1.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(PHeadLHorn1, -0.6F, 0F, -0.35F);
        PHeadLSkull.addChild(PHeadLHorn1);
        
        // The right tentacle negates the left root's x (−3) and yaw (−1.35) and keeps every other
        // number.
        PTentR1 = new ModelRenderer(this, 374, 286);
        PTentR1.setRotationPoint(-3F, -14F, 4.5F);
        PTentR1.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentR1, 0.25F, -1.35F, 0.0F);
        BodyMain.addChild(PTentR1);
        PTentR1Glow = glowTwin(PTentR1, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        PTentR2 = new ModelRenderer(this, 374, 286);
        PTentR2.setRotationPoint(0F, 0F, 6.5F);
        PTentR2.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentR2, 0.35F, 0F, 0.0F);
        PTentR1.addChild(PTentR2);
        PTentR2Glow = glowTwin(PTentR2, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        PTentR3 = new ModelRenderer(this, 374, 286);
        PTentR3.setRotationPoint(0F, 0F, 6.5F);
        PTentR3.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentR3, 0.35F, 0F, 0.0F);
        PTentR2.addChild(PTentR3);
        PTentR3Glow = glowTwin(PTentR3, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        PTentR4 = new ModelRenderer(this, 374, 286);
        PTentR4.setRotationPoint(0F, 0F, 6.5F);
        PTentR4.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentR4, 0.35F, 0F, 0.0F);
        PTentR3.addChild(PTentR4);
        PTentR4Glow = glowTwin(PTentR4, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        PTentR5 = new ModelRenderer(this, 374, 286);
        PTentR5.setRotationPoint(0F, 0F, 6.5F);
        PTentR5.addBox(-1.5F, -1.5F, 0F, 3, 3, 7, 0.0F);
        setRotateAngle(PTentR5, 0.35F, 0F, 0.0F);
        PTentR4.addChild(PTentR5);
        PTentR5Glow = glowTwin(PTentR5, 395, 286, -1.5F, -1.5F, 0F, 3, 3, 7, false);
        
        // PHeadMountR repeats PHeadMountL's z 7 pivot and −1.65 pitch on PTentR5.
        PHeadMountR = new ModelRenderer(this, 0, 0);
        PHeadMountR.setRotationPoint(0F, 0F, 7F);
        setRotateAngle(PHeadMountR, -1.65F, 0F, 0F);
        PTentR5.addChild(PHeadMountR);
        
        // The right P head copies the left P head piece for piece; only the skull's yaw changes
        // sign.
        PHeadRSkull = new ModelRenderer(this, 370, 108);
        PHeadRSkull.setRotationPoint(0F, 0F, 0F);
        PHeadRSkull.addBox(-5F, -6F, -6F, 10, 6, 12, 0.0F);
        PHeadRSkull.scaleX = 1.15F;
        PHeadRSkull.scaleY = 1.15F;
        PHeadRSkull.scaleZ = 1.15F;
        // The yaw +1.35 is the negative of PTentR1's −1.35, as on the left.
        setRotateAngle(PHeadRSkull, 0F, 1.35F, 0F);
        PHeadMountR.addChild(PHeadRSkull);
        PHeadRSkullGlow = glowTwin(PHeadRSkull, 415, 108, -5F, -6F, -6F, 10, 6, 12, false);

        PHeadRSnout = new ModelRenderer(this, 441, 307);
        PHeadRSnout.setRotationPoint(0F, 0F, 0F);
        PHeadRSnout.addBox(-4F, -4.5F, -10F, 8, 4, 4, 0.0F);
        PHeadRSkull.addChild(PHeadRSnout);
        PHeadRSnoutGlow = glowTwin(PHeadRSnout, 466, 307, -4F, -4.5F, -10F, 8, 4, 4, false);

        PHeadRBrow = new ModelRenderer(this, 414, 317);
        PHeadRBrow.setRotationPoint(0F, 0F, 0F);
        PHeadRBrow.addBox(-5.5F, -7F, -6.5F, 11, 2, 4, 0.0F);
        PHeadRSkull.addChild(PHeadRBrow);
        PHeadRFangU0 = new ModelRenderer(this, 449, 326);
        PHeadRFangU0.setRotationPoint(-3F, -0.5F, -9.5F);
        PHeadRFangU0.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangU0);
        PHeadRFangU1 = new ModelRenderer(this, 449, 326);
        PHeadRFangU1.setRotationPoint(-1F, -0.5F, -9.5F);
        PHeadRFangU1.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangU1);
        PHeadRFangU2 = new ModelRenderer(this, 449, 326);
        PHeadRFangU2.setRotationPoint(1F, -0.5F, -9.5F);
        PHeadRFangU2.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangU2);
        PHeadRFangU3 = new ModelRenderer(this, 449, 326);
        PHeadRFangU3.setRotationPoint(3F, -0.5F, -9.5F);
        PHeadRFangU3.addBox(-1F, 0F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangU3);
        PHeadRFangS0 = new ModelRenderer(this, 292, 332);
        PHeadRFangS0.setRotationPoint(-3.5F, -0.5F, -7.5F);
        PHeadRFangS0.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangS0);
        PHeadRFangS1 = new ModelRenderer(this, 292, 332);
        PHeadRFangS1.setRotationPoint(3.5F, -0.5F, -7.5F);
        PHeadRFangS1.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangS1);
        PHeadRFangS2 = new ModelRenderer(this, 292, 332);
        PHeadRFangS2.setRotationPoint(-4.5F, 0F, -4.5F);
        PHeadRFangS2.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangS2);
        PHeadRFangS3 = new ModelRenderer(this, 292, 332);
        PHeadRFangS3.setRotationPoint(4.5F, 0F, -4.5F);
        PHeadRFangS3.addBox(-0.5F, 0F, -0.5F, 1, 2, 1, 0.0F);
        PHeadRSkull.addChild(PHeadRFangS3);
        
        PHeadRJaw = new ModelRenderer(this, 412, 180);
        PHeadRJaw.setRotationPoint(0F, 0F, 3F);
        PHeadRJaw.addBox(-4.5F, 0F, -13F, 9, 3, 13, 0.0F);
        setRotateAngle(PHeadRJaw, 0.3F, 0F, 0.0F);
        PHeadRSkull.addChild(PHeadRJaw);
        PHeadRJawGlow = glowTwin(PHeadRJaw, 457, 180, -4.5F, 0F, -13F, 9, 3, 13, false);
        PHeadRFangL0 = new ModelRenderer(this, 456, 326);
        PHeadRFangL0.setRotationPoint(-3F, 0F, -12.5F);
        PHeadRFangL0.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRJaw.addChild(PHeadRFangL0);
        PHeadRFangL1 = new ModelRenderer(this, 456, 326);
        PHeadRFangL1.setRotationPoint(-1F, 0F, -12.5F);
        PHeadRFangL1.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRJaw.addChild(PHeadRFangL1);
        PHeadRFangL2 = new ModelRenderer(this, 456, 326);
        PHeadRFangL2.setRotationPoint(1F, 0F, -12.5F);
        PHeadRFangL2.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRJaw.addChild(PHeadRFangL2);
        PHeadRFangL3 = new ModelRenderer(this, 456, 326);
        PHeadRFangL3.setRotationPoint(3F, 0F, -12.5F);
        PHeadRFangL3.addBox(-1F, -3F, -0.5F, 2, 3, 1, 0.0F);
        PHeadRJaw.addChild(PHeadRFangL3);

        PHeadREye0 = new ModelRenderer(this, 463, 326);
        PHeadREye0.setRotationPoint(5.1F, -4F, -4F);
        PHeadREye0.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        PHeadREye0.glow = true;
        PHeadRSkull.addChild(PHeadREye0);
        PHeadREye1 = new ModelRenderer(this, 463, 326);
        PHeadREye1.setRotationPoint(-5.1F, -4F, -4F);
        PHeadREye1.addBox(-0.5F, -0.5F, -1.5F, 1, 1, 3, 0.0F);
        PHeadREye1.glow = true;
        PHeadRSkull.addChild(PHeadREye1);
        PHeadREyeF0 = new ModelRenderer(this, 302, 332);
        PHeadREyeF0.setRotationPoint(2.5F, -5.5F, -6.6F);
        PHeadREyeF0.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        PHeadREyeF0.glow = true;
        PHeadRSkull.addChild(PHeadREyeF0);
        PHeadREyeF1 = new ModelRenderer(this, 302, 332);
        PHeadREyeF1.setRotationPoint(-2.5F, -5.5F, -6.6F);
        PHeadREyeF1.addBox(-1F, -0.5F, -0.5F, 2, 1, 1, 0.0F);
        PHeadREyeF1.glow = true;
        PHeadRSkull.addChild(PHeadREyeF1);

        PHeadRGunBase = new ModelRenderer(this, 308, 317);
        PHeadRGunBase.setRotationPoint(0F, -6F, 1.5F);
        PHeadRGunBase.addBox(-4.5F, -2F, -2.5F, 9, 2, 5, 0.0F);
        PHeadRSkull.addChild(PHeadRGunBase);
        PHeadRGun0 = new ModelRenderer(this, 500, 46);
        PHeadRGun0.setRotationPoint(-3F, -7.5F, 1.5F);
        PHeadRGun0.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(PHeadRGun0, -0.55F, 0F, 0F);
        PHeadRSkull.addChild(PHeadRGun0);
        PHeadRGun0m = new ModelRenderer(this, 472, 326);
        PHeadRGun0m.setRotationPoint(0F, -10F, 0F);
        PHeadRGun0m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        PHeadRGun0.addChild(PHeadRGun0m);
        PHeadRGun0mGlow = glowTwin(PHeadRGun0m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        PHeadRGun1 = new ModelRenderer(this, 500, 46);
        PHeadRGun1.setRotationPoint(0F, -7.5F, 1.5F);
        PHeadRGun1.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(PHeadRGun1, -0.55F, 0F, 0F);
        PHeadRSkull.addChild(PHeadRGun1);
        PHeadRGun1m = new ModelRenderer(this, 472, 326);
        PHeadRGun1m.setRotationPoint(0F, -10F, 0F);
        PHeadRGun1m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        PHeadRGun1.addChild(PHeadRGun1m);
        PHeadRGun1mGlow = glowTwin(PHeadRGun1m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        PHeadRGun2 = new ModelRenderer(this, 500, 46);
        PHeadRGun2.setRotationPoint(3F, -7.5F, 1.5F);
        PHeadRGun2.addBox(-1F, -10F, -1F, 2, 10, 2, 0.0F);
        setRotateAngle(PHeadRGun2, -0.55F, 0F, 0F);
        PHeadRSkull.addChild(PHeadRGun2);
        PHeadRGun2m = new ModelRenderer(this, 472, 326);
        PHeadRGun2m.setRotationPoint(0F, -10F, 0F);
        PHeadRGun2m.addBox(-1.5F, -1F, -1.5F, 3, 1, 3, 0.0F);
        PHeadRGun2.addChild(PHeadRGun2m);
        PHeadRGun2mGlow = glowTwin(PHeadRGun2m, 485, 326, -1.5F, -1F, -1.5F, 3, 1, 3, false);
        PHeadRHorn0 = new ModelRenderer(this, 344, 326);
        PHeadRHorn0.setRotationPoint(3.5F, -6F, 4.5F);
        PHeadRHorn0.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(PHeadRHorn0, -0.6F, 0F, 0.35F);
        PHeadRSkull.addChild(PHeadRHorn0);
        PHeadRHorn1 = new ModelRenderer(this, 344, 326);
        PHeadRHorn1.setRotationPoint(-3.5F, -6F, 4.5F);
        PHeadRHorn1.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0.0F);
        setRotateAngle(PHeadRHorn1, -0.6F, 0F, -0.35F);
        PHeadRSkull.addChild(PHeadRHorn1);

        // KChestChain shares OSash's pivot (0, −9.5, −4.8) and rolls +0.6 against the sash's
        // −0.62; its 28-tall box is centred on the pivot (y −14..14).
        KChestChain = new ModelRenderer(this, 266, 0);
        KChestChain.setRotationPoint(0F, -9.5F, -4.8F);
        KChestChain.addBox(-1.5F, -14F, -0.5F, 3, 28, 1, 0.0F);
        setRotateAngle(KChestChain, 0F, 0F, 0.6F);
        BodyMain.addChild(KChestChain);

        // The belt chain hangs from Pelvis at x 4.5 and runs 10 units down from y 3.
        KBeltChain = new ModelRenderer(this, 507, 0);
        KBeltChain.setRotationPoint(4.5F, 3F, -4.4F);
        KBeltChain.addBox(-0.5F, 0F, -0.5F, 1, 10, 1, 0.0F);
        Pelvis.addChild(KBeltChain);
        // KAnchor pivots at y 10, the chain box's end; it shares the 5×6×1 size of AUmbAnchor but
        // uses texture offset 337,317.
        KAnchor = new ModelRenderer(this, 337, 317);
        KAnchor.setRotationPoint(0F, 10F, 0F);
        KAnchor.addBox(-2.5F, 0F, -0.5F, 5, 6, 1, 0.0F);
        KBeltChain.addChild(KAnchor);

        // KKneeL covers the front of LegLeft02 (z −4.5..−2.5) over y −2.5..3.5.
        KKneeL = new ModelRenderer(this, 491, 307);
        KKneeL.setRotationPoint(0F, 0F, 0F);
        KKneeL.addBox(-4F, -2.5F, -4.5F, 8, 6, 2, 0.0F);
        LegLeft02.addChild(KKneeL);
        KKneeLGlow = glowTwin(KKneeL, 256, 317, -4F, -2.5F, -4.5F, 8, 6, 2, false);
        // KShinL (y 3..9) starts half a unit above the knee's bottom edge at 3.5.
        KShinL = new ModelRenderer(this, 330, 260);
        KShinL.setRotationPoint(0F, 0F, 0F);
        KShinL.addBox(-3.5F, 3F, -3.5F, 7, 6, 7, 0.0F);
        LegLeft02.addChild(KShinL);
        KShinLGlow = glowTwin(KShinL, 359, 260, -3.5F, 3F, -3.5F, 7, 6, 7, false);
        // The ankle chain spans y 7.5..9.5, overlapping the shin's lowest 1.5 units, and is 8 wide
        // against the shin's 7.
        KAnkleChainL = new ModelRenderer(this, 416, 286);
        KAnkleChainL.setRotationPoint(0F, 0F, 0F);
        KAnkleChainL.addBox(-4F, 7.5F, -4F, 8, 2, 8, 0.0F);
        LegLeft02.addChild(KAnkleChainL);

        // KBootL spans z −5.5..4.5 on BootLeft, forward of centre.
        KBootL = new ModelRenderer(this, 279, 245);
        KBootL.setRotationPoint(0F, 0F, 0F);
        KBootL.addBox(-4F, -1F, -5.5F, 8, 4, 10, 0.0F);
        BootLeft.addChild(KBootL);
        KBootLGlow = glowTwin(KBootL, 316, 245, -4F, -1F, -5.5F, 8, 4, 10, false);
        // The toe claws hang from BootLeft directly, not from KBootL, so they follow BootLeft's
        // transform and are not among KBootL's children. They pivot at z −5.5, the boot box's
        // front face, at x −2.5, 0 and 2.5, and reach 3 units forward with a 0.3 pitch.
        KClawL0 = new ModelRenderer(this, 349, 326);
        KClawL0.setRotationPoint(-2.5F, 2F, -5.5F);
        KClawL0.addBox(-0.5F, -1F, -3F, 1, 2, 3, 0.0F);
        setRotateAngle(KClawL0, 0.3F, 0F, 0.0F);
        BootLeft.addChild(KClawL0);
        KClawL1 = new ModelRenderer(this, 349, 326);
        KClawL1.setRotationPoint(0F, 2F, -5.5F);
        KClawL1.addBox(-0.5F, -1F, -3F, 1, 2, 3, 0.0F);
        setRotateAngle(KClawL1, 0.3F, 0F, 0.0F);
        BootLeft.addChild(KClawL1);
        KClawL2 = new ModelRenderer(this, 349, 326);
        KClawL2.setRotationPoint(2.5F, 2F, -5.5F);
        KClawL2.addBox(-0.5F, -1F, -3F, 1, 2, 3, 0.0F);
        setRotateAngle(KClawL2, 0.3F, 0F, 0.0F);
        BootLeft.addChild(KClawL2);
        
        // On the right leg the knee, shin and boot set mirror and their twins pass true; they keep
        // the left boxes' corners unchanged.
        KKneeR = new ModelRenderer(this, 491, 307);
        KKneeR.mirror = true;
        KKneeR.setRotationPoint(0F, 0F, 0F);
        KKneeR.addBox(-4F, -2.5F, -4.5F, 8, 6, 2, 0.0F);
        LegRight02.addChild(KKneeR);
        KKneeRGlow = glowTwin(KKneeR, 256, 317, -4F, -2.5F, -4.5F, 8, 6, 2, true);
        KShinR = new ModelRenderer(this, 330, 260);
        KShinR.mirror = true;
        KShinR.setRotationPoint(0F, 0F, 0F);
        KShinR.addBox(-3.5F, 3F, -3.5F, 7, 6, 7, 0.0F);
        LegRight02.addChild(KShinR);
        KShinRGlow = glowTwin(KShinR, 359, 260, -3.5F, 3F, -3.5F, 7, 6, 7, true);
        // KAnkleChainR and the right toe claws do not set mirror and copy the left coordinates;
        // the claw x positions −2.5, 0 and 2.5 are symmetric already.
        KAnkleChainR = new ModelRenderer(this, 416, 286);
        KAnkleChainR.setRotationPoint(0F, 0F, 0F);
        KAnkleChainR.addBox(-4F, 7.5F, -4F, 8, 2, 8, 0.0F);
        LegRight02.addChild(KAnkleChainR);

        KBootR = new ModelRenderer(this, 279, 245);
        KBootR.mirror = true;
        KBootR.setRotationPoint(0F, 0F, 0F);
        KBootR.addBox(-4F, -1F, -5.5F, 8, 4, 10, 0.0F);
        BootRight.addChild(KBootR);
        KBootRGlow = glowTwin(KBootR, 316, 245, -4F, -1F, -5.5F, 8, 4, 10, true);
        // The right toe claws hang from BootRight directly, like the left ones.
        KClawR0 = new ModelRenderer(this, 349, 326);
        KClawR0.setRotationPoint(-2.5F, 2F, -5.5F);
        KClawR0.addBox(-0.5F, -1F, -3F, 1, 2, 3, 0.0F);
        setRotateAngle(KClawR0, 0.3F, 0F, 0.0F);
        BootRight.addChild(KClawR0);
        KClawR1 = new ModelRenderer(this, 349, 326);
        KClawR1.setRotationPoint(0F, 2F, -5.5F);
        KClawR1.addBox(-0.5F, -1F, -3F, 1, 2, 3, 0.0F);
        setRotateAngle(KClawR1, 0.3F, 0F, 0.0F);
        BootRight.addChild(KClawR1);
        KClawR2 = new ModelRenderer(this, 349, 326);
        KClawR2.setRotationPoint(2.5F, 2F, -5.5F);
        KClawR2.addBox(-0.5F, -1F, -3F, 1, 2, 3, 0.0F);
        setRotateAngle(KClawR2, 0.3F, 0F, 0.0F);
        BootRight.addChild(KClawR2);
        
        // OKneeL (z −4..−3, 7×5) is thinner and smaller than KKneeL on the same leg part. Neither
        // OKneeR nor its twin sets mirror.
        OKneeL = new ModelRenderer(this, 445, 317);
        OKneeL.setRotationPoint(0F, 0F, 0F);
        OKneeL.addBox(-3.5F, -1.5F, -4F, 7, 5, 1, 0.0F);
        LegLeft02.addChild(OKneeL);
        OKneeLGlow = glowTwin(OKneeL, 462, 317, -3.5F, -1.5F, -4F, 7, 5, 1, false);
        OKneeR = new ModelRenderer(this, 445, 317);
        OKneeR.setRotationPoint(0F, 0F, 0F);
        OKneeR.addBox(-3.5F, -1.5F, -4F, 7, 5, 1, 0.0F);
        LegRight02.addChild(OKneeR);
        OKneeRGlow = glowTwin(OKneeR, 462, 317, -3.5F, -1.5F, -4F, 7, 5, 1, false);
        

        //glow layer
        BodyMainGlow = glowTwin(BodyMain, 328, 0, -8.5F, -18F, -4.5F, 17, 18, 9, false);
        // These calls give twins to base parts whose boxes are not created in this constructor, so
        // the box numbers here are typed by hand; if a base part's own box changes, its line here
        // needs the same change for the twin to cover it.
        ArmLeft01Glow = glowTwin(ArmLeft01, 460, 108, -3F, -2F, -3F, 6, 12, 6, false);
        // The right upper arm and right upper leg twins pass mirror true, while the right forearm,
        // right lower leg and right boot twins pass false.
        ArmRight01Glow = glowTwin(ArmRight01, 485, 108, -3F, -2F, -3F, 6, 12, 6, true);
        ArmLeft02Glow = glowTwin(ArmLeft02, 256, 197, -3F, 0F, -3F, 6, 10, 6, false);
        // ArmLeft02Glow and ArmRight02Glow describe the same box, x −3..3, y 0..10, z −3..3, with
        // different texture offsets.
        ArmRight02Glow = glowTwin(ArmRight02, 281, 197, -3F, 0F, -3F, 6, 10, 6, false);
        // The leg twins use 7×13×7 boxes for the upper legs and 6×9×6 for the lower legs, each
        // starting at its part's pivot (y 0).
        LegLeft01Glow = glowTwin(LegLeft01, 313, 67, -3.5F, 0F, -3.5F, 7, 13, 7, false);
        LegRight01Glow = glowTwin(LegRight01, 342, 67, -3.5F, 0F, -3.5F, 7, 13, 7, true);
        LegLeft02Glow = glowTwin(LegLeft02, 346, 214, -3F, 0F, -3F, 6, 9, 6, false);
        LegRight02Glow = glowTwin(LegRight02, 371, 214, -3F, 0F, -3F, 6, 9, 6, false);
        // The boot twins span z −4.5..3.5, smaller than the K boot boxes (z −5.5..4.5) on the same
        // boot parts.
        BootLeftGlow = glowTwin(BootLeft, 405, 274, -3.5F, 0F, -4.5F, 7, 3, 8, false);
        BootRightGlow = glowTwin(BootRight, 436, 274, -3.5F, 0F, -4.5F, 7, 3, 8, false);
        // HeadGlow covers x −6..6, y −12..0, z −5.5..5.5; the head pieces made earlier, such as
        // OHairTop at ±6.5, extend past it.
        HeadGlow = glowTwin(Head, 381, 0, -6F, -12F, -5.5F, 12, 12, 11, false);
    }

    //adds a slightly inflated glowing copy of a box as a child of the given part
    private ModelRenderer glowTwin(ModelRenderer base, int u, int v, float x, float y, float z, int w, int h, int d, boolean mirror) {
        // The twin is a new renderer with its own texture offset; it gets no rotation point, angle
        // or scale here, so it relies on being a child of base for placement.
        ModelRenderer m = new ModelRenderer(this, u, v);
        // mirror is assigned before addBox, so the box is created with the requested flag in
        // place.
        m.mirror = mirror;
        // The 0.06 last argument, against 0.0F for every other box in this class, is what makes
        // the twin slightly larger than the box it copies while sharing its corner and size
        // arguments.
        m.addBox(x, y, z, w, h, d, 0.06F);
        // Only the twin carries the glow flag; the base piece stays unflagged, so one piece pairs
        // a plain box with a glowing one of almost the same shape.
        m.glow = true;
        // Attaching to base makes the twin follow base's pivot and angles; among base's children
        // the twin takes its place in call order, for example OCapBandGlow comes before OCapCrown
        // under OCapBand.
        base.addChild(m);
        // The twin is already reachable through base's children; the return value lets the caller
        // also keep it in a named field.
        return m;
    }
}

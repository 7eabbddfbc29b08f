package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.ModelRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Model part fields for the original male soldier model, such as hair, coat, arms, hands, shoulders, turrets, and pack.
@Environment(EnvType.CLIENT)
public abstract class ModelMaleOriginalParts extends ModelSoldierMale {
    /**
     * Only this part is built by a field initializer. Every other field in the class starts as
     * null until something assigns it, so code that reads a part must assign it first or check for
     * null.
     */
    public ModelRenderer OHairTop = new ModelRenderer(this, 392, 145);
    public ModelRenderer OHairBack;
	public ModelRenderer OHairSideL;
	public ModelRenderer OHairSideR;
	public ModelRenderer OFringe;
	
	/**
	 * The spikes count from 1 to 7, while the claws, fingers, towers and umbrella arms count from
	 * 0. A new member of a set should follow that set's own numbering.
	 */
	public ModelRenderer OSpike1;
	public ModelRenderer OSpike2;
	public ModelRenderer OSpike3;
	public ModelRenderer OSpike4;
	public ModelRenderer OSpike5;
	public ModelRenderer OSpike6;
	public ModelRenderer OSpike7;
	
	public ModelRenderer OCapBand;
	/**
	 * A field with a Glow suffix sits beside the part with the same name minus the suffix.
	 * Renaming one without the other breaks that pairing.
	 */
	public ModelRenderer OCapBandGlow;
	public ModelRenderer OCapCrown;
	public ModelRenderer OCapVisor;
	public ModelRenderer OCapVisorGlow;
	public ModelRenderer OCapBadge;
	public ModelRenderer OCapChain;
	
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
	
	public ModelRenderer OHighCollar;
	
	public ModelRenderer AMaskCollar;
	public ModelRenderer HMask;
	public ModelRenderer HMaskGlow;
	public ModelRenderer HEarCross;
	public ModelRenderer HEarCrossGlow;
	
	public ModelRenderer KCollar;
	public ModelRenderer KCollarGlow;
	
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
	
	public ModelRenderer KLoinFront;
	public ModelRenderer KLoinBack;
	
	public ModelRenderer OEpauletL;
	public ModelRenderer OEpauletR;
	
	public ModelRenderer OSash;
	
	public ModelRenderer OBuckle;
	public ModelRenderer OBuckleGlow;
	
	public ModelRenderer RGuardL;
	public ModelRenderer RGuardLGlow;
	public ModelRenderer RGuardR;
	public ModelRenderer RGuardRGlow;
	
	public ModelRenderer MGauntL;
	public ModelRenderer MGauntLGlow;
	public ModelRenderer MGauntR;
	public ModelRenderer MGauntRGlow;
	public ModelRenderer MFistL;
	public ModelRenderer MFistLGlow;
	public ModelRenderer MFistR;
	public ModelRenderer MFistRGlow;
	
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
	
	public ModelRenderer KGauntChainL0;
	public ModelRenderer KGauntChainL1;
	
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

	public ModelRenderer KGauntChainR0;
	public ModelRenderer KGauntChainR1;
	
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
	public ModelRenderer HChainArmL;
	public ModelRenderer HChainArmL2;
	
	public ModelRenderer KChainArmR;
	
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
	public ModelRenderer AFlagTip;
	public ModelRenderer AFlag;
	
	// umbrella
	public ModelRenderer AUmbShaft, AUmbShaftGlow, AUmbGrip, AUmbCap, AUmbAnchor;
	public ModelRenderer AUmbRing, AUmbHub, AUmbCrown, AUmbFinial, AUmbFinialTop;
	public ModelRenderer AUmbArm0, AUmbP0a, AUmbP0b, AUmbP0c, AUmbRib0a, AUmbRib0b, AUmbRib0c, AUmbTip0;
	public ModelRenderer AUmbArm1, AUmbP1a, AUmbP1b, AUmbP1c, AUmbRib1a, AUmbRib1b, AUmbRib1c, AUmbTip1;
	public ModelRenderer AUmbArm2, AUmbP2a, AUmbP2b;

}

/*
 * Animates several mount models by writing rotations, offsets and visibility onto their named
 * model parts. Each frame, apply takes an Input snapshot and derives shared waves from the tick
 * age and limb swing. The enum constant then picks which parts move and by how much, writing
 * through a Pose wrapper over the caller's name-to-parts map. The method returns a vertical bob
 * amount for the caller to use. Names absent from the map are skipped, so a constant can name
 * parts that a given model lacks.
 */
package com.brirera.shincolle.client.model;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

enum LegacyMountMotion {
    AIRFIELD,
    BATTLESHIP,
    CARRIER,
    CARRIER_WD,
    HARBOUR,
    ISOLATED,
    MIDWAY,
    SUBMARINE;

    /**
     * Shared by every constant and call, but only BATTLESHIP draws from it, giving its head pieces
     * a fresh random amplitude each frame.
     */
    private static final Random RANDOM = new Random();

    /**
     * Per-frame motion state; headYaw is folded into roughly -180..180 inside apply, while every
     * other field is used exactly as given.
     */
    record Input(float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw, float headPitch,
                 boolean inWater, boolean sitting, boolean sprinting, boolean playerAboard) {
    }

    /**
     * Assigns absolute values, so each call replaces what the last frame set on the parts it
     * touches, and parts it never names keep their earlier state.
     */
    float apply(Map<String, List<ModelPart>> parts, Input input) {
        float limbSwing = input.limbSwing;
        float limbSwingAmount = input.limbSwingAmount;
        float ageInTicks = input.ageInTicks;
        float headPitch = input.headPitch;
        float headYaw = input.headYaw;

        // A single fold, so a yaw of 190 becomes -170, and -180 becomes 180.
        if (headYaw <= -180.0F) {
            headYaw += 360.0F;
        } else if (headYaw >= 180.0F) {
            headYaw -= 360.0F;
        }

        Pose pose = new Pose(parts);
        // angleX is a slow idle wave with a period of about 78.5 ticks (2π/0.08); angleX2 to
        // angleX4 share a faster rate but are offset by 0.3 each, so the tongue segments trail one
        // another.
        float angleX = Mth.cos(ageInTicks * 0.08F);
        float angleX2 = Mth.cos(ageInTicks * 0.5F + 0.3F);
        float angleX3 = Mth.cos(ageInTicks * 0.5F + 0.6F);
        float angleX4 = Mth.cos(ageInTicks * 0.5F + 0.9F);
        // angleAdd2 is half a cycle behind angleAdd1, making the two equal and opposite for
        // alternating limbs. Both are zero when limbSwingAmount is zero.
        float angleAdd1 = Mth.cos(limbSwing * 0.7F) * limbSwingAmount * 0.7F;
        float angleAdd2 = Mth.cos(limbSwing * 0.7F + (float) Math.PI) * limbSwingAmount * 0.7F;
        // In water, bob runs from 0.0 to 0.05, or from 0.01 to 0.04 for MIDWAY; for example,
        // angleX = 1 gives 0.05. Out of water it starts at zero.
        float bob = input.inWater ? angleX * (this == MIDWAY ? 0.015F : 0.025F) + 0.025F : 0.0F;

        switch (this) {
            case HARBOUR -> {
                if (input.sitting) {
                    // Added on land too, so a sitting HARBOUR out of water returns 0.12.
                    bob += 0.12F;
                }
                pose.x("Jaw", angleX * 0.1F + 0.7F);
                pose.x("EquipCannon01", angleX * 0.08F - 0.32F);
            }
            case ISOLATED -> {
                float angleAdd12 = angleAdd1 * 0.5F;
                float angleAdd22 = angleAdd2 * 0.5F;
                pose.x("LegFL01", angleAdd12 + 1.04F);
                pose.x("LegFR01", angleAdd22 + 1.04F);
                pose.x("LegBL01", angleAdd12 + 1.04F);
                pose.x("LegBR01", angleAdd22 + 1.04F);
                pose.x("Jaw", angleX * 0.075F + 0.26F);
                pose.x("Tongue01", angleX2 * 0.05F - 0.38F);
                pose.x("Tongue02", -angleX3 * 0.08F + 0.52F);
                pose.x("Tongue03", -angleX4 * 0.05F + 0.69F);
                pose.x("HeadCannon", headPitch * 0.01F - 1.68F);
                pose.x("Cannon03a", headPitch * 0.01F - 1.74F);
                pose.x("Cannon03b", headPitch * 0.01F - 1.7F);
                pose.x("TopCannon01a", headPitch * 0.01F - 0.2F);
                pose.x("TopCannon01b", headPitch * 0.01F - 0.2F);
                pose.y("TopCannonBase", headYaw * 0.01F);
                // Set after the wave above, so a rider pins Jaw open at 0.7.
                if (input.playerAboard) {
                    pose.x("Jaw", 0.7F);
                }
            }
            case MIDWAY -> {
                float angleAdd12 = angleAdd1 * 0.5F;
                float angleAdd22 = angleAdd2 * 0.5F;
                pose.x("UpperMain", -0.46F);
                pose.y("LegArmorA1", angleAdd12 + 0.35F);
                pose.y("LegArmorA2", angleAdd12);
                pose.y("LegArmorA3", angleAdd22);
                pose.y("LegArmorA4", angleAdd22 - 0.68F);
                // Sets vertical offsets from the initial pose; these are not rotations.
                pose.lift("LegArmorA1", angleX * 0.1F + angleAdd1 * 0.3F);
                pose.lift("LegArmorA2", -angleX * 0.1F + angleAdd1 * 0.3F);
                pose.lift("LegArmorA3", -angleX * 0.1F + angleAdd2 * 0.2F);
                pose.lift("LegArmorA4", angleX * 0.1F + angleAdd2 * 0.2F);
                pose.x("TongueBase1", angleX2 * 0.05F - 0.61F);
                pose.x("TongueBase2", -angleX3 * 0.08F + 0.61F);
                pose.x("TongueBase3", -angleX4 * 0.05F + 0.61F);
                pose.y("TopCannonBase", headYaw * 0.008F);
                pose.y("TopCannonBase_1", headYaw * 0.008F);
                pose.x("TopCannon01b", headPitch * 0.014F - 0.3F);
                pose.x("TopCannon01b_1", headPitch * 0.014F - 0.25F);
                pose.x("TopCannon01b_2", headPitch * 0.014F - 0.35F);
                pose.x("TopCannon01b_3", headPitch * 0.014F - 0.15F);
                pose.x("TopCannon01b_4", headPitch * 0.014F - 0.2F);
                pose.x("TopCannon01b_5", headPitch * 0.014F - 0.1F);
                // Written after the standing values, so sitting replaces them.
                if (input.sitting) {
                    pose.x("TongueBase1", angleX2 * 0.025F - 0.41F);
                    pose.x("TongueBase2", -angleX3 * 0.04F + 0.41F);
                    pose.x("TongueBase3", -angleX4 * 0.025F + 0.71F);
                    pose.x("UpperMain", -0.15F);
                }
            }
            case BATTLESHIP -> {
                // angleFast has a period of about 6.3 ticks, and each multiplication by a random
                // value in [0,1) shrinks it by a different amount.
                float angleFast = Mth.cos(ageInTicks);
                float angleAdd12 = angleAdd1 - 1.6755F;
                float angleAdd22 = angleAdd2 - 1.6755F;
                pose.x("HeadBack01", angleFast * 0.04F * RANDOM.nextFloat() + 0.68F);
                pose.x("HeadBack02", angleFast * 0.06F * RANDOM.nextFloat() + 0.77F);
                pose.x("HeadBack03", angleFast * 0.05F * RANDOM.nextFloat() + 0.6F);
                pose.x("Jaw", angleX * 0.12F + 0.83F);
                pose.x("ArmLeft01", angleAdd2 * 1.2F - 0.7F);
                pose.x("ArmRight01", angleAdd1 * 1.2F - 0.7F);
                // 0.017 is close to π/180, turning the degree inputs into radian-scale rotations.
                float headX = headPitch * 0.017F;
                float headY = headYaw * 0.017F;
                pose.x("EquipCannon01", headX * 0.85F);
                pose.x("EquipCannon02", headX * 0.95F);
                pose.x("EquipCannon03", headX * 0.75F);
                pose.x("EquipCannon01_1", headX * 0.95F);
                pose.x("EquipCannon02_1", headX * 1.1F);
                pose.x("EquipCannon03_1", headX * 0.85F);
                pose.y("EquipL02", headY);
                pose.y("EquipR02", headY);
                // Overrides the swing written to ArmRight01 above.
                if (input.playerAboard) {
                    pose.x("ArmRight01", -1.57F);
                }
                pose.x("LegLeft01", angleAdd12);
                pose.x("LegRight01", angleAdd22);
            }
            case SUBMARINE -> {
                float angleXRun = Mth.cos(-limbSwing * 0.8F + 0.7F);
                pose.x("Jaw", angleX * 0.075F + 0.26F);
                pose.y("Body04", angleX * 0.15F);
                // A limbSwingAmount above 0.9 triggers the run sway even without sprinting, and
                // replaces the idle Body04 yaw.
                if (input.sprinting || limbSwingAmount > 0.9F) {
                    pose.y("Body03", angleXRun * 0.075F);
                    pose.y("Body04", angleXRun * 0.15F);
                }
            }
            case AIRFIELD -> {
                pose.x("Jaw", angleX * 0.1F + 0.4F);
                pose.x("EquipCannon01", angleX * 0.08F - 0.32F);
                pose.x("EquipCannon02", -angleX * 0.14F);
                pose.x("EquipCannon01_1", -angleX * 0.12F - 0.18F);
                pose.x("EquipCannon02_1", angleX * 0.08F + 0.18F);
            }
            case CARRIER, CARRIER_WD -> {
                pose.x("Jaw01", angleX * 0.025F + 0.32F);
                pose.x("CannonL02", angleX * 0.05F - 0.3F);
                pose.x("CannonR02", -angleX * 0.05F);
                // Only CARRIER_WD has the middle cannons; plain CARRIER leaves them untouched.
                if (this == CARRIER_WD) {
                    pose.x("CannonM03", -angleX * 0.05F);
                    pose.x("CannonM05", angleX * 0.05F);
                }
                if (input.playerAboard) {
                    pose.x("Jaw01", 0.7F);
                }
                if (this == CARRIER_WD) {
                    // Recomputed every frame, so the wing fire parts hide again as soon as
                    // limbSwingAmount falls to 0.2 or below.
                    boolean fire = limbSwingAmount > 0.2F;
                    pose.visible("WingL01Fire", fire);
                    pose.visible("WingR01Fire", fire);
                }
            }
        }

        return bob;
    }

    /**
     * Setter helpers over the caller's map; each one applies to every part listed under a name.
     */
    private record Pose(Map<String, List<ModelPart>> parts) {
        void x(String name, float value) {
            for (ModelPart part : of(name)) {
                part.xRot = value;
            }
        }

        void y(String name, float value) {
            for (ModelPart part : of(name)) {
                part.yRot = value;
            }
        }

        void visible(String name, boolean visible) {
            for (ModelPart part : of(name)) {
                part.visible = visible;
            }
        }

        /**
         * Measured from the initial pose rather than the current y, so repeated calls do not
         * accumulate; 0.1 blocks becomes 1.6 units above the rest position.
         */
        void lift(String name, float blocks) {
            for (ModelPart part : of(name)) {
                part.y = part.getInitialPose().y + blocks * 16.0F;
            }
        }

        /**
         * Returns an empty list for an unknown name, so every setter does nothing instead of
         * failing.
         */
        private List<ModelPart> of(String name) {
            List<ModelPart> found = parts.get(name);
            return found == null ? List.of() : found;
        }
    }
}

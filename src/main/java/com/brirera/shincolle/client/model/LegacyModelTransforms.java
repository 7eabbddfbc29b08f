/*
 * Supplies fixed render adjustments for model classes, each looked up by the class's simple name:
 * a table of four scale-and-offset transforms per model, one per scale level, and a table of
 * legacy class names. A renderer can ask covers or forModel with a model class and a level, then
 * call apply on the returned Transform to scale and shift the current PoseStack entry before the
 * model is drawn. Both tables are unmodifiable maps built once when the class initialises and
 * shared by every caller. Nothing here keeps per-call state, so lookups can be repeated freely.
 */
package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

/**
 * Per-model scale and offset transforms, keyed by the model's simple class name, plus the
 * mapping from each model's simple class name to its legacy class name.
 */
final class LegacyModelTransforms {
    /**
     * One scale-and-offset pair for a model at a single scale level; as a record its six floats
     * are fixed once built. The BY_MODEL table below holds four of these per model, indexed 0 to
     * 3, and Map.ofEntries makes it unmodifiable and throws at class initialisation if a key is
     * repeated. Some models repeat one transform at every level, such as BattleshipHimeModel.
     * Others grow linearly, such as AkatsukiModel with scales 0.4, 0.8, 1.2 and 1.6, where each
     * step adds the level-0 factor while the Y offset falls from 2.28 to -0.53.
     */
    record Transform(float scaleX, float scaleY, float scaleZ,
                     float offsetX, float offsetY, float offsetZ) {
        /** Scale first, then translate in the already-scaled space. */
        void apply(PoseStack poseStack) {
            // Scaling comes first, so the offsets below are measured in scaled units:
            // AkatsukiModel at level 0 scales by 0.4 and then moves up 2.28, which is 0.4 × 2.28 =
            // 0.912 units in the space before the scale. SubmarineU511Model and
            // SubmarineRo500Model use a Y factor of 0.95 times X and Z (0.342 against 0.36), and
            // NorthernHimeModel uses 0.34 against 0.36, so those models are flattened vertically.
            // apply neither pushes nor pops the stack, so the change stays on the current pose
            // until the caller pops it.
            poseStack.scale(this.scaleX, this.scaleY, this.scaleZ);
            // Swapping these two calls would change the result: translating first moves by the raw
            // offset, so AkatsukiModel at level 3 would shift by -0.53 instead of 1.6 × -0.53 =
            // -0.848. Every entry has a zero X offset, and only MountAfHModel, MountCaHModel and
            // MountCaWDModel have a nonzero Z offset. For MountAfHModel the Z offset of -0.47
            // becomes 0.7 × -0.47 = -0.329 after its 0.7 scale.
            poseStack.translate(this.offsetX, this.offsetY, this.offsetZ);
        }
    }

    // Keyed by model simple name; one transform per scale level 0..3.
    private static final Map<String, Transform[]> BY_MODEL = Map.ofEntries(
            Map.entry("AbyssalDestroyerHaModel", new Transform[] {
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22222f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22222f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22222f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22222f, 0.0f) }),
            Map.entry("AbyssalDestroyerNiModel", new Transform[] {
                    new Transform(0.35f, 0.35f, 0.35f, 0.0f, 3.14286f, 0.0f),
                    new Transform(0.35f, 0.35f, 0.35f, 0.0f, 3.14286f, 0.0f),
                    new Transform(0.35f, 0.35f, 0.35f, 0.0f, 3.14286f, 0.0f),
                    new Transform(0.35f, 0.35f, 0.35f, 0.0f, 3.14286f, 0.0f) }),
            Map.entry("AbyssalDestroyerRoModel", new Transform[] {
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.1f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.1f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.1f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.1f, 0.0f) }),
            Map.entry("AirfieldHimeModel", new Transform[] {
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.75f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.75f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.75f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.75f, 0.0f) }),
            Map.entry("AkatsukiModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.28f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.41f, 0.0f),
                    new Transform(1.2f, 1.2f, 1.2f, 0.0f, -0.23f, 0.0f),
                    new Transform(1.6f, 1.6f, 1.6f, 0.0f, -0.53f, 0.0f) }),
            Map.entry("AtagoModel", new Transform[] {
                    new Transform(0.43f, 0.43f, 0.43f, 0.0f, 2.0f, 0.0f),
                    new Transform(0.86f, 0.86f, 0.86f, 0.0f, 0.35f, 0.0f),
                    new Transform(1.29f, 1.29f, 1.29f, 0.0f, -0.27f, 0.0f),
                    new Transform(1.72f, 1.72f, 1.72f, 0.0f, -0.58f, 0.0f) }),
            Map.entry("BattleshipHimeModel", new Transform[] {
                    new Transform(0.5f, 0.5f, 0.5f, 0.0f, 0.5f, 0.0f),
                    new Transform(0.5f, 0.5f, 0.5f, 0.0f, 0.5f, 0.0f),
                    new Transform(0.5f, 0.5f, 0.5f, 0.0f, 0.5f, 0.0f),
                    new Transform(0.5f, 0.5f, 0.5f, 0.0f, 0.5f, 0.0f) }),
            Map.entry("BattleshipReModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.63f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.63f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.63f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.63f, 0.0f) }),
            Map.entry("BattleshipRuModel", new Transform[] {
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f),
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f),
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f),
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f) }),
            Map.entry("BattleshipTaModel", new Transform[] {
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.78f, 0.0f) }),
            Map.entry("CAHimeModel", new Transform[] {
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22f, 0.0f),
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 2.22f, 0.0f) }),
            Map.entry("CarrierAkagiModel", new Transform[] {
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.81f, 0.0f),
                    new Transform(0.92f, 0.92f, 0.92f, 0.0f, 0.16f, 0.0f),
                    new Transform(1.38f, 1.38f, 1.38f, 0.0f, -0.37f, 0.0f),
                    new Transform(1.84f, 1.84f, 1.84f, 0.0f, -0.63f, 0.0f) }),
            Map.entry("CarrierHimeModel", new Transform[] {
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f) }),
            Map.entry("CarrierKagaModel", new Transform[] {
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.81f, 0.0f),
                    new Transform(0.92f, 0.92f, 0.92f, 0.0f, 0.16f, 0.0f),
                    new Transform(1.38f, 1.38f, 1.38f, 0.0f, -0.37f, 0.0f),
                    new Transform(1.84f, 1.84f, 1.84f, 0.0f, -0.63f, 0.0f) }),
            Map.entry("CarrierWDModel", new Transform[] {
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.7f, 0.0f) }),
            Map.entry("CarrierWoModel", new Transform[] {
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f),
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f),
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f),
                    new Transform(0.44f, 0.44f, 0.44f, 0.0f, 1.9f, 0.0f) }),
            Map.entry("DestroyerHimeModel", new Transform[] {
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.51f, 0.0f),
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.51f, 0.0f),
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.51f, 0.0f),
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.51f, 0.0f) }),
            Map.entry("FloatingFortModel", new Transform[] {
                    new Transform(0.3f, 0.3f, 0.3f, 0.0f, 4.2f, 0.0f),
                    new Transform(0.3f, 0.3f, 0.3f, 0.0f, 4.2f, 0.0f),
                    new Transform(0.3f, 0.3f, 0.3f, 0.0f, 4.2f, 0.0f),
                    new Transform(0.3f, 0.3f, 0.3f, 0.0f, 4.2f, 0.0f) }),
            Map.entry("HarbourHimeModel", new Transform[] {
                    new Transform(0.53f, 0.53f, 0.53f, 0.0f, 1.35f, 0.0f),
                    new Transform(0.53f, 0.53f, 0.53f, 0.0f, 1.35f, 0.0f),
                    new Transform(0.53f, 0.53f, 0.53f, 0.0f, 1.35f, 0.0f),
                    new Transform(0.53f, 0.53f, 0.53f, 0.0f, 1.35f, 0.0f) }),
            Map.entry("HarunaModel", new Transform[] {
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 1.79f, 0.0f),
                    new Transform(0.9f, 0.9f, 0.9f, 0.0f, 0.14f, 0.0f),
                    new Transform(1.35f, 1.35f, 1.35f, 0.0f, -0.41f, 0.0f),
                    new Transform(1.8f, 1.8f, 1.8f, 0.0f, -0.69f, 0.0f) }),
            Map.entry("HeavyCruiserNeModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.63f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.63f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.63f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.63f, 0.0f) }),
            Map.entry("HeavyCruiserRiModel", new Transform[] {
                    new Transform(0.41f, 0.41f, 0.41f, 0.0f, 2.15f, 0.0f),
                    new Transform(0.41f, 0.41f, 0.41f, 0.0f, 2.15f, 0.0f),
                    new Transform(0.41f, 0.41f, 0.41f, 0.0f, 2.15f, 0.0f),
                    new Transform(0.41f, 0.41f, 0.41f, 0.0f, 2.15f, 0.0f) }),
            Map.entry("HibikiModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.28f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.41f, 0.0f),
                    new Transform(1.2f, 1.2f, 1.2f, 0.0f, -0.23f, 0.0f),
                    new Transform(1.6f, 1.6f, 1.6f, 0.0f, -0.53f, 0.0f) }),
            Map.entry("HieiModel", new Transform[] {
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 1.79f, 0.0f),
                    new Transform(0.9f, 0.9f, 0.9f, 0.0f, 0.14f, 0.0f),
                    new Transform(1.35f, 1.35f, 1.35f, 0.0f, -0.41f, 0.0f),
                    new Transform(1.8f, 1.8f, 1.8f, 0.0f, -0.69f, 0.0f) }),
            Map.entry("IkazuchiModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.28f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.41f, 0.0f),
                    new Transform(1.2f, 1.2f, 1.2f, 0.0f, -0.23f, 0.0f),
                    new Transform(1.6f, 1.6f, 1.6f, 0.0f, -0.53f, 0.0f) }),
            Map.entry("InazumaModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.28f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.41f, 0.0f),
                    new Transform(1.2f, 1.2f, 1.2f, 0.0f, -0.23f, 0.0f),
                    new Transform(1.6f, 1.6f, 1.6f, 0.0f, -0.53f, 0.0f) }),
            Map.entry("IsolatedHimeModel", new Transform[] {
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.59f, 0.0f),
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.59f, 0.0f),
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.59f, 0.0f),
                    new Transform(0.38f, 0.38f, 0.38f, 0.0f, 2.59f, 0.0f) }),
            Map.entry("KirishimaModel", new Transform[] {
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 1.79f, 0.0f),
                    new Transform(0.9f, 0.9f, 0.9f, 0.0f, 0.14f, 0.0f),
                    new Transform(1.35f, 1.35f, 1.35f, 0.0f, -0.41f, 0.0f),
                    new Transform(1.8f, 1.8f, 1.8f, 0.0f, -0.69f, 0.0f) }),
            Map.entry("KongouModel", new Transform[] {
                    new Transform(0.45f, 0.45f, 0.45f, 0.0f, 1.79f, 0.0f),
                    new Transform(0.9f, 0.9f, 0.9f, 0.0f, 0.14f, 0.0f),
                    new Transform(1.35f, 1.35f, 1.35f, 0.0f, -0.41f, 0.0f),
                    new Transform(1.8f, 1.8f, 1.8f, 0.0f, -0.69f, 0.0f) }),
            Map.entry("MidwayHimeModel", new Transform[] {
                    new Transform(0.48f, 0.48f, 0.48f, 0.0f, 1.62f, 0.0f),
                    new Transform(0.48f, 0.48f, 0.48f, 0.0f, 1.62f, 0.0f),
                    new Transform(0.48f, 0.48f, 0.48f, 0.0f, 1.62f, 0.0f),
                    new Transform(0.48f, 0.48f, 0.48f, 0.0f, 1.62f, 0.0f) }),
            Map.entry("MountAfHModel", new Transform[] {
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 1.1f, -0.47f),
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 1.1f, -0.47f),
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 1.1f, -0.47f),
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 1.1f, -0.47f) }),
            Map.entry("MountBaHModel", new Transform[] {
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.2f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.2f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.2f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 0.2f, 0.0f) }),
            Map.entry("MountCaHModel", new Transform[] {
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f),
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f),
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f),
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f) }),
            Map.entry("MountCaWDModel", new Transform[] {
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f),
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f),
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f),
                    new Transform(1.1f, 1.1f, 1.1f, 0.0f, 0.12f, -0.1f) }),
            Map.entry("MountHbHModel", new Transform[] {
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 1.05f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 1.05f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 1.05f, 0.0f),
                    new Transform(0.8f, 0.8f, 0.8f, 0.0f, 1.05f, 0.0f) }),
            Map.entry("MountIsHModel", new Transform[] {
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 0.7f, 0.0f),
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 0.7f, 0.0f),
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 0.7f, 0.0f),
                    new Transform(0.7f, 0.7f, 0.7f, 0.0f, 0.7f, 0.0f) }),
            Map.entry("MountMiHModel", new Transform[] {
                    new Transform(0.97f, 0.97f, 0.97f, 0.0f, 0.08f, 0.0f),
                    new Transform(0.97f, 0.97f, 0.97f, 0.0f, 0.08f, 0.0f),
                    new Transform(0.97f, 0.97f, 0.97f, 0.0f, 0.08f, 0.0f),
                    new Transform(0.97f, 0.97f, 0.97f, 0.0f, 0.08f, 0.0f) }),
            Map.entry("MountSuHModel", new Transform[] {
                    new Transform(0.6f, 0.6f, 0.6f, 0.0f, 1.0f, 0.0f),
                    new Transform(0.6f, 0.6f, 0.6f, 0.0f, 1.0f, 0.0f),
                    new Transform(0.6f, 0.6f, 0.6f, 0.0f, 1.0f, 0.0f),
                    new Transform(0.6f, 0.6f, 0.6f, 0.0f, 1.0f, 0.0f) }),
            Map.entry("NagatoModel", new Transform[] {
                    new Transform(0.5f, 0.5f, 0.5f, 0.0f, 1.51f, 0.0f),
                    new Transform(1.0f, 1.0f, 1.0f, 0.0f, 0.02f, 0.0f),
                    new Transform(1.5f, 1.5f, 1.5f, 0.0f, -0.48f, 0.0f),
                    new Transform(2.0f, 2.0f, 2.0f, 0.0f, -0.73f, 0.0f) }),
            Map.entry("NorthernHimeModel", new Transform[] {
                    new Transform(0.36f, 0.34f, 0.36f, 0.0f, 3.08f, 0.0f),
                    new Transform(0.36f, 0.34f, 0.36f, 0.0f, 3.08f, 0.0f),
                    new Transform(0.36f, 0.34f, 0.36f, 0.0f, 3.08f, 0.0f),
                    new Transform(0.36f, 0.34f, 0.36f, 0.0f, 3.08f, 0.0f) }),
            Map.entry("RensouhouModel", new Transform[] {
                    new Transform(0.27f, 0.27f, 0.27f, 0.0f, 4.09f, 0.0f),
                    new Transform(0.54f, 0.54f, 0.54f, 0.0f, 1.32f, 0.0f),
                    new Transform(0.81f, 0.81f, 0.81f, 0.0f, 0.4f, 0.0f),
                    new Transform(1.08f, 1.08f, 1.08f, 0.0f, -0.09f, 0.0f) }),
            Map.entry("RensouhouSModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.75f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.75f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.75f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 0.75f, 0.0f) }),
            Map.entry("ShimakazeModel", new Transform[] {
                    new Transform(0.41f, 0.41f, 0.41f, 0.0f, 2.17f, 0.0f),
                    new Transform(0.82f, 0.82f, 0.82f, 0.0f, 0.35f, 0.0f),
                    new Transform(1.23f, 1.23f, 1.23f, 0.0f, -0.27f, 0.0f),
                    new Transform(1.64f, 1.64f, 1.64f, 0.0f, -0.58f, 0.0f) }),
            Map.entry("SubmarineHimeModel", new Transform[] {
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.77f, 0.0f),
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.77f, 0.0f),
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.77f, 0.0f),
                    new Transform(0.46f, 0.46f, 0.46f, 0.0f, 1.77f, 0.0f) }),
            Map.entry("SubmarineKaModel", new Transform[] {
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f) }),
            Map.entry("SubmarineNewHimeModel", new Transform[] {
                    new Transform(0.32f, 0.32f, 0.32f, 0.0f, 3.21f, 0.0f),
                    new Transform(0.32f, 0.32f, 0.32f, 0.0f, 3.21f, 0.0f),
                    new Transform(0.32f, 0.32f, 0.32f, 0.0f, 3.21f, 0.0f),
                    new Transform(0.32f, 0.32f, 0.32f, 0.0f, 3.21f, 0.0f) }),
            Map.entry("SubmarineRo500Model", new Transform[] {
                    new Transform(0.36f, 0.342f, 0.36f, 0.0f, 2.86f, 0.0f),
                    new Transform(0.72f, 0.684f, 0.72f, 0.0f, 0.66f, 0.0f),
                    new Transform(1.08f, 1.026f, 1.08f, 0.0f, -0.06f, 0.0f),
                    new Transform(1.44f, 1.368f, 1.44f, 0.0f, -0.45f, 0.0f) }),
            Map.entry("SubmarineSoModel", new Transform[] {
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f) }),
            Map.entry("SubmarineU511Model", new Transform[] {
                    new Transform(0.36f, 0.342f, 0.36f, 0.0f, 2.86f, 0.0f),
                    new Transform(0.72f, 0.684f, 0.72f, 0.0f, 0.66f, 0.0f),
                    new Transform(1.08f, 1.026f, 1.08f, 0.0f, -0.06f, 0.0f),
                    new Transform(1.44f, 1.368f, 1.44f, 0.0f, -0.45f, 0.0f) }),
            Map.entry("SubmarineYoModel", new Transform[] {
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f),
                    new Transform(0.47f, 0.47f, 0.47f, 0.0f, 1.78f, 0.0f) }),
            Map.entry("TakaoModel", new Transform[] {
                    new Transform(0.43f, 0.43f, 0.43f, 0.0f, 2.0f, 0.0f),
                    new Transform(0.86f, 0.86f, 0.86f, 0.0f, 0.35f, 0.0f),
                    new Transform(1.29f, 1.29f, 1.29f, 0.0f, -0.27f, 0.0f),
                    new Transform(1.72f, 1.72f, 1.72f, 0.0f, -0.58f, 0.0f) }),
            Map.entry("TatsutaModel", new Transform[] {
                    new Transform(0.41f, 0.41f, 0.41f, 0.0f, 2.17f, 0.0f),
                    new Transform(0.82f, 0.82f, 0.82f, 0.0f, 0.35f, 0.0f),
                    new Transform(1.23f, 1.23f, 1.23f, 0.0f, -0.27f, 0.0f),
                    new Transform(1.64f, 1.64f, 1.64f, 0.0f, -0.58f, 0.0f) }),
            Map.entry("TenryuuModel", new Transform[] {
                    new Transform(0.41f, 0.41f, 0.41f, 0.0f, 2.17f, 0.0f),
                    new Transform(0.82f, 0.82f, 0.82f, 0.0f, 0.35f, 0.0f),
                    new Transform(1.23f, 1.23f, 1.23f, 0.0f, -0.27f, 0.0f),
                    new Transform(1.64f, 1.64f, 1.64f, 0.0f, -0.58f, 0.0f) }),
            Map.entry("TransportWaModel", new Transform[] {
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.35f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.35f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.35f, 0.0f),
                    new Transform(0.4f, 0.4f, 0.4f, 0.0f, 2.35f, 0.0f) }),
            Map.entry("YamatoModel", new Transform[] {
                    new Transform(0.5f, 0.5f, 0.5f, 0.0f, 1.53f, 0.0f),
                    new Transform(1.0f, 1.0f, 1.0f, 0.0f, 0.02f, 0.0f),
                    new Transform(1.5f, 1.5f, 1.5f, 0.0f, -0.48f, 0.0f),
                    new Transform(2.0f, 2.0f, 2.0f, 0.0f, -0.73f, 0.0f) }));

    /**
     * Maps each model's simple name to its legacy class name. Every key of BY_MODEL also appears
     * here, and AbyssalDestroyerIModel appears only here. For that class legacyName returns a
     * name, while covers returns false and forModel returns null. As with BY_MODEL, Map.ofEntries
     * makes this map unmodifiable, refuses null keys or values, and throws at class initialisation
     * if a key is listed twice. Adding a model therefore means one entry in each table under the
     * same simple-name key, and each key must be spelled exactly as getSimpleName returns it.
     */
    private static final Map<String, String> LEGACY_NAMES = Map.ofEntries(
            Map.entry("AbyssalDestroyerHaModel", "ModelDestroyerHa"),
            Map.entry("AbyssalDestroyerIModel", "ModelDestroyerI"),
            Map.entry("AbyssalDestroyerNiModel", "ModelDestroyerNi"),
            Map.entry("AbyssalDestroyerRoModel", "ModelDestroyerRo"),
            Map.entry("AirfieldHimeModel", "ModelAirfieldHime"),
            Map.entry("AkatsukiModel", "ModelDestroyerAkatsuki"),
            Map.entry("AtagoModel", "ModelCruiserAtago"),
            Map.entry("BattleshipHimeModel", "ModelBattleshipHime"),
            Map.entry("BattleshipReModel", "ModelBattleshipRe"),
            Map.entry("BattleshipRuModel", "ModelBattleshipRu"),
            Map.entry("BattleshipTaModel", "ModelBattleshipTa"),
            Map.entry("CAHimeModel", "ModelCAHime"),
            Map.entry("CarrierAkagiModel", "ModelCarrierAkagi"),
            Map.entry("CarrierHimeModel", "ModelCarrierHime"),
            Map.entry("CarrierKagaModel", "ModelCarrierKaga"),
            Map.entry("CarrierWDModel", "ModelCarrierWDemon"),
            Map.entry("CarrierWoModel", "ModelCarrierWo"),
            Map.entry("DestroyerHimeModel", "ModelDestroyerHime"),
            Map.entry("FloatingFortModel", "ModelFloatingFort"),
            Map.entry("HarbourHimeModel", "ModelHarbourHime"),
            Map.entry("HarunaModel", "ModelBBHaruna"),
            Map.entry("HeavyCruiserNeModel", "ModelHeavyCruiserNe"),
            Map.entry("HeavyCruiserRiModel", "ModelHeavyCruiserRi"),
            Map.entry("HibikiModel", "ModelDestroyerHibiki"),
            Map.entry("HieiModel", "ModelBBHiei"),
            Map.entry("IkazuchiModel", "ModelDestroyerIkazuchi"),
            Map.entry("InazumaModel", "ModelDestroyerInazuma"),
            Map.entry("IsolatedHimeModel", "ModelIsolatedHime"),
            Map.entry("KirishimaModel", "ModelBBKirishima"),
            Map.entry("KongouModel", "ModelBBKongou"),
            Map.entry("MidwayHimeModel", "ModelMidwayHime"),
            Map.entry("MountAfHModel", "ModelMountAfH"),
            Map.entry("MountBaHModel", "ModelMountBaH"),
            Map.entry("MountCaHModel", "ModelMountCaH"),
            Map.entry("MountCaWDModel", "ModelMountCaWD"),
            Map.entry("MountHbHModel", "ModelMountHbH"),
            Map.entry("MountIsHModel", "ModelMountIsH"),
            Map.entry("MountMiHModel", "ModelMountMiH"),
            Map.entry("MountSuHModel", "ModelMountSuH"),
            Map.entry("NagatoModel", "ModelBattleshipNagato"),
            Map.entry("NorthernHimeModel", "ModelNorthernHime"),
            Map.entry("RensouhouModel", "ModelRensouhou"),
            Map.entry("RensouhouSModel", "ModelRensouhouS"),
            Map.entry("ShimakazeModel", "ModelDestroyerShimakaze"),
            Map.entry("SubmarineHimeModel", "ModelSubmHime"),
            Map.entry("SubmarineKaModel", "ModelSubmKa"),
            Map.entry("SubmarineNewHimeModel", "ModelSSNH"),
            Map.entry("SubmarineRo500Model", "ModelSubmRo500"),
            Map.entry("SubmarineSoModel", "ModelSubmSo"),
            Map.entry("SubmarineU511Model", "ModelSubmU511"),
            Map.entry("SubmarineYoModel", "ModelSubmYo"),
            Map.entry("TakaoModel", "ModelCruiserTakao"),
            Map.entry("TatsutaModel", "ModelCruiserTatsuta"),
            Map.entry("TenryuuModel", "ModelCruiserTenryuu"),
            Map.entry("TransportWaModel", "ModelTransportWa"),
            Map.entry("YamatoModel", "ModelBattleshipYamato"));

    /**
     * Private so the class is never instantiated. With the class final and every member static,
     * the two maps are its only state, and all callers share them.
     */
    private LegacyModelTransforms() {}

    /** Legacy class name for a model, or null when none is mapped. */
    static String legacyName(Class<?> model) {
        // Looks up by getSimpleName, which drops the package. Two model classes with the same
        // simple name in different packages therefore get the same answer. A subclass of a mapped
        // model gets null unless its own simple name is listed. A null class throws
        // NullPointerException from getSimpleName before the map is consulted. Example: a class
        // named HarunaModel yields ModelBBHaruna, and CarrierWDModel yields ModelCarrierWDemon.
        return LEGACY_NAMES.get(model.getSimpleName());
    }

    /**
     * Exposes the whole simple-name-to-legacy-name table for callers that need every pair rather
     * than one lookup. It holds 56 entries, one more than BY_MODEL, because AbyssalDestroyerIModel
     * has a legacy name but no transform.
     */
    static Map<String, String> legacyNames() {
        // Returns the stored map itself, not a copy. Because Map.ofEntries built it unmodifiable,
        // a caller's put or remove throws UnsupportedOperationException instead of changing later
        // legacyName results.
        return LEGACY_NAMES;
    }

    /** Transform for one scale level (clamped to 0..3), or null when the model has no
     * entry. */
    static Transform forModel(Class<?> model, int scaleLevel) {
        // A null array means the model has no transform, which the next line turns into a null
        // result. Callers that draw with the result must check for null or call covers first. The
        // array is the shared stored one, so any write into it would change what every later
        // lookup for that model returns.
        Transform[] levels = BY_MODEL.get(model.getSimpleName());
        // Clamps the level into 0..3 before indexing, matching the four entries each array holds,
        // so no level can throw ArrayIndexOutOfBoundsException. For example, -2 becomes max(0,
        // min(3, -2)) = 0, 7 becomes 3, and 2 stays 2. For a model whose four entries are
        // identical, such as BattleshipHimeModel, the level makes no difference. For
        // AkatsukiModel, level 2 gives scale 1.2 and Y offset -0.23, and any level above 3 gives
        // the level-3 scale of 1.6.
        return levels == null ? null : levels[Math.max(0, Math.min(3, scaleLevel))];
    }

    /**
     * True exactly when forModel would return a non-null transform for this class, since both look
     * up the same simple-name key in BY_MODEL. It says nothing about LEGACY_NAMES, where a class
     * may be listed without being covered here. Like the other lookups, it throws
     * NullPointerException for a null class.
     */
    static boolean covers(Class<?> model) {
        // Checks only the key, so a model counts as covered whatever level a caller later asks
        // for. Map.ofEntries forbids null values, so a present key always has an array behind it.
        return BY_MODEL.containsKey(model.getSimpleName());
    }
}

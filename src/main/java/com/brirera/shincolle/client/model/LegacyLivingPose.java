/*
 * Runs one animation pass per frame over a legacy model's native parts, addressed by legacy name.
 * forModel picks a per-model subclass by the model class's simple name and returns null for any
 * name it does not list. apply resets the shared pass state, loads each already requested Part
 * from its first native copy, runs the subclass's animate, then writes every Part back to all of
 * its copies. During animate, subclasses call part, translate, rotate, takoyaki and the face
 * helpers. Afterwards callers read the accumulated transform, offset and takoyaki flag.
 */
package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Runtime state/API for a live-entity pose on a legacy model.
 * <p>
 * Subclasses address native model parts through their legacy names. The matching native part instances are
 * animated and the resulting values are written back to every copy after each pass.
 */
abstract class LegacyLivingPose {
    /**
     * Legacy name to every native copy of that part; identically named parts from several
     * hierarchies share one entry.
     */
    private final Map<String, List<ModelPart>> nativeParts;
    /**
     * Insertion-ordered, so begin and finish visit parts in the order animate first requested
     * them.
     */
    private final Map<String, Part> animated = new LinkedHashMap<>();
    /**
     * Mirror of the translation column of transform, refreshed only by translate.
     */
    private final float[] offset = new float[3];
    private final PoseStack transform = new PoseStack();
    private boolean renderTakoyaki;
    private float takoyakiY;
    protected boolean damagedFace;
    /**
     * Chooses whether each pass starts from the parts' current values or from their initial pose.
     */
    private final boolean preserveCurrent;

    LegacyLivingPose(Map<String, List<ModelPart>> nativeParts) {
        this(nativeParts, true);
    }

    LegacyLivingPose(Map<String, List<ModelPart>> nativeParts, boolean preserveCurrent) {
        this.nativeParts = nativeParts;
        this.preserveCurrent = preserveCurrent;
    }

    /**
     * The choice rests on the simple name alone, so a model class in any package with a listed
     * name gets that subclass.
     */
    static LegacyLivingPose forModel(Class<?> model, Map<String, List<ModelPart>> parts) {
        return switch (model.getSimpleName()) {
            case "AirfieldHimeModel" -> new AirfieldHimeLivingPose(parts);
            case "SubmarineHimeModel" -> new SubmarineHimeLivingPose(parts);
            case "AtagoModel" -> new AtagoLivingPose(parts);
            case "TakaoModel" -> new TakaoLivingPose(parts);
            case "AkatsukiModel" -> new AkatsukiLivingPose(parts);
            case "HibikiModel" -> new HibikiLivingPose(parts);
            case "HarbourHimeModel" -> new HarbourHimeLivingPose(parts);
            case "KongouModel" -> new KongouLivingPose(parts);
            case "HarunaModel" -> new HarunaLivingPose(parts);
            case "HieiModel" -> new HieiLivingPose(parts);
            case "KirishimaModel" -> new KirishimaLivingPose(parts);
            case "YamatoModel" -> new YamatoLivingPose(parts);
            case "ShimakazeModel" -> new ShimakazeLivingPose(parts);
            case "NorthernHimeModel" -> new NorthernHimeLivingPose(parts);
            case "SubmarineRo500Model" -> new SubmarineRo500LivingPose(parts);
            case "SubmarineU511Model" -> new SubmarineU511LivingPose(parts);
            case "TransportWaModel" -> new TransportWaLivingPose(parts);
            case "BattleshipHimeModel" -> new BattleshipHimeLivingPose(parts);
            case "NagatoModel" -> new NagatoLivingPose(parts);
            case "BattleshipReModel" -> new BattleshipReLivingPose(parts);
            case "BattleshipRuModel" -> new BattleshipRuLivingPose(parts);
            case "BattleshipTaModel" -> new BattleshipTaLivingPose(parts);
            case "CAHimeModel" -> new CAHimeLivingPose(parts);
            case "CarrierAkagiModel" -> new CarrierAkagiLivingPose(parts);
            case "CarrierHimeModel" -> new CarrierHimeLivingPose(parts);
            case "CarrierKagaModel" -> new CarrierKagaLivingPose(parts);
            case "CarrierWDModel" -> new CarrierWDLivingPose(parts);
            case "CarrierWoModel" -> new CarrierWoLivingPose(parts);
            case "TatsutaModel" -> new TatsutaLivingPose(parts);
            case "TenryuuModel" -> new TenryuuLivingPose(parts);
            case "DestroyerHimeModel" -> new DestroyerHimeLivingPose(parts);
            case "IkazuchiModel" -> new IkazuchiLivingPose(parts);
            case "InazumaModel" -> new InazumaLivingPose(parts);
            case "HeavyCruiserNeModel" -> new HeavyCruiserNeLivingPose(parts);
            case "HeavyCruiserRiModel" -> new HeavyCruiserRiLivingPose(parts);
            case "IsolatedHimeModel" -> new IsolatedHimeLivingPose(parts);
            case "MidwayHimeModel" -> new MidwayHimeLivingPose(parts);
            case "SubmarineNewHimeModel" -> new SubmarineNewHimeLivingPose(parts);
            case "SubmarineKaModel" -> new SubmarineKaLivingPose(parts);
            case "SubmarineSoModel" -> new SubmarineSoLivingPose(parts);
            case "SubmarineYoModel" -> new SubmarineYoLivingPose(parts);
            default -> null;
        };
    }

    /**
     * The missing-part check runs on every call, before the cache lookup, so an unknown name
     * throws even if it is requested repeatedly.
     */
    protected final Part part(String name) {
        List<ModelPart> copies = nativeParts.get(name);
        if (copies == null || copies.isEmpty()) {
            throw new IllegalStateException("Missing animated part " + name);
        }
        // Repeated calls with one name return the same Part, so edits made in different helpers
        // accumulate on one buffer.
        return animated.computeIfAbsent(name, ignored -> new Part(copies));
    }

    final void apply(LegacyPoseContext context, float walk, float amount, float age, float yaw, float pitch) {
        // Snapshotting before animate gives subclasses a baseline to change, rather than values
        // left over from the last write.
        animated.values().forEach(part -> part.begin(preserveCurrent));
        Arrays.fill(offset, 0f);
        // The transform is rebuilt from identity every pass, so translations and rotations never
        // carry over between frames.
        transform.setIdentity();
        renderTakoyaki = false;
        damagedFace = false;
        animate(walk, amount, age, yaw, pitch, context);
        // The write-back happens after animate, so only the final values of this pass reach the
        // native parts.
        animated.values().forEach(Part::finish);
    }

    protected abstract void animate(float walk, float amount, float age, float yaw, float pitch,
            LegacyPoseContext context);

    /**
     * The values are read from the translation column, which includes earlier rotations; for
     * example, rotate(90, 0, 1, 0) then translate(1, 0, 0) leaves offset at about (0, 0, -1).
     */
    protected final void translate(float x, float y, float z) {
        transform.translate(x, y, z);
        offset[0] = transform.last().pose().m30();
        offset[1] = transform.last().pose().m31();
        offset[2] = transform.last().pose().m32();
    }

    protected final void rotate(float angle, float x, float y, float z) {
        // The angle is taken in degrees and multiplied by pi/180; mulPose post-multiplies, so
        // later translations run in the rotated frame.
        transform.mulPose(new Quaternionf().rotationAxis(angle * 0.017453292f, x, y, z));
    }

    final void applyTransform(PoseStack pose) {
        // Multiplying by the matrix also turns the normals, so lighting follows the rotation.
        pose.mulPose(transform.last().pose());
    }

    final Matrix4f transformMatrix() {
        return transform.last().pose();
    }

    protected final void takoyaki(float y) {
        renderTakoyaki = true;
        takoyakiY = y;
    }

    final boolean renderTakoyaki() {
        return renderTakoyaki;
    }

    final float takoyakiY() {
        return takoyakiY;
    }

    /**
     * Returns the internal array itself, so callers see later passes overwrite it.
     */
    final float[] offset() {
        return offset;
    }

    final boolean preservesCurrent() {
        return preserveCurrent;
    }

    /**
     * Returns a fresh array, zeroed for any name never requested through part during animation.
     */
    final float[] partOffset(String name) {
        Part part = animated.get(name);
        return part == null ? new float[] { 0f, 0f, 0f }
                : new float[] { part.offsetX, part.offsetY, part.offsetZ };
    }

    /**
     * Uses Face0 to Face4; for example, value 7 gives 7 % 5 = 2, so Face2 is shown turned half a
     * circle.
     */
    protected final void setFace(int value) {
        expressionPart("Face", 5, value);
    }

    protected final void setMouth(int value) {
        expressionPart("Mouth", 3, value);
    }

    /**
     * Writes native parts directly, so a name also requested through part has its visibility
     * replaced by that Part's isHidden in finish.
     */
    protected final void setFlush(boolean visible) {
        for (String name : List.of("Flush0", "Flush1")) {
            for (ModelPart part : nativeParts.getOrDefault(name, List.of()))
                part.visible = visible;
        }
    }

    /** Shows the part matching value modulo count; values at or above count turn it by half a circle. */
    private void expressionPart(String prefix, int count, int value) {
        for (int i = 0; i < count; i++) {
            for (ModelPart part : nativeParts.getOrDefault(prefix + i, List.of())) {
                // A negative value leaves a negative remainder in Java, so no index matches and
                // every copy is hidden.
                part.visible = (i == value % count);
                if (part.visible) part.yRot = value >= count ? 3.14159f : 0f;
            }
        }
    }

    /**
     * Buffers one logical part's rotation in radians, its offset relative to the initial pose and
     * its hidden flag; values are read from the first copy and written to all copies.
     */
    static final class Part {
        private final List<ModelPart> copies;
        float rotateAngleX;
        float rotateAngleY;
        float rotateAngleZ;
        float offsetX;
        float offsetY;
        float offsetZ;
        boolean isHidden;

        Part(List<ModelPart> copies) {
            this.copies = copies;
        }

        void begin(boolean preserveCurrent) {
            PartPose initial = copies.get(0).getInitialPose();
            ModelPart current = copies.get(0);
            rotateAngleX = preserveCurrent ? current.xRot : initial.xRot;
            rotateAngleY = preserveCurrent ? current.yRot : initial.yRot;
            rotateAngleZ = preserveCurrent ? current.zRot : initial.zRot;
            // The pixel difference is divided by 16 and finish multiplies it back; for example,
            // current y 20 against initial y 4 gives offsetY 1.
            offsetX = preserveCurrent ? (current.x - initial.x) / 16f : 0f;
            offsetY = preserveCurrent ? (current.y - initial.y) / 16f : 0f;
            offsetZ = preserveCurrent ? (current.z - initial.z) / 16f : 0f;
            isHidden = !copies.get(0).visible;
        }

        void finish() {
            for (ModelPart part : copies) {
                PartPose initial = part.getInitialPose();
                part.xRot = rotateAngleX;
                part.yRot = rotateAngleY;
                part.zRot = rotateAngleZ;
                // Each copy is placed relative to its own initial pose, so copies with different
                // rest positions keep their spacing.
                part.x = initial.x + offsetX * 16f;
                part.y = initial.y + offsetY * 16f;
                part.z = initial.z + offsetZ * 16f;
                part.visible = !isHidden;
            }
        }
    }
}

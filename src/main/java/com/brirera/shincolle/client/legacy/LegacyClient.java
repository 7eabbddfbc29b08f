package com.brirera.shincolle.client.legacy;

import com.brirera.shincolle.client.FilmClient;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side helpers that rebind legacy client API shapes used by the
 * renderers to the current runtime, in one place.
 */
public final class LegacyClient {
    private LegacyClient() {}

    /** Key mapping category of the mod. */
    public static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("shincolle", "shincolle"));

    /** Does nothing. */
    public static void noop() {}

    /** Toggles the HUD if its hidden state differs from {@code hidden}. */
    public static void setHudHidden(boolean hidden) {
        Minecraft mc = Minecraft.getInstance();
        // Toggles only on a mismatch, so calling this repeatedly with the same value is
        // idempotent.
        if (mc.gui.hud.isHidden() != hidden) {
            mc.gui.hud.toggle();
        }
    }

    /** Registers a HUD element drawn before the chat layer. */
    public static void hud(String name, BiConsumer<GuiGraphics, Float> draw) {
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("shincolle", name), (ex, delta) -> {
                    // While a film is showing only the transport overlay is drawn
                    if (!FilmClient.showing() || name.equals("transport")) {
                        draw.accept(new GuiGraphics(ex), delta.getGameTimeDeltaPartialTick(false));
                    }
                });
    }

    /** Draws an entity in a box centered horizontally on x, looking toward the given offset. */
    public static void entityFollowsMouse(GuiGraphics g, int x, int y, int scale, float dx, float dy,
            LivingEntity e) {
        // Box size from the unscaled bounding box, with some margin
        float h = e.getBbHeight() / Math.max(0.01F, e.getScale());
        float w = e.getBbWidth() / Math.max(0.01F, e.getScale());
        int half = (int) Math.ceil(Math.max(h, w) * scale * 0.6F) + 4;
        // Box center is half the entity height above y
        int cx = x;
        int cy = Math.round(y - h * scale * 0.5F);
        InventoryScreen.extractEntityInInventoryFollowsMouse(
                g.extractor(), cx - half, cy - half, cx + half, cy + half, scale, 0.0F,
                cx - dx, cy - dy, e);
    }

    private static Camera camera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    /** 0 first-person, 1 third-person behind, 2 third-person in front. */
    public static int thirdPersonView() {
        // Relies on the declaration order of the camera type enum.
        return Minecraft.getInstance().options.getCameraType().ordinal();
    }

    public static float playerViewY() {
        return camera().yRot();
    }

    public static float playerViewX() {
        return camera().xRot();
    }

    /** The camera position. */
    public static double viewerPosX() {
        return camera().position().x;
    }

    public static double viewerPosY() {
        return camera().position().y;
    }

    public static double viewerPosZ() {
        return camera().position().z;
    }

    /** Legacy key code for a binding, or 0 if it is not a keyboard key. */
    public static int keyCode(KeyMapping key) {
        InputConstants.Key k = InputConstants.getKey(key.saveString());
        // Mouse or other non-keyboard bindings map to 0.
        if (k.getType() != InputConstants.Type.KEYBOARD) return 0;
        return Keyboard.fromKey(k.getValue());
    }

    /** Current game-time partial tick. */
    public static float partialTicks() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Feeds a char (when non-zero) or otherwise a legacy key code to an EditBox.
     */
    public static boolean textboxKeyTyped(EditBox box, char c, int legacyKey) {
        // A zero char means no character was typed, so the legacy key code is used instead.
        if (c != 0) {
            return box.charTyped(new CharacterEvent(c));
        }
        int k = Keyboard.toKey(legacyKey);
        // Scancode and modifiers are sent as 0.
        return box.keyPressed(new KeyEvent(k, 0, 0));
    }

    /**
     * Renders an entity at (x, y, z): extracts a render state and either adds it to
     * the GUI layer (GUI mode) or submits it through a fresh CameraRenderState
     * (submit mode).
     */
    public static void renderEntity(Entity e, double x, double y, double z,
            float yaw, float partial, boolean hitbox) {
        if (e == null) return;
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher d = mc.getEntityRenderDispatcher();
        EntityRenderer<? super Entity> renderer =
                d.getRenderer(e);
        if (renderer == null) return;
        EntityRenderState state;
        try {
            state = renderer.createRenderState(e, partial);
        } catch (Exception ex) {
            return;
        }
        // no shadow or name tag, full brightness
        state.shadowPieces.clear();
        state.shadowRadius = 0F;
        state.nameTag = null;
        // Packed light with block and sky both at level 15.
        state.lightCoords = 0xF000F0;

        PoseStack pose = LegacyRender.modelPose();
        if (LegacyRender.mode() == LegacyRender.Mode.GUI) {
            // The translation is in effect only around the addGuiEntity call. The pose is restored
            // afterwards.
            pose.pushPose();
            pose.translate(x, y, z);
            LegacyRender.addGuiEntity(state);
            pose.popPose();
        } else if (LegacyRender.mode() == LegacyRender.Mode.SUBMIT && LegacyRender.collector() != null) {
            try {
                d.submit(state, new CameraRenderState(),
                        x, y, z, pose, LegacyRender.collector());
            } catch (Exception ignored) {
            }
        }
    }
}

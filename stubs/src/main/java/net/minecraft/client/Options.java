// Stand-in for the game API: the client options with the vanilla key bindings.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.CATEGORY_INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, KeyMapping.CATEGORY_INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.CATEGORY_GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.CATEGORY_GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", GLFW.GLFW_MOUSE_BUTTON_MIDDLE, KeyMapping.CATEGORY_GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, KeyMapping.CATEGORY_MISC);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, KeyMapping.CATEGORY_MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public boolean hideGui;
    /** Every key mapping, the vanilla ones then those mods register. */
    public KeyMapping[] keyMappings;
    private final int renderDistance = 12;
    public String languageCode = "en_us";
    /**
     * Particles stay at ALL, since this option has no setter, unlike the game, where the setting
     * can change.
     */
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, KeyMapping.CATEGORY_INVENTORY);
        }
        keyMappings = java.util.stream.Stream.concat(java.util.stream.Stream.of(keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
                keyInventory, keyDrop, keyUse, keyAttack, keyPickItem, keyChat, keyPlayerList), java.util.stream.Stream.of(keyHotbarSlots)).toArray(KeyMapping[]::new);
    }

    public OptionInstance<ParticleStatus> particles() { return particles; }

    /**
     * Always 12 here, while the game follows the render distance option capped by the server's
     * view distance.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}

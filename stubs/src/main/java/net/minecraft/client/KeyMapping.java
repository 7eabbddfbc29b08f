// Stand-in for the game API: a named key binding that tracks whether it is held and counts presses.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    public static final String CATEGORY_MOVEMENT = "key.categories.movement";
    public static final String CATEGORY_GAMEPLAY = "key.categories.gameplay";
    public static final String CATEGORY_INVENTORY = "key.categories.inventory";
    public static final String CATEGORY_MISC = "key.categories.misc";

    private final String name;
    private final int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
    }

    /** Newer shape: the key given by type and code, the category a registered one. */
    public KeyMapping(String name, com.mojang.blaze3d.platform.InputConstants.Type type, int key, Category category) {
        this(name, key, category.id().toString());
        this.keyType = type;
    }

    private com.mojang.blaze3d.platform.InputConstants.Type keyType = com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD;

    /** The saved name of the bound key. */
    public String saveString() { return keyType.getOrCreate(key).getName(); }

    /** Newer shape: a key mapping category, named by an identifier. */
    public record Category(net.minecraft.resources.Identifier id) {
        public static Category register(net.minecraft.resources.Identifier id) { return new Category(id); }
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    public boolean isDown() { return isDown; }

    /** Presses or releases the key, as the keyboard handler does; a press counts one click. */
    public void setDown(boolean down) {
        if (down && !isDown) clickCount++;
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) { return keyCode == key; }

    /** Newer shape: whether the key event is this mapping's key. */
    public boolean matches(net.minecraft.client.input.KeyEvent event) { return matches(event.key(), event.scancode()); }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key >= 32 && key < 127 ? String.valueOf((char) key) : "key." + key);
    }

    @Override
    public int compareTo(KeyMapping other) { return name.compareTo(other.name); }
}

// Stand-in for the Fabric API: the ids of the vanilla HUD parts, in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier ARMOR_BAR = id("armor_bar");
    public static final Identifier HEALTH_BAR = id("health_bar");
    public static final Identifier FOOD_BAR = id("food_bar");
    public static final Identifier AIR_BAR = id("air_bar");
    public static final Identifier MOUNT_HEALTH = id("mount_health");
    public static final Identifier INFO_BAR = id("info_bar");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
    public static final Identifier HELD_ITEM_TOOLTIP = id("held_item_tooltip");
    public static final Identifier MOB_EFFECTS = id("mob_effects");
    public static final Identifier BOSS_BAR = id("boss_bar");
    public static final Identifier SCOREBOARD = id("scoreboard");
    public static final Identifier OVERLAY_MESSAGE = id("overlay_message");
    public static final Identifier CHAT = id("chat");

    /** Host side: the vanilla parts in the order the HUD draws them. */
    static final List<Identifier> ORDER = List.of(CROSSHAIR, MOB_EFFECTS, HOTBAR, ARMOR_BAR, HEALTH_BAR, FOOD_BAR, AIR_BAR, MOUNT_HEALTH,
            INFO_BAR, EXPERIENCE_LEVEL, HELD_ITEM_TOOLTIP, BOSS_BAR, SCOREBOARD, OVERLAY_MESSAGE, CHAT);

    private VanillaHudElements() {}

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("minecraft", path); }
}

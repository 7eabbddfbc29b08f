/*
 * Checks item presentation on the client of the started test host: tooltip lines from the English
 * lang file, the desk book's page text per client language, and the texture the admiral desk asks
 * for when drawn in the GUI. Each test touches TestHost.level() first so the host's one-time
 * static start has run before the client is used.
 */
package com.brirera.shincolle.client;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

/** Tooltip lines from the lang file, the desk book text and the desk item model. x 9500-9999 (no entities). */
class ClientItemTest {
    /**
     * Plain text of each tooltip line of a fresh stack, with the item name at index 0, as seen by
     * the client's player.
     */
    private static List<String> tooltip(Item item) {
        TestHost.level();
        return new ItemStack(item).getTooltipLines(Item.TooltipContext.EMPTY, Minecraft.getInstance().player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
    }

    @Test
    void modItemsGetTheirLangLinesAfterTheNameOthersNone() {
        List<String> ring = tooltip(ModItems.MARRIAGE_RING.get());
        assertEquals(List.of("Sneak-right-click an owned level-100 ship to marry her.",
                "Right-click to switch the ring's abilities on or off."), ring.subList(1, 3));
        assertEquals(3, ring.size());
        assertEquals(1, tooltip(Items.STICK).size());
    }

    @Test
    void everyTooltipKeyNamesARegisteredItem() throws Exception {
        TestHost.level();
        JsonObject lang = JsonParser.parseReader(new InputStreamReader(getClass()
                .getResourceAsStream("/assets/shincolle/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> keys = lang.keySet().stream().filter(k -> k.startsWith("tooltip.shincolle.item.")).toList();
        // The bound fails the test if the prefix filter matches almost nothing.
        assertTrue(keys.size() > 20);
        // Strips the prefix and one trailing .digits, so both name and name.1 must be registered
        // as shincolle:name; the key itself is the failure message.
        for (String key : keys) assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("shincolle",
                key.substring("tooltip.shincolle.item.".length()).replaceFirst("\\.\\d+$", ""))), key);
    }

    @Test
    void deskBookReadsPageTitlesAndRecipeTextForTheClientLanguage() throws Exception {
        TestHost.level();
        // Reached by reflection with setAccessible; invoking with a null receiver makes get a
        // static lookup by page key.
        Method get = Class.forName("com.brirera.shincolle.client.screen.LegacyBookText").getDeclaredMethod("get", String.class);
        get.setAccessible(true);
        assertEquals("Ammo", get.invoke(null, "chap1.title3"));
        assertEquals("Made from: Iron Ingot, Grudge, Gunpowder.", get.invoke(null, "chap1.text3d0"));
        assertEquals("Inazuma", get.invoke(null, "chap5.title11"));
        assertEquals("", get.invoke(null, "chap1.text12d0"));
        // Under ja_jp the English title is still expected; the finally block puts en_us back so
        // later tests are not left in another language.
        Minecraft.getInstance().options.languageCode = "ja_jp";
        try {
            assertEquals("Fleet Ships", get.invoke(null, "chap5.title"));
        } finally {
            Minecraft.getInstance().options.languageCode = "en_us";
        }
    }

    @Test
    void deskItemIsDrawnInTheGuiWithTheDeskModelOtherItemsNot() {
        TestHost.level();
        List<String> asked = new ArrayList<>();
        // Records the texture of every render type a buffer is requested for; String.valueOf turns
        // a missing texture into the text null.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                asked.add(String.valueOf(type.texture()));
                return super.getBuffer(type);
            }
        });
        graphics.renderItem(new ItemStack(Items.STICK), 0, 0);
        graphics.renderItem(new ItemStack(ModItems.ADMIRAL_DESK.get()), 0, 0);
        // One entry means drawing the stick requested no buffer from this source, while the desk
        // item requested one, with the desk block texture.
        assertEquals(List.of("shincolle:textures/block/admiral_desk.png"), asked);
    }
}

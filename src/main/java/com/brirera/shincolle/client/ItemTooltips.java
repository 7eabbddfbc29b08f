/*
 * Adds gray translated lines to the tooltips of items in the shincolle namespace, looked up by
 * keys built from the item's registry path.
 */
package com.brirera.shincolle.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class ItemTooltips {
    private static final int MAX_LINES = 6;

    private ItemTooltips() {
    }

    @SubscribeEvent
    public static void add(ItemTooltipEvent event) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (id == null || !"shincolle".equals(id.getNamespace())) return;
        String base = "tooltip.shincolle.item." + id.getPath();
        List<Component> tooltip = event.getToolTip();
        // Inserts after the first line, or at 0 for an empty tooltip, and increments so the added
        // lines keep their key order.
        int at = Math.min(1, tooltip.size());
        for (int line = 0; line < MAX_LINES; line++) {
            // Keys run base, then base.1 up to base.5. The loop stops at the first key with no
            // translation, so a gap ends the added lines.
            String key = line == 0 ? base : base + "." + line;
            if (!I18n.exists(key)) break;
            tooltip.add(at++, Component.translatable(key).withStyle(ChatFormatting.GRAY));
        }
    }
}

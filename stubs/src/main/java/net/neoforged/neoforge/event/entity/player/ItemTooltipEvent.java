// Stand-in for the NeoForge API: posted when an item's tooltip lines are built; the list may be changed.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;

/**
 * This stub exposes only the stack and the lines, while NeoForge's event also gives the flags,
 * context and player.
 */
public class ItemTooltipEvent extends Event {
    private final TooltipFlag flags;
    private final ItemStack itemStack;
    private final List<Component> toolTip;
    private final Item.TooltipContext context;
    private final Player player;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> list, TooltipFlag flags, Item.TooltipContext context) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = list;
        this.flags = flags;
        this.context = context;
    }

    public ItemStack getItemStack() { return itemStack; }

    public List<Component> getToolTip() { return toolTip; }
}

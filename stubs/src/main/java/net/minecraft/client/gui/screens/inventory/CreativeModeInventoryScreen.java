// Stand-in for the game API: the creative inventory: the selected tab's items, 45 shown at a time by the scroll position.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private float scrollOffs;

    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        // The feature flags and the operator-tab flag are ignored here, while the game's screen
        // uses them to decide which tabs appear.
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        scrollOffs = 0.0F;
        menu.items.clear();
        menu.items.addAll(tab.getDisplayItems());
        menu.scrollTo(scrollOffs);
    }

    @Override protected void renderBg(net.minecraft.client.gui.GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();
        public final SimpleContainer shown = new SimpleContainer(45);

        /**
         * No slots are added in this stub, unlike the game's menu, which adds the 45 picker slots
         * and the hotbar.
         */
        public ItemPickerMenu(Player player) { super(null, 0); }

        /** Shows the five rows starting at the scroll position (0 top, 1 bottom). */
        public void scrollTo(float pos) {
            int first = Math.max(0, Math.round(pos * ((items.size() + 8) / 9 - 5))) * 9;
            for (int i = 0; i < 45; i++) shown.setItem(i, first + i < items.size() ? items.get(first + i) : ItemStack.EMPTY);
        }

        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

        @Override public boolean stillValid(Player player) { return true; }
    }
}

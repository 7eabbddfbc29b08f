// Stand-in for the game API: the furnace base: its input, fuel and result slots and its fuel table.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected final net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.withSize(3, ItemStack.EMPTY);

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { super(type, pos, state); }

    @Override protected net.minecraft.core.NonNullList<ItemStack> getItems() { return items; }

    /** Burn time in ticks of each fuel item. */
    public static Map<Item, Integer> getFuel() {
        Map<Item, Integer> fuel = new LinkedHashMap<>();
        fuel.put(Items.LAVA_BUCKET, 20000);
        fuel.put(Items.COAL, 1600);
        fuel.put(Items.CHARCOAL, 1600);
        fuel.put(Items.BLAZE_ROD, 2400);
        fuel.put(Items.STICK, 100);
        return fuel;
    }

    public static boolean isFuel(ItemStack stack) { return getFuel().containsKey(stack.getItem()); }
}

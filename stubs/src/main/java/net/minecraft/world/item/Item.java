// Stand-in for the game API: a kind of item, with its default components and use behaviour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike, com.brirera.shincolle.mixin.ItemAccessor, com.brirera.shincolle.mixin.ItemComponentsAccessor {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    private DataComponentMap components;
    @Nullable private Item craftingRemainingItem;

    @Override public void shincolle$setComponents(DataComponentMap components) { this.components = components; }

    @Override public void shincolle$setMaxStackSize(int size) { components = DataComponentMap.builder().addAll(components).set(DataComponents.MAX_STACK_SIZE, size).build(); }

    @Override public void shincolle$setMaxDamage(int damage) { components = DataComponentMap.builder().addAll(components).set(DataComponents.MAX_DAMAGE, damage).build(); }

    @Override public void shincolle$setCraftingRemainingItem(Item item) { craftingRemainingItem = item; }
    @Nullable private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    public DataComponentMap components() { return components; }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    @Override public Item asItem() { return this; }

    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = key == null ? "item.unregistered" : key.toLanguageKey("item");
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /** Food is eaten when the player may eat; anything else passes. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        // When the stack is food but the player may not eat, this stub passes; the game's Item
        // returns a failed result instead.
        if (food != null && player.canEat(food.canAlwaysEat())) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? entity.eat(level, stack, food) : stack;
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.eatDurationTicks() : 0;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    /**
     * This stub always gives 1.0, unlike the game, where an item with a tool component gets its
     * mining speed for the state from that component.
     */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return 1.0F; }

    /**
     * This stub always gives false, unlike the game, where an item with a tool component asks that
     * component whether the state drops with it.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return false; }

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    /** Newer shape: what crafting leaves behind, or null. */
    @Nullable public ItemStackTemplate getCraftingRemainder() {
        return craftingRemainingItem == null ? null : new ItemStackTemplate(net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(craftingRemainingItem), 1);
    }

    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }

    public ItemStack getCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem); }

    public boolean hasCraftingRemainingItem(ItemStack stack) { return hasCraftingRemainingItem(); }

    public int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) { return -1; }

    /** Ticks a dropped stack lives before despawning. */
    public int getEntityLifespan(ItemStack stack, Level level) { return 6000; }

    /** Called each tick of a dropped stack; true skips the normal update. */
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

    /** The block the player looks at within reach. */
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluidMode) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.calculateViewVector(player.getXRot(), player.getYRot()).scale(player.blockInteractionRange()));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluidMode, player));
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        @Nullable default HolderLookup.Provider registries() { return null; }

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : new TooltipContext() {
                @Override public HolderLookup.Provider registries() { return level.registryAccess(); }
            };
        }

    }

    public static class Properties {
        /**
         * The game also gives every item empty lore, a repair cost of 0 and empty attribute
         * modifiers by default; this stub sets only these three components.
         */
        private final DataComponentMap.Builder components = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE)
                .set(DataComponents.RARITY, Rarity.COMMON).set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        @Nullable Item craftingRemainingItem;

        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        /**
         * This stub ignores the call, unlike the game, which gives the item a fire-resistant
         * component.
         */
        public Properties fireResistant() { return this; }

        public Properties craftRemainder(Item item) { craftingRemainingItem = item; return this; }

        public <T> Properties component(DataComponentType<T> type, T value) { components.set(type, value); return this; }

        DataComponentMap buildComponents() { return components.build(); }
    }
}

// Stand-in for the game API: a count of an item with its data components; saved to and read from NBT.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public final class ItemStack implements DataComponentHolder, com.brirera.shincolle.compat.inject.ItemStackExt {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /** A non-empty stack, written as its saved tag (with the registries of registry ops). */
    public static final Codec<ItemStack> CODEC = codec(false);
    /** A stack that may be empty (an empty compound). */
    public static final Codec<ItemStack> OPTIONAL_CODEC = codec(true);

    private static Codec<ItemStack> codec(boolean optional) {
        return new Codec<>() {
            @Override public <T> com.mojang.serialization.DataResult<T> encode(ItemStack stack, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                if (stack.isEmpty() && !optional) return com.mojang.serialization.DataResult.error(() -> "Empty ItemStack");
                Tag tag = stack.isEmpty() ? new CompoundTag() : stack.save(registriesOf(ops));
                return com.mojang.serialization.DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag));
            }

            @Override public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
                Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
                if (optional && tag instanceof CompoundTag c && c.isEmpty()) return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(EMPTY, ops.empty()));
                return ItemStack.parse(registriesOf(ops), tag).map(stack -> com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(stack, ops.empty())))
                        .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Not an item stack: " + tag));
            }
        };
    }

    private static HolderLookup.Provider registriesOf(com.mojang.serialization.DynamicOps<?> ops) {
        return ops instanceof net.minecraft.resources.RegistryOps<?> r ? r.registries() : net.minecraft.core.RegistryAccess.EMPTY;
    }

    /**
     * This stub sends the saved NBT tag; the game writes the count, the item id and the component
     * patch directly to the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.saveOptional(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), buf.readNbt()));
    /**
     * This stub shares the optional codec, so empty stacks pass; the game's non-optional stream
     * codec refuses an empty stack when writing and when reading.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Item item;
    private int count;
    private final PatchedDataComponentMap components;

    private ItemStack(Void empty) {
        this.item = null;
        this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new PatchedDataComponentMap(this.item.components());
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.getAbilities().instabuild)) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public Stream<TagKey<Item>> getTags() { return getItemHolder().tags(); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.getComponents().keySet().equals(b.getComponents().keySet()) && a.components.asPatch().equals(b.components.asPatch());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- components

    @Override public DataComponentMap getComponents() { return components; }

    public DataComponentPatch getComponentsPatch() { return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch(); }

    @Nullable public <T> T set(DataComponentType<? super T> type, @Nullable T value) { return components.set(type, value); }

    @Nullable public <T> T remove(DataComponentType<? extends T> type) { return components.remove(type); }

    @Nullable public <T> T set(java.util.function.Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) { return set(type.get(), value); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Adds damage; when it reaches the maximum the stack breaks (one item is used up). */
    public void hurtAndBreak(int amount, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        // Unlike the game, this stub does not let enchantments such as Unbreaking reduce or cancel
        // the damage, and it grants no item-durability advancement trigger.
        if (!isDamageableItem() || amount <= 0 || entity instanceof Player player && player.getAbilities().instabuild) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        }
    }

    /**
     * This stub ignores the slot and does nothing when the stack breaks; the game acts only on the
     * server and has the entity react to the item breaking in that slot.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) { hurtAndBreak(amount, entity, item -> {}); }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }

    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public boolean isEnchanted() { return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty(); }

    /** Adds the enchantment, or raises it to the level. */
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(getEnchantments());
        enchantments.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public Component getHoverName() {
        // The game falls back to the item-name component before the item's own name; this stub
        // skips that component.
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** The name, the item's own lines, then NeoForge's tooltip event, as the game builds a tooltip. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // The game also styles the name by rarity and adds enchantment, attribute modifier and
        // advanced lines such as the item id and durability; this stub adds none of these.
        List<Component> lines = new java.util.ArrayList<>(List.of(getHoverName()));
        getItem().appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    @Nullable public FoodProperties getFoodProperties(@Nullable LivingEntity entity) { return get(DataComponents.FOOD); }

    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }

    /** The attribute modifiers the stack gives in the slot (the stand-in's items carry no modifier component, so none). */
    public void forEachModifier(net.minecraft.world.entity.EquipmentSlot slot,
            java.util.function.BiConsumer<Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {}

    /** Ticks this stack burns in a furnace; 0 when it is no fuel. */
    public int getBurnTime(@Nullable RecipeType<?> recipeType) {
        if (isEmpty()) return 0;
        int own = getItem().getBurnTime(this, recipeType);
        return own >= 0 ? own : AbstractFurnaceBlockEntity.getFuel().getOrDefault(getItem(), 0);
    }

    @Nullable public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) { return capability.getCapability(this, null); }

    // ---- use

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    /**
     * The game first refuses use in adventure mode where the block does not allow it and awards
     * the item-use statistic afterwards; this stub only hands over to the item.
     */
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) { return getItem().interactLivingEntity(this, player, target, hand); }

    // ---- saving

    /** {id, count, components}; an empty stack cannot be saved this way. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = (CompoundTag) prefix;
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : getComponentsPatch().entrySet()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
            if (key == null) continue;
            if (entry.getValue().isEmpty()) { saved.put("!" + key, new CompoundTag()); continue; }
            Codec codec = entry.getKey().codec();
            if (codec == null) continue;
            codec.encodeStart(NbtOps.INSTANCE, entry.getValue().get()).result().ifPresent(value -> saved.put(key.toString(), (Tag) value));
        }
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }

    /** Newer shape: the holder of the stack's item. */
    public net.minecraft.core.Holder<Item> typeHolder() { return getItem().builtInRegistryHolder(); }

    /** The stack saved in the tag; empty when the item is unknown or the tag holds none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        // This stub accepts any saved count, even zero or negative, which gives an empty stack
        // inside the Optional; the game's codec rejects a count outside 1 to 99.
        ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag saved = compound.getCompound("components");
        for (String key : saved.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.tryParse(removed ? key.substring(1) : key));
            if (type == null) continue;
            if (removed) { stack.remove(type); continue; }
            Codec codec = type.codec();
            if (codec != null) codec.parse(NbtOps.INSTANCE, saved.get(key)).result().ifPresent(value -> stack.set(type, value));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, @Nullable CompoundTag tag) {
        return tag == null || tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}

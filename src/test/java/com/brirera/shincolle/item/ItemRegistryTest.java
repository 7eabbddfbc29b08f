/*
 * Checks what registration produces: the item count and tab order, material block properties, item
 * and block capabilities, tooltip lines read as translatable components, the enchant shell recipe,
 * and the shipyard core round trip. tooltip() asks an item for its hover text with an empty
 * context. line() returns the arguments of the first line with a given translation key, and one
 * test relies on the NoSuchElementException it throws when there is none. drops() collects and
 * removes the item entities around a broken block.
 */
package com.brirera.shincolle.item;

import static com.brirera.shincolle.item.ItemTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModCreativeTabs;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.recipe.EnchantShellRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

/** What the mod registers at load: items in the tab, material blocks, capabilities, tooltips, recipes. x 3000-3099. */
class ItemRegistryTest {
    private static List<Component> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Item.TooltipContext.EMPTY gives the item no level or registry data, so the tooltip here
        // is built from the stack alone.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines;
    }

    @Test
    void all199ItemsAreRegisteredAndInTheCreativeTab() {
        assertEquals(199, ModItems.entries().size());
        List<Item> tab = ModCreativeTabs.SHINCOLLE.get().getDisplayItems().stream().map(ItemStack::getItem).toList();
        // List equality also checks order, so the tab must show every entry in registration order
        // with nothing added.
        assertEquals(ModItems.entries().stream().map(h -> h.get()).toList(), tab);
        // Looking the item up by its id must yield the same instance the mod holds.
        assertEquals(ModItems.MARRIAGE_RING.get(), BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("shincolle", "marriage_ring")));
    }

    @Test
    void materialBlocksPlaceFallAndLight() {
        ServerPlayer player = player("mason", 3000.5, 101, 0.5);
        BlockPos floor = new BlockPos(3000, 100, 0);
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUBLIMATED_GRUDGE_BLOCK.get()));
        click(player, floor);
        var sublimated = level().getBlockState(floor.above());
        assertTrue(sublimated.is(ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get()));
        // 15 is the highest light level a block can emit.
        assertEquals(15, sublimated.getLightEmission());
        assertTrue(sublimated.is(BlockTags.BEACON_BASE_BLOCKS));
        assertEquals(200.0F, sublimated.getBlock().getExplosionResistance());
        assertTrue(ModBlocks.POLYMETAL_ORE.get().defaultBlockState().is(BlockTags.MINEABLE_WITH_PICKAXE));
        // Gravel set in the air comes down onto the sublimated block.
        level().setBlock(floor.above(5), ModBlocks.POLYMETAL_GRAVEL.get().defaultBlockState(), 3);
        // The gravel is set at floor+5 and is expected at floor+2, just above the sublimated block
        // at floor+1, with no tick in between.
        assertTrue(level().getBlockState(floor.above(2)).is(ModBlocks.POLYMETAL_GRAVEL.get()));
        assertTrue(player.gameMode.destroyBlock(floor.above(2)));
        assertTrue(level().getBlockState(floor.above(2)).isAir());
        level().setBlock(floor.above(3), ModBlocks.POLYMETAL_ORE.get().defaultBlockState(), 3);
        assertTrue(player.gameMode.destroyBlock(floor.above(3)));
        // The ore is set in the space the gravel left above, broken as the player, and one or two
        // polymetal are expected among the drops.
        ItemStack ore = drops(floor.above(3)).stream().filter(d -> d.is(ModItems.POLYMETAL.get())).findFirst().orElseThrow();
        assertTrue(ore.getCount() >= 1 && ore.getCount() <= 2);
    }

    /** The item entities around the position, removed from the level. */
    private static List<ItemStack> drops(BlockPos pos) {
        // Inflating the block's box by 1 covers the 3x3x3 blocks around it. The entities are
        // discarded so later drops() calls and tests don't count them again, and their stacks are
        // still read after discard.
        var entities = level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(pos).inflate(1));
        entities.forEach(net.minecraft.world.entity.Entity::discard);
        return entities.stream().map(e -> e.getItem()).toList();
    }

    @Test
    void tanksAndTheEmptyDrumHaveCapabilities() {
        ItemStack tank = new ItemStack(ModItems.SHIP_TANK_SMALL.get());
        IFluidHandler fluid = tank.getCapability(Capabilities.FluidHandler.ITEM);
        // fill with EXECUTE returns how much it took, so offering 40 000 mB and getting back 32
        // 000 shows the small tank holds 32 000.
        assertEquals(32_000, fluid.fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 40_000), IFluidHandler.FluidAction.EXECUTE));
        ItemStack drum = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_DRUM).get());
        IEnergyStorage energy = drum.getCapability(Capabilities.EnergyStorage.ITEM);
        assertEquals(500, energy.receiveEnergy(500, false));
        // A second capability lookup still reads 500, so the energy stays on the drum stack and
        // doesn't live only in the first handler object.
        assertEquals(500, drum.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
        assertNull(new ItemStack(ModItems.GRUDGE.get()).getCapability(Capabilities.FluidHandler.ITEM));
        level().setBlock(new BlockPos(3001, 100, 0), ModBlocks.VOLCANO_CORE.get().defaultBlockState(), 3);
        // A null side asks for the block's item handler regardless of face.
        assertNotNull(level().getCapability(Capabilities.ItemHandler.BLOCK, new BlockPos(3001, 100, 0), null));
    }

    private static Object[] line(List<Component> lines, String key) {
        // Only translatable lines are kept, matched by key, and their argument array is returned.
        return lines.stream().map(Component::getContents).filter(c -> c instanceof TranslatableContents t && t.getKey().equals(key))
                .map(c -> ((TranslatableContents) c).getArgs()).findFirst().orElseThrow();
    }

    @Test
    void equipmentTooltipsShowStatsAndDrumEnergy() {
        List<Component> cannon = tooltip(new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        assertEquals("+2.0", line(cannon, "tooltip.shincolle.equip.light")[0]);
        // This cannon has no torpedo stat, so no torpedo line exists and line() throws.
        assertThrows(java.util.NoSuchElementException.class, () -> line(cannon, "tooltip.shincolle.equip.torpedo"));
        ItemStack drum = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_DRUM).get());
        drum.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(500, false);
        // The energy line's arguments are the stored 500 and then 160 000.
        assertArrayEquals(new Object[] {500, 160_000}, line(tooltip(drum), "tooltip.shincolle.drum.energy"));
    }

    @Test
    void enchantShellNeedsEightEqualPotionsAroundEmptyAmmunition() {
        EnchantShellRecipe recipe = new EnchantShellRecipe(CraftingBookCategory.MISC);
        List<ItemStack> grid = new ArrayList<>();
        ItemStack speed = potion(MobEffects.MOVEMENT_SPEED);
        for (int i = 0; i < 9; i++) grid.add(speed.copy());
        // In a row-major 3x3 grid, index 4 is the centre, so empty ammunition sits inside a ring
        // of eight equal potions.
        grid.set(4, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_AMMUNITION).get()));
        assertTrue(recipe.matches(CraftingInput.of(3, 3, grid), level()));
        ItemStack shell = recipe.assemble(CraftingInput.of(3, 3, grid), level().registryAccess());
        // The first entry in the shell's PList is expected to have PChance 20.
        assertEquals(20, StackData.get(shell).getList("PList", 10).getCompound(0).getInt("PChance"));
        grid.set(4, shell);
        // The produced shell is put back as the centre and assembled again, and this time the
        // first entry's PTick is expected to be 120.
        shell = recipe.assemble(CraftingInput.of(3, 3, grid), level().registryAccess());
        assertEquals(120, StackData.get(shell).getList("PList", 10).getCompound(0).getInt("PTick"));
        // One potion with a different effect, or a non-potion such as a stick, in any ring slot
        // breaks the match.
        grid.set(0, potion(MobEffects.MOVEMENT_SLOWDOWN));
        assertFalse(recipe.matches(CraftingInput.of(3, 3, grid), level()));
        grid.set(0, new ItemStack(Items.STICK));
        assertFalse(recipe.matches(CraftingInput.of(3, 3, grid), level()));
    }

    private static ItemStack potion(Holder<net.minecraft.world.effect.MobEffect> effect) {
        ItemStack potion = new ItemStack(Items.POTION);
        // Holder.direct wraps an unregistered Potion named p with one 900-tick effect, so only the
        // effect ties these potions together.
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Holder.direct(new Potion("p", new MobEffectInstance(effect, 900)))));
        return potion;
    }

    @Test
    void brokenShipyardCoreCarriesItsMaterialsInTooltipAndBack() {
        // A core with no stored materials shows no tooltip at all.
        assertTrue(tooltip(new ItemStack(ModItems.COMPRESSED_GRUDGE_BLOCK.get())).isEmpty());
        ServerPlayer player = player("recycler", 3010.5, 102, 0.5);
        BlockPos pos = new BlockPos(3010, 101, 0);
        level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        level().setBlock(pos, ModBlocks.COMPRESSED_GRUDGE_BLOCK.get().defaultBlockState(), 3);
        ((LargeShipyardBlockEntity) level().getBlockEntity(pos)).construction().restore(new int[] {5, 6, 7, 8}, 0);
        assertTrue(player.gameMode.destroyBlock(pos));
        ItemStack core = drops(pos).get(0);
        List<Component> lines = tooltip(core);
        assertEquals(4, lines.size());
        // The fourth line belongs to the fourth material, so it starts with its count, 8.
        assertTrue(lines.get(3).getString().startsWith("8 "));
        player.setItemInHand(InteractionHand.MAIN_HAND, core);
        click(player, pos.below());
        // Placing the dropped core on the stone restores the stocks: index 3 is the fourth
        // material, so 8 comes back.
        assertEquals(8, ((LargeShipyardBlockEntity) level().getBlockEntity(pos)).construction().matStock(3));
    }
}

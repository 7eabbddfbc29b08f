/*
 * Checks the recipe files as the level's recipe manager holds them, and uses them through real
 * menus. One test finds enchant_shell by id and crafts it at a crafting table by placing stacks
 * with clicks. Another counts this mod's recipes and checks that a shaped grid matches only its
 * exact pattern. The last saves a recipe on a recipe paper, gives the paper to a ship, and lets
 * ShipCraftingTask craft from a chest paired with a crane. Positions stay in the x 9000-9199
 * strip.
 */
package com.brirera.shincolle.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.task.ShipCraftingTask;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.RecipePaperMenu;
import com.brirera.shincolle.recipe.EnchantShellRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The recipe files as the host loads them into the level's recipe manager. x 9000-9199. */
class RecipeDataTest {
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("shincolle", path); }

    /**
     * Builds a 3x3 input in row order from exactly nine stacks: indexes 0-2 are the top row and 4
     * is the centre.
     */
    private static CraftingInput grid(ItemStack... items) { return CraftingInput.of(3, 3, List.of(items)); }

    @Test
    void enchantShellIsFoundByIdAndCraftsFromThePotionRingAtACraftingTable() {
        assertInstanceOf(EnchantShellRecipe.class, TestHost.level().getRecipeManager().byKey(id("enchant_shell")).orElseThrow().value());
        ServerPlayer crafter = TestHost.player("shellwright");
        BlockPos table = new BlockPos(9050, 64, 0);
        TestHost.level().setBlockAndUpdate(table, Blocks.CRAFTING_TABLE.defaultBlockState());
        TestHost.level().getBlockState(table).useWithoutItem(TestHost.level(), crafter, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        CraftingMenu menu = assertInstanceOf(CraftingMenu.class, crafter.containerMenu);
        // In a CraftingMenu slot 0 is the result and slots 1 to 9 are the grid, so slot 5 is the
        // centre: one empty ammunition there and eight swiftness potions around it, each placed by
        // a pickup click.
        for (int i = 1; i <= 9; i++) {
            menu.setCarried(i == 5 ? new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_AMMUNITION).get())
                    : PotionContents.createItemStack(Items.POTION, Potions.SWIFTNESS));
            menu.clicked(i, 0, ClickType.PICKUP, crafter);
        }
        // A copy, because picking up the result changes what the slot holds.
        ItemStack shell = menu.getSlot(0).getItem().copy();
        assertEquals(MobEffects.MOVEMENT_SPEED.unwrapKey().orElseThrow().location().toString(),
                StackData.get(shell).getList("PList", 10).getCompound(0).getString("PID"));
        // Taking the result must put exactly that shell on the cursor and use up all nine grid
        // stacks.
        menu.clicked(0, 0, ClickType.PICKUP, crafter);
        assertTrue(ItemStack.matches(shell, menu.getCarried()));
        for (int i = 0; i <= 9; i++) assertTrue(menu.getSlot(i).getItem().isEmpty(), "the grid is used up");
    }

    @Test
    void everyRecipeFileLoadsAndShapedGridsMustMatchTheirPattern() {
        var recipes = TestHost.level().getRecipeManager();
        // Counts only recipes in the shincolle namespace, so vanilla recipes do not change the
        // number.
        assertEquals(29, recipes.getRecipes().stream().filter(r -> r.id().getNamespace().equals("shincolle")).count());
        ItemStack iron = new ItemStack(Items.IRON_INGOT), grudge = new ItemStack(ModItems.GRUDGE.get());
        // Iron all round, with grudge in the centre (index 4) and gunpowder bottom middle (index
        // 7); this grid must give 16 ammo.
        ItemStack[] ammo = {iron, iron, iron, iron, grudge, iron, iron, new ItemStack(Items.GUNPOWDER), iron};
        ItemStack made = recipes.getRecipeFor(RecipeType.CRAFTING, grid(ammo), TestHost.level()).orElseThrow()
                .value().assemble(grid(ammo), TestHost.level().registryAccess());
        assertTrue(made.is(ModItems.AMMO.get()) && made.getCount() == 16);
        // With iron in place of the gunpowder the pattern no longer matches, and no recipe is
        // found.
        ammo[7] = iron;
        assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, grid(ammo), TestHost.level()).isEmpty());
    }

    @Test
    void shipCraftsThePaperRecipeFromTheCraneChest() {
        ServerPlayer owner = TestHost.player("paperwright");
        owner.moveTo(9100.5, 64, 0.5, 0, 0);
        ItemStack paper = new ItemStack(ModItems.RECIPE_PAPER.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, paper);
        paper.use(TestHost.level(), owner, InteractionHand.MAIN_HAND);
        RecipePaperMenu menu = (RecipePaperMenu) owner.containerMenu;
        menu.setCarried(new ItemStack(ModItems.GRUDGE.get()));
        // Grudge goes in paper slot 0 and iron in slot 4; after closing, the paper itself stores
        // the abyssium recipe id.
        menu.clicked(0, 0, ClickType.PICKUP, owner);
        menu.setCarried(new ItemStack(Items.IRON_INGOT));
        menu.clicked(4, 0, ClickType.PICKUP, owner);
        menu.setCarried(ItemStack.EMPTY);
        owner.closeContainer();
        assertEquals(id("abyssium"), RecipePaperMenu.recipeId(paper).orElseThrow());

        BlockPos crane = new BlockPos(9100, 64, 2), chestPos = crane.east();
        TestHost.level().setBlockAndUpdate(crane, ModBlocks.CRANE.get().defaultBlockState());
        TestHost.level().setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        CraneBlockEntity station = (CraneBlockEntity) TestHost.level().getBlockEntity(crane);
        station.setOwner(owner.getUUID());
        // The crane is owned by the paper's owner and must accept the chest to its east as its
        // paired container.
        assertTrue(station.pairContainer(chestPos));
        ChestBlockEntity chest = (ChestBlockEntity) TestHost.level().getBlockEntity(chestPos);
        chest.setItem(0, new ItemStack(ModItems.GRUDGE.get(), 3));
        chest.setItem(1, new ItemStack(Items.IRON_INGOT, 3));

        PlayableShipEntity ship = ModEntities.INAZUMA.get().create(TestHost.level());
        ship.moveTo(9100.5, 64, 0.5, 0, 0);
        TestHost.level().addFreshEntity(ship);
        ship.setOwnerUUID(owner.getUUID());
        ship.setGrudge(100);
        // The ship gets the written paper in cargo slot 16 and 100 grudge to spend on the craft.
        ship.cargo().setStackInSlot(16, paper);
        try {
            assertEquals(1, ShipCraftingTask.tick(ship, TestHost.level(), crane)); // level 1: one craft a call
            List<ItemStack> left = new ArrayList<>();
            for (int i = 0; i < chest.getContainerSize(); i++) if (!chest.getItem(i).isEmpty()) left.add(chest.getItem(i));
            // Three grudge minus one used leaves two, and exactly one abyssium ends up in the
            // chest; the iron count is not checked.
            assertEquals(1, left.stream().filter(s -> s.is(ModItems.ABYSSIUM.get())).mapToInt(ItemStack::getCount).sum());
            assertEquals(2, left.stream().filter(s -> s.is(ModItems.GRUDGE.get())).mapToInt(ItemStack::getCount).sum());
            assertTrue(ship.getGrudge() < 100);
        } finally {
            // The ship is discarded even when an assertion fails, so it does not stay in the
            // shared level.
            ship.discard();
        }
    }
}

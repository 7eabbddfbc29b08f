/*
 * Game tests for the ways a player obtains the mod's content: material tag aliasing chosen by a
 * startup config, ship class discovery and its save, clone and network paths, loading and crafting
 * of every mapped recipe, the dismantle hammer and ammunition box recipes, enchanted shell
 * crafting and its on-hit effects, chest loot pools, and the frame block's movement and drop
 * behaviour. The tests share two helpers: id() for the "shincolle" namespace and grid() for an
 * empty 3x3 crafting container whose slots are numbered row by row from 0 to 8. Ships come from
 * ModEntitiesForAcquisition, which returns an AI-less ship that is never added to the level. Extra
 * checks run only when JVM system properties are set, and each test discards the entities it
 * creates in finally blocks before calling succeed.
 */
package com.brirera.shincolle.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirera.shincolle.config.MaterialCompatibilityConfig;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.equipment.EnchantShellEffects;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.loot.ShipChestLoot;
import com.brirera.shincolle.menu.DeskBookCatalog;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.CollectionSyncMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.recipe.EnchantShellRecipe;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Deterministic verification for player acquisition paths.
 */
@PrefixGameTestTemplate(false)
public final class AcquisitionGameTests {
    /**
     * Builds a location in the mod's "shincolle" namespace; the tests use it for entity type
     * names, recipe keys and loot table ids.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("shincolle", path);
    }

    /**
     * Checks that the startup config flag decides whether the four polymetal items carry the
     * common "c" polymetal tags or the manganese tags, and that the built-in compatibility data
     * pack that supplies those tags is active.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void materialCompatibilityTagsReachForeignRecipesFromStartupConfig(GameTestHelper helper) {
        // The flag read below comes from this spec, so the test first asserts that the spec was
        // loaded before the server started.
        ModConfigSpec spec = MaterialCompatibilityConfig.SPEC;
        helper.assertTrue(spec.isLoaded(),
                "Material COMMON configuration was not loaded before the server");
        boolean expectedAlias = MaterialCompatibilityConfig.polymetalAsManganese();
        // Boolean.getBoolean returns false when the property is unset, so the probe cross-check
        // and the foreign recipe block further down run only in isolated runs started with that
        // property.
        if (Boolean.getBoolean("shincolle.isolatedGameTest")) {
            helper.assertTrue(expectedAlias == Boolean.getBoolean(
                            "shincolle.manganeseCompatibilityProbe"),
                    "The startup configuration file did not control material aliases");
        }
        // The pack must exist, be required and built in, and be among the selected ids; otherwise
        // the tag checks below would not show that this pack supplied the tags.
        PackRepository packs = helper.getLevel().getServer().getPackRepository();
        Pack pack = packs.getPack("shincolle:material_compatibility");
        helper.assertTrue(pack != null && pack.isRequired()
                        && pack.getPackSource() == PackSource.BUILT_IN
                        && packs.getSelectedIds().contains(pack.getId()),
                "Material data pack is not active/required");

        // The three lists are parallel: index i pairs an item with its polymetal tag and its
        // manganese tag. For i = 0 with the alias on, the ingot must be in c:dusts/manganese and
        // not in c:ingots/polymetal.
        List<Item> items = List.of(ModItems.POLYMETAL.get(), ModItems.POLYMETAL_ORE.get(),
                ModItems.POLYMETAL_NUGGET.get(), ModItems.POLYMETAL_BLOCK.get());
        List<String> polymetal = List.of("ingots/polymetal", "ores/polymetal",
                "nuggets/polymetal", "storage_blocks/polymetal");
        List<String> manganese = List.of("dusts/manganese", "ores/manganese",
                "nuggets/manganese", "storage_blocks/manganese");
        for (int i = 0; i < items.size(); i++) {
            ItemStack material = new ItemStack(items.get(i));
            String included = (expectedAlias ? manganese : polymetal).get(i);
            String excluded = (expectedAlias ? polymetal : manganese).get(i);
            TagKey<Item> includedTag = TagKey.create(Registries.ITEM,
                    ResourceLocation.fromNamespaceAndPath("c", included));
            TagKey<Item> excludedTag = TagKey.create(Registries.ITEM,
                    ResourceLocation.fromNamespaceAndPath("c", excluded));
            helper.assertTrue(material.is(includedTag) && !material.is(excludedTag),
                    "Wrong material identity: " + material);
            // The parent category is the part before the slash, so "dusts/manganese" gives
            // c:dusts; the material must also be in that broader tag.
            TagKey<Item> categoryTag = TagKey.create(Registries.ITEM,
                    ResourceLocation.fromNamespaceAndPath("c",
                            included.substring(0, included.indexOf('/'))));
            helper.assertTrue(material.is(categoryTag), "Forge parent category excludes " + material);
            // Abyssium, its block and polymetal gravel must not pick up the included tag, so the
            // alias covers only the four listed items.
            helper.assertTrue(!new ItemStack((ItemLike) ModItems.ABYSSIUM.get()).is(includedTag)
                    && !new ItemStack((ItemLike) ModItems.ABYSSIUM_BLOCK.get()).is(includedTag)
                    && !new ItemStack((ItemLike) ModItems.POLYMETAL_GRAVEL.get()).is(includedTag),
                    "An unrelated material was aliased as " + included);
            if (Boolean.getBoolean("shincolle.isolatedGameTest")) {
                // Brick is expected in both tags at once, which shows that the compatibility
                // entries were added alongside another pack's entries rather than replacing them.
                helper.assertTrue(new ItemStack(Items.BRICK).is(includedTag)
                                && new ItemStack(Items.BRICK).is(excludedTag),
                        "Compatibility pack erased the foreign pack's entries");
                // One test recipe exists per tag, keyed by the tag path with "/" changed to "_",
                // so "ores/manganese" looks up material_compatibility_qa:ores_manganese.
                for (String scenarioTag : List.of(included, excluded)) {
                    ResourceLocation recipeId = ResourceLocation.fromNamespaceAndPath(
                            "material_compatibility_qa", scenarioTag.replace('/', '_'));
                    CraftingRecipe recipe = (CraftingRecipe) helper.getLevel().getRecipeManager()
                            .byKey(recipeId).orElseThrow(() -> new AssertionError(
                                    "Foreign tagged recipe was not loaded: " + recipeId))
                            .value();
                    // Slot 1 is the top middle cell and slot 7 the bottom middle cell, leaving the
                    // middle row empty.
                    CraftingContainer grid = grid();
                    grid.setItem(1, material.copy());
                    grid.setItem(7, new ItemStack(Items.STICK));
                    // The recipe for the included tag must accept the material and the recipe for
                    // the excluded tag must reject it, so the match result has to equal whether
                    // this scenario is the included one.
                    helper.assertTrue(recipe.matches(grid.asCraftInput(), helper.getLevel())
                                    == scenarioTag.equals(included),
                            "Recipe accepted the wrong material category: " + recipeId);
                    if (scenarioTag.equals(included)) {
                        // getRecipeFor searches the whole recipe manager, so this also fails if
                        // another recipe wins for the same grid; the winner must produce two
                        // paper.
                        RecipeHolder<CraftingRecipe> actual = helper.getLevel().getRecipeManager()
                                .getRecipeFor(RecipeType.CRAFTING, grid.asCraftInput(),
                                        helper.getLevel()).orElseThrow();
                        ItemStack output = actual.value().assemble(grid.asCraftInput(),
                                helper.getLevel().registryAccess());
                        helper.assertTrue(output.is(Items.PAPER) && output.getCount() == 2,
                                "Material tags did not reach actual recipe lookup/output");
                    }
                    // Swapping in brick, which carries both tags, must still match, so the
                    // recipe's own ingredient keeps working whichever scenario is tested.
                    grid.setItem(1, new ItemStack(Items.BRICK));
                    helper.assertTrue(recipe.matches(grid.asCraftInput(), helper.getLevel()),
                            "Foreign recipe lost its own ingredient");
                }
            }
        }
        // The reported 8 is four items times two scenario tags, the number of foreign recipe
        // checks made in isolated runs; otherwise none are made.
        LogUtils.getLogger().info("MATERIAL_COMPATIBILITY startupConfig={} selected={} aliases=4 foreignRecipeChecks={}",
                expectedAlias, pack.getId(),
                Boolean.getBoolean("shincolle.isolatedGameTest") ? 8 : 0);
        helper.succeed();
    }

    /**
     * Checks that a ship class is recorded only when its owner opens its inventory, and that the
     * recorded set survives NBT saving, player cloning and the sync packet, without leaking to
     * another player.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void collectionUnlocksOnlyOpenedClassesAndSurvivesPlayerClone(GameTestHelper helper) {
        // Random UUIDs keep these two players' admiral data apart from any other test's players.
        GameProfile ownerProfile = new GameProfile(UUID.randomUUID(), "CollectionQA");
        GameProfile strangerProfile = new GameProfile(UUID.randomUUID(), "CollectionOther");
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(), ownerProfile);
        ServerPlayer stranger = GameTestPlayers.get(helper.getLevel(), strangerProfile);
        // A fresh player must start with no discovered ships, so every discovery counted below
        // comes from this test.
        AdmiralData data = AdmiralCapabilities.get(owner).orElseThrow(
                () -> new AssertionError("Missing admiral capability"));
        helper.assertTrue(data.discoveredShips().isEmpty(),
                "Fresh player starts with unlocked ships");

        // Names from both catalogs are combined; each is looked up as a shincolle entity type, and
        // the cast requires every listed type to create a PlayableShipEntity.
        ArrayList<String> names = new ArrayList<>(DeskBookCatalog.ABYSSAL_SHIPS);
        names.addAll(DeskBookCatalog.FLEET_SHIPS);
        try {
            for (String name : names) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(name));
                PlayableShipEntity ship = (PlayableShipEntity) type.create(helper.getLevel());
                try {
                    ship.setOwnerUUID(owner.getUUID());
                    // The stranger tries first and must get no menu; the discovery check right
                    // after confirms a refused open records nothing before the owner opens the
                    // same ship.
                    helper.assertTrue(ship.createMenu(1, stranger.getInventory(), stranger) == null,
                            "Non-owner opened " + name);
                    helper.assertTrue(!data.hasDiscoveredShip(name),
                            "Merely creating the ship unlocked " + name);
                    helper.assertTrue(ship.createMenu(2, owner.getInventory(), owner) instanceof
                                    ShipEquipmentMenu,
                            "Owner cannot open " + name);
                    // Only after the owner's createMenu returns a ShipEquipmentMenu must the name
                    // appear, so discovery is tied to a successful open and not to entity
                    // creation.
                    helper.assertTrue(data.hasDiscoveredShip(name),
                            "Opening its inventory did not register " + name);
                } finally {
                    // Discarding in finally removes the ship even when an assertion inside throws.
                    ship.discard();
                }
            }
            // The discovered set must hold exactly 45 entries after all catalog names were opened;
            // a name that failed to register would leave the count short.
            helper.assertTrue(data.discoveredShips().size() == 45,
                    "Book classes did not map one-to-one");

            // A new data object with an unrelated UUID is filled only from the owner's serialized
            // NBT, so equality shows the discoveries are stored in the NBT.
            AdmiralData restored = new AdmiralData(UUID.randomUUID());
            restored.deserializeNBT(data.serializeNBT());
            helper.assertTrue(restored.discoveredShips().equals(data.discoveredShips()),
                    "Saving lost discoveries");
            AdmiralData strangerData = AdmiralCapabilities.get(stranger).orElseThrow(
                    () -> new AssertionError("No stranger data"));
            // The stranger opened every ship too but was refused, so its capability must still be
            // empty before the clone copies into it.
            helper.assertTrue(strangerData.discoveredShips().isEmpty(),
                    "Discoveries leaked into another player's capability");
            // copyForClone copies the owner's data into the stranger, standing in for the old and
            // new player of a respawn clone; the copied set must equal the original.
            helper.assertTrue(AdmiralCapabilities.copyForClone(owner, stranger),
                    "Player clone could not copy its capability");
            AdmiralData cloned = AdmiralCapabilities.get(stranger).orElseThrow(
                    () -> new AssertionError("No clone data"));
            helper.assertTrue(cloned.discoveredShips().equals(data.discoveredShips()),
                    "Player death clone lost the collected classes");

            // The byte buffer wraps an unpooled heap buffer and is released in finally so a failed
            // assertion does not leave it held.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                CollectionSyncMessage packet = new CollectionSyncMessage(names);
                packet.encode(buffer);
                // The decoded list must equal the sent list element by element, so order and
                // duplicates must survive encoding.
                helper.assertTrue(CollectionSyncMessage.decode(buffer).ships().equals(names),
                        "Discovery packet changed the list");
            } finally {
                buffer.release();
            }
        } finally {
            // Both players are discarded in the outer finally, covering failures anywhere in the
            // test.
            owner.discard();
            stranger.discard();
        }
        helper.succeed();
    }

    /**
     * Reads the recipe mapping table from the mod's data and checks that each mapped recipe is
     * loaded exactly when its optional material tags are populated, and that each loaded recipe
     * with an expected result crafts that result from its own ingredients.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void allLegacyRecipeMappingsLoadOrFollowTheirMaterialConditions(GameTestHelper helper) {
        // try-with-resources closes the classpath stream after parsing; the file is expected to be
        // a JSON array of row objects.
        try (var stream = AcquisitionGameTests.class.getResourceAsStream(
                "/data/shincolle/acquisition_recipe_map.json")) {
            JsonArray rows = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonArray();
            // The table must list exactly 102 recipes before any row is checked.
            helper.assertTrue(rows.size() == 102, "Legacy recipe inventory is incomplete");
            int enabled = 0;
            int crafted = 0;
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                ResourceLocation recipeId = ResourceLocation.parse(row.get("recipe").getAsString());
                // A row starts enabled and is switched off by any optional tag that is missing or
                // empty; a row with an empty optional_tags array stays enabled.
                boolean expectedEnabled = true;
                for (JsonElement tagName : row.getAsJsonArray("optional_tags")) {
                    expectedEnabled &= BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM,
                            ResourceLocation.parse(tagName.getAsString()))).map(tag -> tag.size() > 0).orElse(false);
                }
                RecipeHolder<?> holder = helper.getLevel().getRecipeManager().byKey(recipeId).orElse(null);
                // A recipe whose material tags are absent must not be loaded, and a recipe whose
                // tags are present must be, so presence in the recipe manager has to match the
                // expectation.
                helper.assertTrue(expectedEnabled == (holder != null), "Material condition/loading mismatch: " + recipeId);
                if (expectedEnabled) {
                    enabled++;
                }
                // Rows without a "result" object are only checked for loading, not crafted.
                if (expectedEnabled && row.has("result")) {
                    CraftingRecipe recipe = (CraftingRecipe) holder.value();
                    CraftingContainer grid = grid();
                    NonNullList<Ingredient> ingredients = recipe.getIngredients();
                    // Ingredient i of a shaped recipe of width w sits at row i / w and column i %
                    // w, placed at slot row * 3 + column; with width 2, ingredient 3 goes to row
                    // 1, column 1, slot 4. Shapeless recipes use width 3 and so fill the grid row
                    // by row.
                    int gridWidth = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
                    for (int i = 0; i < ingredients.size(); i++) {
                        ItemStack[] choices = ingredients.get(i).getItems();
                        // Ingredients with no items are the gaps of a shaped pattern and leave
                        // their slot empty.
                        if (choices.length > 0) {
                            grid.setItem((i / gridWidth) * 3 + (i % gridWidth), choices[0].copy());
                        }
                    }
                    helper.assertTrue(recipe.matches(grid.asCraftInput(), helper.getLevel()),
                            "Registered ingredients cannot craft " + recipeId);
                    ItemStack assembled = recipe.assemble(grid.asCraftInput(), helper.getLevel().registryAccess());
                    JsonObject result = row.getAsJsonObject("result");
                    // The output's registry id must equal the row's "item" string and its count
                    // the row's "count".
                    helper.assertTrue(BuiltInRegistries.ITEM.getKey(assembled.getItem()).toString()
                                    .equals(result.get("item").getAsString())
                                    && assembled.getCount() == result.get("count").getAsInt(),
                            "Wrong output/count: " + recipeId);
                    // Looking the grid up across all recipes must give the same item and count, or
                    // another recipe would be chosen for these ingredients in real crafting.
                    RecipeHolder<CraftingRecipe> actual = helper.getLevel().getRecipeManager()
                            .getRecipeFor(RecipeType.CRAFTING, grid.asCraftInput(), helper.getLevel())
                            .orElseThrow();
                    ItemStack actualResult = actual.value().assemble(grid.asCraftInput(),
                            helper.getLevel().registryAccess());
                    helper.assertTrue(actualResult.is(assembled.getItem())
                                    && actualResult.getCount() == assembled.getCount(),
                            "Another recipe shadows the intended output: " + recipeId + " selected=" + actual);
                    crafted++;
                }
            }
            // With the material probe fixture loaded, all 102 rows must be enabled and 101 of them
            // crafted.
            if (Boolean.getBoolean("shincolle.acquisitionMaterialProbe")) {
                helper.assertTrue(enabled == 102 && crafted == 101,
                        "Material fixture was not loaded or all normal recipes were not crafted");
            }
            LogUtils.getLogger().info("ACQUISITION_RECIPE_COVERAGE mapped={} enabled={} crafted={} materialProbe={}",
                    rows.size(), enabled, crafted,
                    Boolean.getBoolean("shincolle.acquisitionMaterialProbe"));
        } catch (IOException exception) {
            // An I/O failure while reading the table becomes an AssertionError so the test fails
            // rather than passing silently.
            throw new AssertionError(exception);
        }
        helper.succeed();
    }

    /**
     * Checks that ship eggs turn into instant construction material using the dismantle hammer,
     * which comes back one point more damaged or breaks, and that ammunition and ammunition boxes
     * convert in both directions.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void instantMaterialsReturnDamagedHammerAndContainersConvertBothWays(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        for (Item egg : List.of(ModItems.SMALL_SHIP_EGG.get(), ModItems.LARGE_SHIP_EGG.get())) {
            CraftingContainer grid = grid();
            ItemStack hammer = new ItemStack(ModItems.DISMANTLE_HAMMER.get());
            // The hammer starts at damage 7 in slot 5 (middle right) while the egg, carrying a
            // Grudge value of 512, sits in slot 1 (top middle).
            hammer.setDamageValue(7);
            grid.setItem(5, hammer);
            ItemStack stack = new ItemStack(egg);
            StackData.update(stack, tag -> tag.putInt("Grudge", 512));
            grid.setItem(1, stack);
            RecipeHolder<CraftingRecipe> holder = recipes.getRecipeFor(RecipeType.CRAFTING,
                    grid.asCraftInput(), helper.getLevel()).orElseThrow();
            ItemStack output = holder.value().assemble(grid.asCraftInput(), helper.getLevel().registryAccess());
            // A small egg must give 8 instant materials and a large egg 64.
            helper.assertTrue(output.is(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get())
                            && output.getCount() == (egg == ModItems.SMALL_SHIP_EGG.get() ? 8 : 64),
                    "Egg conversion did not keep legacy 8/64 counts");
            // The craft input is trimmed to the occupied rows and columns, here rows 0 to 1 and
            // columns 1 to 2, a 2x2 input; slot 5 becomes input index 1 * 2 + 1 = 3, which is why
            // the hammer is read from remainder index 3.
            NonNullList<ItemStack> remaining = holder.value().getRemainingItems(grid.asCraftInput());
            // The remainder must be a hammer at damage 8 while the original stack stays at 7, so
            // the recipe returns a damaged copy rather than changing its input.
            helper.assertTrue(remaining.get(3).is(ModItems.DISMANTLE_HAMMER.get())
                            && remaining.get(3).getDamageValue() == 8
                            && hammer.getDamageValue() == 7,
                    "Crafting consumed the hammer or mutated its input");
            // At damage 19 the remainder slot must be empty, meaning the hammer is used up instead
            // of returned.
            hammer.setDamageValue(19);
            helper.assertTrue(holder.value().getRemainingItems(grid.asCraftInput()).get(3).isEmpty(),
                    "Exhausted hammer survived crafting");
        }
        for (Item ammo : List.of(ModItems.AMMO.get(), ModItems.HEAVY_AMMO.get())) {
            CraftingContainer packing = grid();
            // Nine pieces of one ammunition type fill the grid and must pack into one matching
            // container.
            for (int i = 0; i < 9; i++) {
                packing.setItem(i, new ItemStack(ammo));
            }
            ItemStack box = recipes.getRecipeFor(RecipeType.CRAFTING,
                    packing.asCraftInput(), helper.getLevel()).orElseThrow().value()
                    .assemble(packing.asCraftInput(), helper.getLevel().registryAccess());
            helper.assertTrue(box.getCount() == 1 && box.is(ammo == ModItems.AMMO.get()
                            ? ModItems.AMMO_CONTAINER.get()
                            : ModItems.HEAVY_AMMO_CONTAINER.get()),
                    "Ammunition packing failed");
            CraftingContainer unpacking = grid();
            // A single box in the bottom right slot must unpack back to nine pieces of the same
            // ammunition type.
            unpacking.setItem(8, box);
            ItemStack loose = recipes.getRecipeFor(RecipeType.CRAFTING,
                    unpacking.asCraftInput(), helper.getLevel()).orElseThrow().value()
                    .assemble(unpacking.asCraftInput(), helper.getLevel().registryAccess());
            helper.assertTrue(loose.is(ammo) && loose.getCount() == 9,
                    "Ammunition box unpacking lost material");
        }
        helper.succeed();
    }

    /**
     * Checks that an empty shell ringed by eight identical potions becomes an enchanted shell,
     * that repeated crafting raises its stored effect up to a cap, and that a mixed ring is
     * refused.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void enchantShellRequiresMatchingPotionsAndKeepsLegacyUpgradeRules(GameTestHelper helper) {
        EnchantShellRecipe recipe = (EnchantShellRecipe) helper.getLevel().getRecipeManager()
                .byKey(id("enchant_shell")).orElseThrow().value();
        CraftingContainer grid = grid();
        // All nine slots get poison; the centre is then overwritten by the shell, leaving a ring
        // of eight.
        ItemStack potion = PotionContents.createItemStack(Items.POTION, Potions.POISON);
        for (int i = 0; i < 9; i++) {
            grid.setItem(i, potion.copy());
        }
        ItemStack shell = new ItemStack(ModItems.SUPPORT_EQUIPMENT
                .get(LegacySupportEquipment.EMPTY_AMMUNITION).get());
        // The custom name is set so the test can check that assembly carries it onto the result.
        shell.set(DataComponents.CUSTOM_NAME, Component.literal("Named shell"));
        grid.setItem(4, shell);
        helper.assertTrue(recipe.matches(grid.asCraftInput(), helper.getLevel()),
                "Identical potion ring was rejected");
        ItemStack created = recipe.assemble(grid.asCraftInput(), helper.getLevel().registryAccess());
        // The first entry of the result's "PList" list (list tag type 10, compounds) holds the
        // stored effect.
        CompoundTag first = StackData.get(created).getList("PList", 10).getCompound(0);
        // A fresh shell stores poison at level 0 for 100 ticks with a 20 percent chance, keeps its
        // custom name, and the input shell stays without stack data.
        helper.assertTrue(first.getString("PID").equals("minecraft:poison")
                        && first.getInt("PLV") == 0
                        && first.getInt("PTick") == 100
                        && first.getInt("PChance") == 20
                        && created.getHoverName().getString().equals("Named shell")
                        && !StackData.has(shell),
                "New enchant shell data is incorrect");

        // Each round puts the previous output back in the centre, so the same effect is upgraded
        // ten more times.
        for (int i = 0; i < 10; i++) {
            grid.setItem(4, created);
            created = recipe.assemble(grid.asCraftInput(), helper.getLevel().registryAccess());
        }
        first = StackData.get(created).getList("PList", 10).getCompound(0);
        // After those rounds the stored values must sit at 300 ticks and a 100 percent chance, the
        // capped values the upgrade path must hold.
        helper.assertTrue(first.getInt("PTick") == 300 && first.getInt("PChance") == 100,
                "Same-effect upgrade/cap failed");
        // Replacing one corner with swiftness makes the ring mixed, and the recipe must then
        // refuse it.
        grid.setItem(0, PotionContents.createItemStack(Items.POTION, Potions.SWIFTNESS));
        helper.assertTrue(!recipe.matches(grid.asCraftInput(), helper.getLevel()),
                "Mixed potion ring was accepted");
        // Every remaining-item slot must be empty, so no glass bottles are handed back.
        helper.assertTrue(recipe.getRemainingItems(grid.asCraftInput()).stream().allMatch(ItemStack::isEmpty),
                "Enchant recipe returned unwanted bottles");
        helper.succeed();
    }

    /**
     * Checks that each targeted vanilla chest table keeps its original pool next to the added
     * acquisition pool, that each reward category can produce its key items, and that each
     * equipment group yields all of its item variants.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void allChestCategoriesKeepVanillaPoolsAndExposeTheLegacyRewards(GameTestHelper helper) {
        var holder = helper.getLevel().getServer().reloadableRegistries();
        // Chest loot needs an origin, which is set to the test structure's origin in world
        // coordinates.
        LootParams params = new LootParams.Builder(helper.getLevel())
                .withParameter(LootContextParams.ORIGIN, helper.absoluteVec(Vec3.ZERO))
                .create(LootContextParamSets.CHEST);
        for (Map.Entry<ResourceLocation, String> entry : ShipChestLoot.TARGETS.entrySet()) {
            LootTable vanilla = holder.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, entry.getKey()));
            // Each table must have the "shincolle_acquisition" pool and still have a "main" or
            // "pool0" pool, so the mod's pool is added without removing the vanilla one.
            helper.assertTrue(vanilla.getPool("shincolle_acquisition") != null
                            && (vanilla.getPool("main") != null || vanilla.getPool("pool0") != null),
                    "Vanilla or mod chest pool missing: " + entry.getKey());
        }
        // Set.copyOf removes repeated category names, so each category table is rolled once even
        // when several chests share it.
        for (String category : Set.copyOf(ShipChestLoot.TARGETS.values())) {
            HashSet<Item> produced = new HashSet<>();
            LootTable table = holder.getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                    ShipChestLoot.table(category)));
            // Seeds 0 to 511 make the 512 rolls deterministic, so each reachability assertion
            // gives the same result on every run.
            for (long seed = 0; seed < 512; ++seed) {
                for (ItemStack reward : table.getRandomItems(params, seed)) {
                    // No roll may give an empty stack or a stack larger than 20.
                    helper.assertTrue(!reward.isEmpty() && reward.getCount() <= 20,
                            "Invalid chest stack: " + category);
                    produced.add(reward.getItem());
                }
            }
            helper.assertTrue(!produced.isEmpty(), "Empty legacy category: " + category);
            if (category.equals("bonus")) {
                helper.assertTrue(produced.contains(ModItems.ABYSSAL_DESTROYER_I_SPAWN_EGG.get())
                                && produced.contains(ModItems.GRUDGE.get())
                                && produced.contains(ModItems.AMMO.get()),
                        "Bonus starter items are unreachable");
            }
            if (category.equals("dungeon")) {
                helper.assertTrue(produced.contains(ModItems.TRAINING_BOOK.get())
                                && produced.contains(ModItems.MARRIAGE_RING.get())
                                && produced.contains(ModItems.BATTLESHIP_RE_SPAWN_EGG.get())
                                && produced.contains(ModItems.YAMATO_SPAWN_EGG.get()),
                        "Rare dungeon rewards are unreachable");
            }
            if (category.equals("blacksmith")) {
                helper.assertTrue(produced.contains(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get())
                                && produced.contains(ModItems.ABYSSIUM_BLOCK.get())
                                && produced.contains(ModItems.POLYMETAL_BLOCK.get()),
                        "Blacksmith materials are unreachable");
            }
        }
        for (String group : List.of("cannon", "aircraft", "torpedo")) {
            HashSet<Item> produced = new HashSet<>();
            // Each equipment group has its own acquisition loot table under the mod's namespace.
            LootTable table = holder.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id("acquisition/" + group)));
            for (long seed = 1; seed <= 512; ++seed) {
                // Each seed from 1 to 512 is multiplied by a fixed constant; long multiplication
                // wraps on overflow, so the seeds stay valid and deterministic.
                table.getRandomItems(params, seed * -7046029254386353131L)
                        .forEach(reward -> produced.add(reward.getItem()));
            }
            // Distinct items seen must be exactly 16 for cannons, 22 for aircraft and 7 for
            // torpedoes; a missing variant or an extra one fails the check.
            int expected = group.equals("cannon") ? 16 : group.equals("aircraft") ? 22 : 7;
            helper.assertTrue(produced.size() == expected,
                    "Random metadata variants missing: " + group + " observed=" + produced.size());
        }
        helper.succeed();
    }

    /**
     * Checks the frame block's collision box, ladder behaviour, fall limiting, sneak climbing,
     * lifting of a ridden vehicle, and that a wooden pickaxe harvests it as one frame item.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void frameHasLegacyCollisionClimbingAndDrops(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(pos, ModBlocks.ABYSSAL_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
        BlockState state = helper.getLevel().getBlockState(pos);
        ServerPlayer player = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "FrameQA"));
        Boat boat = EntityType.BOAT.create(helper.getLevel());
        try {
            AABB collision = state.getCollisionShape(helper.getLevel(), pos).bounds();
            // The collision box is inset by one sixteenth on the x axis, 0.0625 to 0.9375, while
            // spanning the full height from 0 to 1.
            helper.assertTrue(collision.minX == 0.0625 && collision.maxX == 0.9375
                            && collision.minY == 0.0 && collision.maxY == 1.0,
                    "Wrong frame collision box");
            helper.assertTrue(state.isLadder(helper.getLevel(), pos, player)
                            && !state.isSolidRender(helper.getLevel(), pos),
                    "Frame is not a transparent ladder");
            // A fast fall of -2 per tick with 20 blocks of fall distance must become a downward
            // speed of -0.1 with no fall distance after one entityInside call.
            player.setDeltaMovement(0.0, -2.0, 0.0);
            player.fallDistance = 20.0F;
            state.entityInside(helper.getLevel(), pos, player);
            helper.assertTrue(player.getDeltaMovement().y == -0.1 && player.fallDistance == 0.0F,
                    "Frame did not limit falling");
            // While sneaking the vertical speed must become 0.08, the climbing speed the assertion
            // names.
            player.setShiftKeyDown(true);
            state.entityInside(helper.getLevel(), pos, player);
            helper.assertTrue(player.getDeltaMovement().y == 0.08,
                    "Sneaking did not use legacy climbing speed");
            player.setShiftKeyDown(false);
            // Forward input on the rider must raise the boat's vertical speed from -1 to 0.4 and
            // clear its fall distance, so the frame acts on the vehicle using its rider's input.
            player.zza = 1.0F;
            player.startRiding(boat, true);
            boat.setDeltaMovement(0.0, -1.0, 0.0);
            state.entityInside(helper.getLevel(), pos, boat);
            helper.assertTrue(boat.getDeltaMovement().y == 0.4 && boat.fallDistance == 0.0F,
                    "Rider input did not lift its vehicle");
            // The player leaves the boat before the harvest checks.
            player.stopRiding();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE));
            helper.assertTrue(state.canHarvestBlock(helper.getLevel(), pos, player),
                    "Wooden pickaxe cannot harvest frame");
            // Drops are computed without a block entity, using the player and the wooden pickaxe
            // in the main hand.
            var drops = Block.getDrops(state, helper.getLevel(), pos, null, player,
                    player.getMainHandItem());
            // Exactly one stack of one frame item must drop.
            helper.assertTrue(drops.size() == 1 && drops.get(0).is(ModItems.ABYSSAL_FRAME.get())
                            && drops.get(0).getCount() == 1,
                    "Frame loot table loses its item");
        } finally {
            player.discard();
            boat.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that a crafted enchanted shell equipped on a ship applies its stored effect only when
     * melee damage is accepted, that its tooltip shows the effect, that a later slot with the same
     * effect overrides an earlier one, and that an unknown effect id is ignored.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void craftedShellEffectsFollowAcceptedDamageAndTooltip(GameTestHelper helper) {
        PlayableShipEntity ship = ModEntitiesForAcquisition.ship(helper);
        Cow victim = EntityType.COW.create(helper.getLevel());
        try {
            EnchantShellRecipe recipe = (EnchantShellRecipe) helper.getLevel().getRecipeManager()
                    .byKey(id("enchant_shell")).orElseThrow().value();
            CraftingContainer potions = grid();
            for (int i = 0; i < 9; i++) {
                potions.setItem(i, PotionContents.createItemStack(Items.POTION, Potions.POISON));
            }
            ItemStack shell = new ItemStack(ModItems.SUPPORT_EQUIPMENT
                    .get(LegacySupportEquipment.EMPTY_AMMUNITION).get());
            // Nine assemblies, the first from the empty shell and eight upgrades after, produce
            // the shell that is equipped in slot 0.
            for (int i = 0; i < 9; i++) {
                potions.setItem(4, shell);
                shell = recipe.assemble(potions.asCraftInput(), helper.getLevel().registryAccess());
            }
            ship.equipment().setStackInSlot(0, shell);

            // The cow must accept a melee hit from the ship, because effects are applied only
            // after accepted damage.
            helper.assertTrue(victim.hurt(victim.damageSources().mobAttack(ship), 1.0F),
                    "Melee fixture did not accept damage");
            MobEffectInstance effect = victim.getEffect(MobEffects.POISON);
            // The shell gives poison for 260 ticks at amplifier 0.
            helper.assertTrue(effect != null && effect.getDuration() == 260
                            && effect.getAmplifier() == 0,
                    "Crafted 100-percent shell did not apply its stored effect");

            ArrayList<Component> tooltip = new ArrayList<>();
            shell.getItem().appendHoverText(shell, Item.TooltipContext.of(helper.getLevel()), tooltip,
                    TooltipFlag.Default.NORMAL);
            // The tooltip line must use the enchant shell effect key with arguments 100 (chance),
            // the poison name, 1 (level, amplifier 0 shown as 1) and 13, the 260 ticks in seconds
            // at 20 ticks per second.
            helper.assertTrue(tooltip.stream().anyMatch(line -> line.getContents() instanceof TranslatableContents contents
                            && contents.getKey().equals("tooltip.shincolle.enchant_shell.effect")
                            && Arrays.equals(contents.getArgs(), new Object[] {
                                    100, MobEffects.POISON.value().getDisplayName(), 1, 13})),
                    "Tooltip lost the effect, chance, level or duration");

            // Clearing effects and the hurt cooldown makes the next hit start clean; marking the
            // cow invulnerable makes hurt return false, and no poison may be applied for that
            // refused hit.
            victim.removeAllEffects();
            victim.invulnerableTime = 0;
            victim.setInvulnerable(true);
            helper.assertTrue(!victim.hurt(victim.damageSources().mobAttack(ship), 1.0F)
                            && !victim.hasEffect(MobEffects.POISON),
                    "Rejected damage applied a potion");
            // Invulnerability is lifted again so the slot override check below can land a hit.
            victim.setInvulnerable(false);

            // A copy of the shell with its chance set to zero goes into slot 1, after the
            // full-chance shell in slot 0.
            ItemStack blockedShell = shell.copy();
            StackData.update(blockedShell, tag -> tag.getList("PList", 10)
                    .getCompound(0).putInt("PChance", 0));
            // A later slot with the same effect and zero chance must win over the earlier one.
            ship.equipment().setStackInSlot(1, blockedShell);
            // The hurt cooldown is reset again so this hit is processed.
            victim.invulnerableTime = 0;
            victim.hurt(victim.damageSources().mobAttack(ship), 1.0F);
            helper.assertTrue(!victim.hasEffect(MobEffects.POISON),
                    "Duplicate effect was stacked instead of using the last slot's zero chance");

            // An effect id that does not parse must make read return no effects instead of
            // failing.
            ItemStack invalid = shell.copy();
            StackData.update(invalid, tag -> tag.getList("PList", 10)
                    .getCompound(0).putString("PID", "bad effect id"));
            helper.assertTrue(EnchantShellEffects.read(invalid).isEmpty(),
                    "Invalid potion ID was not ignored");
        } finally {
            ship.discard();
            victim.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that a fired shell keeps the effects equipped at launch through NBT save and restore
     * even after the equipment changes, that a ship with the same owner gets no effect, that a
     * shell launched with nothing equipped applies nothing, and that instant effects last five
     * ticks.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft",
            batch = "acquisition", skyAccess = true)
    public static void shellMissilesRetainLaunchEffectsAndAlliesStayUnaffected(GameTestHelper helper) {
        PlayableShipEntity owner = ModEntitiesForAcquisition.ship(helper);
        Cow victim = EntityType.COW.create(helper.getLevel());
        PlayableShipEntity ally = ModEntitiesForAcquisition.ship(helper);
        HeavyShellEntity shell = new HeavyShellEntity(helper.getLevel(), owner);
        HeavyShellEntity restored = new HeavyShellEntity(helper.getLevel(), owner);
        try {
            ItemStack shellItem = new ItemStack(ModItems.SUPPORT_EQUIPMENT
                    .get(LegacySupportEquipment.EMPTY_AMMUNITION).get());
            // The shell item stores slowness at amplifier 1 for 140 ticks with a 100 percent
            // chance, in the same "PList" form the enchant recipe writes.
            StackData.update(shellItem, tag -> tag.put("PList", EnchantShellEffects.save(List.of(
                    new EnchantShellEffects.Effect(MobEffects.MOVEMENT_SLOWDOWN, 1, 140, 100)))));
            owner.equipment().setStackInSlot(0, shellItem);
            // The equipment is read while the shell is configured, so the launch snapshot must
            // already hold the slowness effect.
            shell.configure(1.0, 0.0, 12.0);

            // The first shell's save data is loaded into a second shell after the owner's slot is
            // emptied, so the restored shell can only know the effect from the saved NBT.
            CompoundTag saved = new CompoundTag();
            shell.addAdditionalSaveData(saved);
            owner.equipment().setStackInSlot(0, ItemStack.EMPTY);
            restored.readAdditionalSaveData(saved);
            // The owner is set again on the restored shell after loading.
            restored.setOwner(owner);
            helper.assertTrue(victim.hurt(victim.damageSources().arrow(restored, owner), 1.0F),
                    "Projectile damage was rejected");
            MobEffectInstance effect = victim.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            helper.assertTrue(effect != null && effect.getDuration() == 140
                            && effect.getAmplifier() == 1,
                    "Missile lost its launch-time effect when equipment changed or NBT was restored");

            // Giving the owner ship a random owner UUID and copying it to the second ship makes
            // them allies of the same admiral.
            owner.setOwnerUUID(UUID.randomUUID());
            ally.setOwnerUUID(owner.getOwnerUUID());
            // afterDamage is called directly with a post-damage event for the ally, so the
            // friendly-fire rule is tested apart from the hurt path.
            EnchantShellEffects.afterDamage(new LivingDamageEvent.Post(ally,
                    new DamageContainer(ally.damageSources().arrow(restored, owner), 1.0F)));
            helper.assertTrue(!ally.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "Friendly ship received attack effects");

            victim.removeAllEffects();
            victim.invulnerableTime = 0;
            // This shell is configured while the owner's slot is still empty and the effect shell
            // is equipped only afterwards, so the hit must use the empty snapshot taken at launch.
            HeavyShellEntity emptySnapshot = new HeavyShellEntity(helper.getLevel(), owner);
            try {
                emptySnapshot.configure(1.0, 0.0, 12.0);
                owner.equipment().setStackInSlot(0, shellItem);
                victim.hurt(victim.damageSources().arrow(emptySnapshot, owner), 1.0F);
                helper.assertTrue(!victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                        "Empty launch snapshot incorrectly used newly equipped effects");
            } finally {
                emptySnapshot.discard();
            }

            // The equipped shell is rewritten to hold an instant heal with 100 ticks stored, and
            // the test then expects a melee hit to apply it for 5 ticks.
            StackData.update(shellItem, tag -> tag.put("PList", EnchantShellEffects.save(List.of(
                    new EnchantShellEffects.Effect(MobEffects.HEAL, 0, 100, 100)))));
            victim.invulnerableTime = 0;
            victim.hurt(victim.damageSources().mobAttack(owner), 1.0F);
            // getEffect must find the heal entry; its duration of 5 shows the instant effect
            // ignores the stored 100 ticks.
            helper.assertTrue(victim.getEffect(MobEffects.HEAL).getDuration() == 5,
                    "Instant potion did not use legacy's five ticks");
        } finally {
            owner.discard();
            victim.discard();
            ally.discard();
            shell.discard();
            restored.discard();
        }
        helper.succeed();
    }

    /**
     * Supplies the ship used by the effect tests: an Inazuma created without joining the level and
     * with AI off, so it takes no actions of its own while a test runs.
     */
    private static final class ModEntitiesForAcquisition {
        static PlayableShipEntity ship(GameTestHelper helper) {
            InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
            ship.setNoAi(true);
            return ship;
        }
    }

    /**
     * Builds an empty 3x3 crafting container for direct recipe checks; the anonymous menu, with
     * container id 1, is never opened by a player, so quick moving returns nothing and the menu
     * always reports itself valid.
     */
    private static CraftingContainer grid() {
        return new TransientCraftingContainer(new AbstractContainerMenu(MenuType.CRAFTING, 1) {
            @Override
            public ItemStack quickMoveStack(Player player, int slot) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean stillValid(Player player) {
                return true;
            }
        }, 3, 3);
    }
}

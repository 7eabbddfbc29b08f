package com.brirera.shincolle.gametest;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.entity.CarrierAkagiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.task.ShipCookingTask;
import com.brirera.shincolle.entity.task.ShipCraftingTask;
import com.brirera.shincolle.entity.task.ShipMiningTask;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.RecipePaperMenu;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Turns off the class-name prefix so each test loads the vanilla "empty" template named in its
 * annotation.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_cooking", skyAccess = true)
    public static void cookingModeUsesOwnedCranePairedFurnaceAndRewardsOutput(GameTestHelper helper) {
        // The crane and furnace sit side by side, with the command point one block north of the
        // crane.
        BlockPos cranePos = new BlockPos(3, 3, 4);
        BlockPos furnacePos = new BlockPos(4, 3, 4);
        BlockPos commandPos = new BlockPos(3, 3, 3);
        helper.setBlock(cranePos, (Block) ModBlocks.CRANE.get());
        helper.setBlock(furnacePos, Blocks.FURNACE);
        CraneBlockEntity crane = (CraneBlockEntity) helper.getBlockEntity(cranePos);
        AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity) helper.getBlockEntity(furnacePos);
        ServerPlayer owner = addFakePlayer(helper);
        crane.setOwner(owner.getUUID());
        helper.assertTrue(crane.pairContainer(helper.absolutePos(furnacePos)), "Owner Crane could not pair to a furnace");
        // Slot 2 is the furnace result slot. Two cooked cod are put there in advance, so
        // collecting them does not depend on smelting finishing within the 20-tick delay.
        furnace.setItem(2, new ItemStack(Items.COOKED_COD, 2));
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create cooking task ship");
        ship.setOwnerUUID(owner.getUUID());
        // Without gravity the ship stays at the command point in the empty template.
        ship.setNoGravity(true);
        ship.setPos(Vec3.atCenterOf(helper.absolutePos(commandPos)));
        ship.setGrudge(4);
        ship.setMorale(3100);
        ship.cargo().insertItem(0, new ItemStack(Items.COAL, 2), false);
        ship.cargo().insertItem(1, new ItemStack(Items.COD, 3), false);
        ship.cargo().setStackInSlot(16, new ItemStack(Items.COD));
        ship.cargo().setStackInSlot(17, new ItemStack(Items.COAL));
        ship.setTaskSettings(new ShipTaskSettings(0x10042));
        ship.setWorkMode(ShipWorkMode.COOKING);
        ship.startPositionCommand(helper.absolutePos(commandPos), false);
        helper.getLevel().addFreshEntity(ship);

        // The 20-tick delay leaves time for the ship's own ticks, and the 80-tick timeout still
        // leaves margin.
        helper.runAfterDelay(20L, () -> {
            // Slots 0 and 1 are the furnace input and fuel slots. Both must have been filled from
            // cargo.
            helper.assertTrue(furnace.getItem(0).is(Items.COD), "Cooking task did not insert a smeltable cargo item");
            helper.assertTrue(furnace.getItem(1).is(Items.COAL), "Cooking task did not insert cargo fuel");
            int cooked = 0;
            for (int slot = 0; slot < ship.cargo().getSlots(); ++slot) {
                ItemStack stack = ship.cargo().getStackInSlot(slot);
                if (stack.is(Items.COOKED_COD)) cooked += stack.getCount();
            }
            // Both cooked cod must have gone into cargo and left the result slot empty.
            helper.assertTrue(cooked == 2 && furnace.getItem(2).isEmpty(), "Cooking task did not collect the furnace output into cargo");
            // Expected values: Grudge goes from 4 to 1, morale from 3100 to 3200, and experience
            // ends at 2.
            helper.assertTrue(ship.getGrudge() == 1 && ship.getShipExperience() == 2 && ship.getMorale() == 3200,
                    "Cooking output did not apply the legacy resource and reward transaction");
            // The float results are compared with a tolerance rather than with ==. The two points
            // lie on a line dropping 0.002 per level: 0.248 at level 1 and 0.05 at level 100.
            helper.assertTrue(Math.abs(ShipCookingTask.charcoalChance(1) - 0.248F) < 0.000001F
                    && Math.abs(ShipCookingTask.charcoalChance(100) - 0.05F) < 0.000001F,
                    "Cooking charcoal chance does not match the legacy level formula");

            CompoundTag saved = new CompoundTag();
            ship.saveWithoutId(saved);
            InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
            if (restored == null) throw new AssertionError("Failed to create restored cooking ship");
            restored.load(saved);
            helper.assertTrue(restored.workMode() == ShipWorkMode.COOKING, "Common work mode did not survive entity save/load");
            // A random UUID owns no crane here, so no station may be found for it even though the
            // owned crane is in range.
            helper.assertTrue(ShipCookingTask.findStation(
                            helper.getLevel(), helper.absolutePos(commandPos), UUID.randomUUID()).isEmpty(),
                    "A ship could use a Crane owned by another player");
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_mining", skyAccess = true)
    public static void miningModeUsesLegacyWeightedCargoTransaction(GameTestHelper helper) {
        BlockPos commandPos = new BlockPos(4, 4, 4);
        // This fills a 5×5×5 cube with stone except for its center: 124 blocks, at least the 121
        // the assertion names. The center stays air for the ship.
        for (int dx = -2; dx <= 2; ++dx) for (int dy = -2; dy <= 2; ++dy) for (int dz = -2; dz <= 2; ++dz) {
            if (dx != 0 || dy != 0 || dz != 0) {
                helper.setBlock(commandPos.offset(dx, dy, dz), Blocks.STONE);
            }
        }
        BlockPos absoluteCommand = helper.absolutePos(commandPos);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity guardShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || guardShip == null) throw new AssertionError("Failed to create mining task ships");
        ship.setNoGravity(true);
        ship.setPos(Vec3.atCenterOf(absoluteCommand));
        ship.setGrudge(301);
        ship.setMorale(3100);
        // Slot 16 holds the pickaxe that is later passed to complete(). The guard ship's pickaxe
        // sits in slot 0 instead.
        ship.cargo().insertItem(16, new ItemStack(Items.DIAMOND_PICKAXE), false);
        ship.setWorkMode(ShipWorkMode.MINING);
        ship.startPositionCommand(absoluteCommand, false);
        helper.getLevel().addFreshEntity(ship);
        guardShip.setNoGravity(true);
        guardShip.setPos(ship.position());
        guardShip.setGrudge(300);
        guardShip.cargo().insertItem(0, new ItemStack(Items.DIAMOND_PICKAXE), false);
        // A combat-enabled guard command must not start mining.
        guardShip.setWorkMode(ShipWorkMode.MINING);
        guardShip.startPositionCommand(absoluteCommand, true);
        helper.getLevel().addFreshEntity(guardShip);

        // Only 2 ticks pass before checking, which is why the countdown check allows a couple of
        // ticks already spent.
        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(ShipMiningTask.hasMiningGround(helper.getLevel(), absoluteCommand),
                    "Mining did not recognize 121 nearby pickaxe-mineable blocks");
            helper.assertTrue(ship.miningTicksRemaining() >= 98, "Move-only command did not start autonomous mining");
            helper.assertTrue(guardShip.miningTicksRemaining() == 0,
                    "Combat-enabled guard command incorrectly started mining");

            CompoundTag saved = new CompoundTag();
            ship.saveWithoutId(saved);
            InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
            if (restored == null) throw new AssertionError("Failed to create restored mining ship");
            restored.load(saved);
            helper.assertTrue(restored.miningTicksRemaining() == ship.miningTicksRemaining(),
                    "Mining countdown did not survive entity save/load");

            int initialCargoCount = 0;
            for (int slot = 0; slot < ship.cargo().getSlots(); ++slot) {
                initialCargoCount += ship.cargo().getStackInSlot(slot).getCount();
            }
            // Success is judged by the total item count across all cargo slots, because the
            // weighted loot can land in any slot.
            boolean completed = ShipMiningTask.complete(ship, helper.getLevel(), ship.cargo().getStackInSlot(16));
            int finalCargoCount = 0;
            for (int slot = 0; slot < ship.cargo().getSlots(); ++slot) {
                finalCargoCount += ship.cargo().getStackInSlot(slot).getCount();
            }
            helper.assertTrue(completed && finalCargoCount > initialCargoCount,
                    "Weighted mining loot was not inserted into cargo");
            // Expected values: Grudge goes from 301 to 1 and morale from 3100 to 2900, and
            // experience ends at 10.
            helper.assertTrue(ship.getGrudge() == 1 && ship.getShipExperience() == 10 && ship.getMorale() == 2900,
                    "Mining did not apply the legacy resource and reward transaction");
            // With 1 Grudge left, a second completion must be refused.
            helper.assertTrue(!ShipMiningTask.complete(ship, helper.getLevel(), ship.cargo().getStackInSlot(16)),
                    "Mining completed without the required Grudge");

            // 300 is the Grudge a completion consumed above, so Grudge is not what holds the
            // countdown at zero after the mode change.
            ship.setGrudge(300);
            ship.setWorkMode(ShipWorkMode.NONE);
            helper.assertTrue(ship.miningTicksRemaining() == 0, "Changing work mode did not cancel the mining countdown");
            ship.discard();
            guardShip.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_crafting", skyAccess = true)
    public static void craftingModeUsesRecipePaperAndOwnedCraneContainer(GameTestHelper helper) {
        BlockPos cranePos = new BlockPos(3, 3, 4);
        BlockPos chestPos = new BlockPos(4, 3, 4);
        BlockPos commandPos = new BlockPos(3, 3, 3);
        helper.setBlock(cranePos, (Block) ModBlocks.CRANE.get());
        helper.setBlock(chestPos, Blocks.CHEST);
        CraneBlockEntity crane = (CraneBlockEntity) helper.getBlockEntity(cranePos);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(chestPos);
        ServerPlayer owner = addFakePlayer(helper);
        crane.setOwner(owner.getUUID());
        helper.assertTrue(crane.pairContainer(helper.absolutePos(chestPos)), "Owner Crane could not pair to the crafting chest");
        // The chest holds 8 planks, enough for two crafts, so the single craft checked below must
        // leave exactly 4.
        chest.setItem(0, new ItemStack(Items.OAK_PLANKS, 8));
        ItemStack paper = new ItemStack((ItemLike) ModItems.RECIPE_PAPER.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, paper);
        RecipePaperMenu paperMenu = new RecipePaperMenu(99, owner.getInventory(),
                InteractionHand.MAIN_HAND);
        // The carried planks are clicked into slots 0, 1, 3 and 4. That pattern is expected to
        // record minecraft:crafting_table with four plank ingredients.
        paperMenu.setCarried(new ItemStack(Items.OAK_PLANKS, 8));
        for (int slot : new int[]{0, 1, 3, 4}) {
            paperMenu.clicked(slot, 0, ClickType.PICKUP, owner);
        }
        // The recipe is read back from the held paper after removed(). It is copied before the
        // hand is cleared so the ship gets its own stack.
        paperMenu.removed(owner);
        ItemStack recipePaper = owner.getMainHandItem().copy();
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create crafting task ship");
        ship.setOwnerUUID(owner.getUUID());
        ship.setNoGravity(true);
        ship.setPos(Vec3.atCenterOf(helper.absolutePos(commandPos)));
        ship.setGrudge(3);
        ship.setMorale(3100);
        ship.cargo().insertItem(16, recipePaper, false);
        ship.setWorkMode(ShipWorkMode.CRAFTING);
        ship.startPositionCommand(helper.absolutePos(commandPos), false);
        helper.getLevel().addFreshEntity(ship);

        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(RecipePaperMenu.recipeId(recipePaper)
                            .filter(id -> id.toString().equals("minecraft:crafting_table")).isPresent()
                            && RecipePaperMenu.ingredients(recipePaper, helper.getLevel().registryAccess()).stream()
                            .filter(ingredient -> ingredient.is(Items.OAK_PLANKS)).count() == 4L,
                    "Recipe Paper did not preserve its recipe id and ghost ingredients");
            int crafted = ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(commandPos));
            // One craft takes 4 of the 8 planks, leaving 4.
            helper.assertTrue(crafted == 1 && chest.getItem(0).getCount() == 4,
                    "Crafting did not consume exactly four template ingredients");
            int tables = 0;
            for (int i = 0; i < chest.getContainerSize(); ++i) {
                if (chest.getItem(i).is(Items.CRAFTING_TABLE)) tables += chest.getItem(i).getCount();
            }
            // Expected values: Grudge goes from 3 to 1 and morale from 3100 to 3090, and
            // experience ends at 1.
            helper.assertTrue(tables == 1 && ship.getGrudge() == 1
                            && ship.getShipExperience() == 1 && ship.getMorale() == 3090,
                    "Crafting output or legacy resource transaction was incorrect");

            // With 1 Grudge left, a second craft must be refused.
            helper.assertTrue(ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(commandPos)) == 0,
                    "Crafting completed without the required Grudge");
            // 2 Grudge covers one craft, so the zero result after the owner change can only come
            // from the ownership check.
            ship.setGrudge(2);
            ship.setOwnerUUID(UUID.randomUUID());
            helper.assertTrue(ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(commandPos)) == 0,
                    "A ship used a crafting Crane owned by another player");
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "naval_attack_delivery", skyAccess = true)
    public static void torpedoAndCarrierAircraftUseDistinctWorldEntities(GameTestHelper helper) {
        InazumaEntity destroyer = ModEntities.INAZUMA.get().create(helper.getLevel());
        CarrierAkagiEntity carrier = ModEntities.CARRIER_AKAGI.get().create(helper.getLevel());
        Cow torpedoTarget = EntityType.COW.create(helper.getLevel());
        Cow airTarget = EntityType.COW.create(helper.getLevel());
        if (destroyer == null || carrier == null || torpedoTarget == null || airTarget == null) {
            throw new AssertionError("Failed to create naval attack fixture");
        }
        // Everything is placed 3 blocks above the template origin with gravity off. The torpedo
        // target is 6 blocks east of the destroyer, and the air target is 10 blocks east of the
        // carrier.
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        destroyer.setPos(origin);
        torpedoTarget.setPos(origin.add(6.0D, 0.0D, 0.0D));
        carrier.setPos(origin.add(0.0D, 0.0D, 5.0D));
        airTarget.setPos(origin.add(10.0D, 0.0D, 5.0D));
        destroyer.setNoGravity(true);
        carrier.setNoGravity(true);
        torpedoTarget.setNoGravity(true);
        // Turning off AI keeps the targets from wandering away from the attack distances set
        // above.
        torpedoTarget.setNoAi(true);
        airTarget.setNoGravity(true);
        airTarget.setNoAi(true);
        LegacyAttackSpecs.get(AttackType.TORPEDO);
        LegacyAttackSpecs.get(AttackType.AIRCRAFT);
        destroyer.setGrudge(8);
        destroyer.setAmmo(1);
        destroyer.setHeavyAmmo(1);
        carrier.setGrudge(6);
        carrier.setAmmo(18);
        carrier.setHeavyAmmo(6);
        helper.getLevel().addFreshEntity(destroyer);
        helper.getLevel().addFreshEntity(carrier);
        helper.getLevel().addFreshEntity(torpedoTarget);
        helper.getLevel().addFreshEntity(airTarget);

        List<Entity> destroyerDelivery = runTrackedAttack(helper, "naval_attack_delivery", destroyer,
                () -> helper.assertTrue(destroyer.fireSpecialAttack(AttackType.TORPEDO, torpedoTarget),
                        "Destroyer rejected torpedo attack: fuel=" + destroyer.getGrudge()
                                + " fuelCost=" + destroyer.attackGrudgeCost(AttackType.TORPEDO)
                                + " ammo=" + destroyer.getHeavyAmmo()
                                + " ammoCost=" + destroyer.attackAmmoCost(AttackType.TORPEDO)
                                + " targetAlive=" + torpedoTarget.isAlive()
                                + " friendly=" + destroyer.isFriendlyTarget(torpedoTarget)
                                + " distance=" + destroyer.distanceTo(torpedoTarget)
                                + " range=" + destroyer.effectiveAttackRange(AttackType.TORPEDO)));
        List<Entity> carrierDelivery = runTrackedAttack(helper, "naval_attack_delivery", carrier,
                () -> helper.assertTrue(carrier.launchAircraft(airTarget), "Carrier rejected aircraft launch"));
        // One launch moves one aircraft from ready to airborne, giving 7 ready and 1 airborne.
        helper.assertTrue(carrier.aircraft().ready() == 7 && carrier.aircraft().airborne() == 1,
                "Aircraft pool did not reserve the sortie");

        CompoundTag saved = carrier.saveWithoutId(new CompoundTag());
        CarrierAkagiEntity restored = ModEntities.CARRIER_AKAGI.get().create(helper.getLevel());
        if (restored == null) throw new AssertionError("Failed to restore carrier");
        // The restored carrier is never added to the level. It exists only to read back the saved
        // aircraft pool.
        restored.load(saved);
        helper.assertTrue(restored.aircraft().ready() == 7 && restored.aircraft().airborne() == 1,
                "Aircraft pool did not survive NBT round trip");
        helper.assertTrue(ownedProjectiles(helper, destroyer, TorpedoEntity.class) > 0, "Torpedo delivery entity was not spawned");
        helper.assertTrue(ownedProjectiles(helper, carrier, CarrierAircraftEntity.class) > 0, "Carrier aircraft delivery entity was not spawned");
        // The delivery entities are discarded together with the fixture before the test succeeds.
        destroyerDelivery.forEach(Entity::discard);
        carrierDelivery.forEach(Entity::discard);
        restored.discard();
        destroyer.discard();
        carrier.discard();
        torpedoTarget.discard();
        airTarget.discard();
        helper.succeed();
    }

}

/*
 * Exercises items that act on a ship or make one. Each test takes a fresh owner from owner(),
 * which moves the shared static x on by 10 before placing the player, so every test works on its
 * own patch of the level. Most tests spawn an owned Inazuma two blocks east with shipOf() and
 * apply an item through use(), then check the ship, the held stack and the owner's last message.
 * The egg tests instead click a stone block that ground() sets under the player.
 */
package com.brirera.shincolle.item;

import static com.brirera.shincolle.item.ItemTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.command.ShipUnattackableLists;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.ship.ShipEggs;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Items used on a ship or to make one: eggs, papers, rations, repairs, books, ring, toolkit, hammer, tools. x 3400-3799. */
class ShipItemTest {
    /**
     * Shared across the class's tests and only ever raised, so the first owner stands at x 3410
     * and no two owners share a position.
     */
    private static int x = 3400;

    /** A fresh owner with an owned Inazuma beside it, each test on its own x. */
    private static ServerPlayer owner(String name) {
        x += 10;
        return player(name, x + 0.5, 101, 0.5);
    }

    private static PlayableShipEntity shipOf(ServerPlayer owner) {
        return ship(ModEntities.INAZUMA.get(), owner, owner.getX() + 2, 101, 0.5);
    }

    /**
     * Each call puts a fresh single item in the hand, so the hand afterwards tells the outcome:
     * empty means the item was used up, and a count of 1 means it was kept. Sneak is cleared again
     * after the interaction.
     */
    private static InteractionResult use(ServerPlayer player, PlayableShipEntity ship, Item item, boolean sneak) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        player.setShiftKeyDown(sneak);
        InteractionResult result = player.interactOn(ship, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        return result;
    }

    private static List<PlayableShipEntity> shipsNear(ServerPlayer player) {
        // The player's block inflated by 4 gives a 9-block-wide box, wide enough to hold a ship
        // spawned two blocks east or hatched at the player's feet.
        return level().getEntitiesOfClass(PlayableShipEntity.class, new AABB(player.blockPosition()).inflate(4));
    }

    private static BlockPos ground(ServerPlayer player) {
        // Stone goes into the block under the player's feet, and that block is returned as the
        // click target.
        BlockPos floor = player.blockPosition().below();
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        return floor;
    }

    @Test
    void constructionEggHatchesAnOwnedShipAndPassesAtTheSky() {
        ServerPlayer player = owner("hatcher");
        ItemStack egg = ConstructionEggItem.withMaterials(ModItems.SMALL_SHIP_EGG.get(), new int[] {100, 100, 100, 100});
        // A pitch of -90 looks straight up, so using the egg in the air hits nothing and isn't
        // expected to consume the action.
        player.setXRot(-90);
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        assertFalse(egg.use(level(), player, InteractionHand.MAIN_HAND).getResult().consumesAction());
        assertTrue(click(player, ground(player)).consumesAction());
        // The egg in the hand is the same stack object, so hatching empties it.
        assertTrue(egg.isEmpty());
        PlayableShipEntity ship = shipsNear(player).get(0);
        assertEquals(player.getUUID(), ship.getOwnerUUID());
        ship.discard();
    }

    @Test
    void dataEggAsksOneExperienceLevelPerThreeShipLevels() {
        ServerPlayer player = owner("revivor");
        PlayableShipEntity sunk = shipOf(player);
        // Experience of Integer.MAX_VALUE drives the ship to its top level before the egg is made.
        sunk.addShipExperience(Integer.MAX_VALUE);
        ItemStack egg = ShipEggs.deathEgg(sunk);
        sunk.discard();
        int required = ShipEggs.requiredLevels(ShipEggs.data(egg));
        player.experienceLevel = required - 1;
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        BlockPos floor = ground(player);
        // With one level too few, the click fails with level_low and the egg stays whole.
        assertEquals(InteractionResult.FAIL, click(player, floor));
        assertTrue(told(player, "message.shincolle.egg.level_low"));
        assertEquals(1, egg.getCount());
        player.experienceLevel = required;
        assertTrue(click(player, floor).consumesAction());
        // Having exactly the required levels spends them all, leaving 0.
        assertEquals(0, player.experienceLevel);
        PlayableShipEntity back = shipsNear(player).get(0);
        // An egg's ShipLevel is expected to be one below the level of the ship it came from,
        // checked here on the hatched ship.
        assertEquals(ShipEggs.data(ShipEggs.deathEgg(back)).getInt("ShipLevel") + 1, back.getShipLevel());
        back.discard();
    }

    @Test
    void aDroppedPlainEggExpiresButADataEggStays() {
        ServerPlayer player = owner("dropper");
        PlayableShipEntity ship = shipOf(player);
        // Both eggs are dropped at z 9.5, away from the ships near z 0.5.
        ItemEntity plain = new ItemEntity(level(), player.getX(), 101, 9.5, new ItemStack(ModItems.INAZUMA_SPAWN_EGG.get()));
        ItemEntity data = new ItemEntity(level(), player.getX(), 101, 9.5, ShipEggs.deathEgg(ship));
        ship.discard();
        for (ItemEntity egg : List.of(plain, data)) {
            // Starting one tick below the despawn limit, the plain egg should survive the first
            // tick and be gone after the second, while the data egg survives both.
            egg.getPersistentData().putLong("ShinColleEggAge", com.brirera.shincolle.config.ShipLifecycleConfig.despawnEggTicks() - 1);
            level().addFreshEntity(egg);
        }
        TestHost.tick(1);
        assertFalse(plain.isRemoved());
        TestHost.tick(1);
        assertTrue(plain.isRemoved());
        assertFalse(data.isRemoved());
        data.discard();
    }

    @Test
    void ownerPaperHandsTheShipToTheOtherSignatory() {
        ServerPlayer p = owner("giver");
        ServerPlayer q = player("taker", p.getX(), 101, 0.5);
        PlayableShipEntity ship = shipOf(p);
        ItemStack paper = new ItemStack(ModItems.OWNER_PAPER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, paper);
        // The giver's use signs the paper. A sneaking use on the ship with only that signature is
        // refused as unsigned, and ownership stays put.
        paper.use(level(), p, InteractionHand.MAIN_HAND);
        p.setShiftKeyDown(true);
        p.interactOn(ship, InteractionHand.MAIN_HAND);
        assertTrue(told(p, "message.shincolle.owner_paper.unsigned"));
        assertEquals(p.getUUID(), ship.getOwnerUUID());
        p.setShiftKeyDown(false);
        q.setItemInHand(InteractionHand.MAIN_HAND, paper);
        // The same paper stack is signed again by the taker, and the giver's next sneaking use
        // hands the ship over.
        paper.use(level(), q, InteractionHand.MAIN_HAND);
        p.setItemInHand(InteractionHand.MAIN_HAND, paper);
        p.setShiftKeyDown(true);
        assertTrue(p.interactOn(ship, InteractionHand.MAIN_HAND).consumesAction());
        assertEquals(q.getUUID(), ship.getOwnerUUID());
        ship.discard();
    }

    @Test
    void rationsCheerUntilFullThenAreKept() {
        ServerPlayer player = owner("cook");
        PlayableShipEntity ship = shipOf(player);
        int morale = ship.getMorale();
        assertEquals(InteractionResult.SUCCESS, use(player, ship, ModItems.COMBAT_RATION.get(), false));
        assertTrue(ship.getMorale() > morale);
        // Feeds at most 50 more rations until the ship is full, so the loop ends even if fullness
        // never comes.
        for (int i = 0; i < 50 && !ship.foodState().isFull(); i++) use(player, ship, ModItems.COMBAT_RATION.get(), false);
        // Once full, the ration is refused with CONSUME and the stack is kept.
        assertEquals(InteractionResult.CONSUME, use(player, ship, ModItems.COMBAT_RATION.get(), false));
        assertEquals(1, player.getMainHandItem().getCount());
        ship.discard();
    }

    @Test
    void repairBucketHealsAndIsKeptAtFullHealth() {
        ServerPlayer player = owner("medic");
        PlayableShipEntity ship = shipOf(player);
        ship.setHealth(ship.getMaxHealth() / 2);
        assertEquals(InteractionResult.SUCCESS, use(player, ship, ModItems.REPAIR_BUCKET.get(), false));
        assertTrue(ship.getHealth() > ship.getMaxHealth() / 2);
        ship.setHealth(ship.getMaxHealth());
        use(player, ship, ModItems.REPAIR_BUCKET.get(), false);
        assertTrue(told(player, "message.shincolle.ship.health_full"));
        assertEquals(1, player.getMainHandItem().getCount());
        // Two buckets are put in cargo slot 0 with the ship at 1 health. After 33 ticks exactly
        // one is spent and the ship has healed.
        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.REPAIR_BUCKET.get(), 2));
        ship.setHealth(1);
        TestHost.tick(33);
        assertEquals(1, ship.cargo().getStackInSlot(0).getCount());
        assertTrue(ship.getHealth() > 1);
        ship.discard();
    }

    @Test
    void repairGoddessInCargoCancelsALethalHitOnlyOnce() {
        ServerPlayer player = owner("believer");
        PlayableShipEntity ship = shipOf(player);
        ship.cargo().setStackInSlot(2, new ItemStack(ModItems.REPAIR_GODDESS.get()));
        ship.setHealth(5);
        var zombie = EntityType.ZOMBIE.create(level());
        zombie.setPos(ship.position());
        // The ship may dodge a hit outright; the first hit that lands is the lethal one.
        for (int i = 0; i < 50 && !ship.cargo().getStackInSlot(2).isEmpty(); i++) assertFalse(ship.hurt(level().damageSources().mobAttack(zombie), 1000));
        assertEquals(ship.getMaxHealth(), ship.getHealth());
        assertTrue(ship.cargo().getStackInSlot(2).isEmpty());
        // The cancelled hit leaves the ship at full health with 120 ticks of immunity.
        assertEquals(120, ship.repairGoddessImmunityTicks());
        ship.discard();
    }

    @Test
    void trainingBookAddsFiveToTenLevelsBelowTheCap() {
        ServerPlayer player = owner("tutor");
        PlayableShipEntity ship = shipOf(player);
        int level = ship.getShipLevel();
        use(player, ship, ModItems.TRAINING_BOOK.get(), false);
        assertTrue(ship.getShipLevel() >= level + 5 && ship.getShipLevel() <= level + 10);
        assertTrue(player.getMainHandItem().isEmpty());
        ship.setShipLevel(98, false);
        use(player, ship, ModItems.TRAINING_BOOK.get(), false);
        // From level 98, a book that adds 5 to 10 stops at 100 instead of going past it.
        assertEquals(100, ship.getShipLevel());
        use(player, ship, ModItems.TRAINING_BOOK.get(), false);
        assertEquals(100, ship.getShipLevel());
        assertTrue(told(player, "message.shincolle.ship.training_cap"));
        ship.discard();
    }

    @Test
    void marriageNeedsLevelHundredAndCountsTheMarriage() {
        ServerPlayer player = owner("groom");
        PlayableShipEntity ship = shipOf(player);
        use(player, ship, ModItems.MARRIAGE_RING.get(), true);
        // A ship below level 100 refuses the ring with a message, and the ring stays in the hand.
        assertTrue(told(player, "message.shincolle.ship.marriage_level_required"));
        assertEquals(1, player.getMainHandItem().getCount());
        ship.addShipExperience(Integer.MAX_VALUE);
        assertEquals(InteractionResult.SUCCESS, use(player, ship, ModItems.MARRIAGE_RING.get(), true));
        assertTrue(ship.isMarried());
        // Marrying sets morale to 16 000 and counts one marriage on the admiral.
        assertEquals(16_000, ship.getMorale());
        assertEquals(1, AdmiralCapabilities.get(player).orElseThrow().marriageCount());
        ship.discard();
    }

    @Test
    void anActiveRingLetsAMarriedAdmiralFlyInWater() {
        ServerPlayer player = owner("swimmer");
        // Six marriages are registered on this admiral, and water fills both the feet and head
        // blocks, with a tick run before the ring is used.
        for (int i = 0; i < 6; i++) AdmiralCapabilities.get(player).orElseThrow().registerMarriage();
        level().setBlock(player.blockPosition(), Blocks.WATER.defaultBlockState(), 3);
        level().setBlock(player.blockPosition().above(), Blocks.WATER.defaultBlockState(), 3);
        TestHost.tick(1);
        ItemStack ring = new ItemStack(ModItems.MARRIAGE_RING.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, ring);
        ring.use(level(), player, InteractionHand.MAIN_HAND);
        // The first use turns the ring on, marked by its foil glint, and lets the player fly; the
        // second use turns flight off again.
        assertTrue(MarriageRingItem.active(ring) && ring.getItem().isFoil(ring));
        assertTrue(player.getAbilities().mayfly);
        ring.use(level(), player, InteractionHand.MAIN_HAND);
        assertFalse(player.getAbilities().mayfly);
    }

    @Test
    void toolkitRaisesOneAxisAndIsKeptWhenAllAreMaximal() {
        ServerPlayer player = owner("engineer");
        PlayableShipEntity ship = shipOf(player);
        use(player, ship, ModItems.MODERNIZATION_TOOLKIT.get(), false);
        // One toolkit raises exactly one axis by one, so the sum over all axes is 1.
        assertEquals(1, Arrays.stream(ShipModernization.Axis.values()).mapToInt(a -> ship.modernization().level(a)).sum());
        assertTrue(player.getMainHandItem().isEmpty());
        for (int i = 0; i < 17; i++) use(player, ship, ModItems.MODERNIZATION_TOOLKIT.get(), false);
        // After 1 + 17 uses, the next use is expected to be refused with modernization_max and the
        // toolkit kept.
        use(player, ship, ModItems.MODERNIZATION_TOOLKIT.get(), false);
        assertTrue(told(player, "message.shincolle.ship.modernization_max"));
        assertEquals(1, player.getMainHandItem().getCount());
        ship.discard();
    }

    @Test
    void hammerDismantlesOnlyWhenSneaking() {
        ServerPlayer player = owner("breaker");
        PlayableShipEntity ship = shipOf(player);
        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get(), 3));
        // Without sneaking, the hammer leaves the ship in place.
        use(player, ship, ModItems.DISMANTLE_HAMMER.get(), false);
        assertFalse(ship.isRemoved());
        assertEquals(InteractionResult.SUCCESS, use(player, ship, ModItems.DISMANTLE_HAMMER.get(), true));
        assertTrue(ship.isRemoved());
        // The drops are looked for within 3 blocks of the ship: its cargo ammo and grudge in item
        // or block form.
        List<ItemEntity> drops = level().getEntitiesOfClass(ItemEntity.class, new AABB(ship.blockPosition()).inflate(3));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(ModItems.AMMO.get())));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(ModItems.GRUDGE.get()) || d.getItem().is(ModItems.GRUDGE_BLOCK.get())));
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void opToolTogglesAKindOnTheFleetsSparedList() {
        ServerPlayer player = owner("judge");
        var zombie = EntityType.ZOMBIE.create(level());
        zombie.setPos(player.getX() + 1, 101, 0.5);
        zombie.setNoAi(true);
        level().addFreshEntity(zombie);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.OP_TOOL.get()));
        // Each use on the zombie toggles its kind on this player's spared list: the first adds it
        // and the second removes it.
        player.interactOn(zombie, InteractionHand.MAIN_HAND);
        assertTrue(ShipUnattackableLists.get(TestHost.SERVER).contains(player.getUUID(), EntityType.ZOMBIE));
        player.interactOn(zombie, InteractionHand.MAIN_HAND);
        assertFalse(ShipUnattackableLists.get(TestHost.SERVER).contains(player.getUUID(), EntityType.ZOMBIE));
        zombie.discard();
    }

    @Test
    void toyAirplaneCheersAShip() {
        ServerPlayer player = owner("pilot");
        PlayableShipEntity ship = shipOf(player);
        int morale = ship.getMorale();
        assertEquals(InteractionResult.SUCCESS, use(player, ship, ModItems.TOY_AIRPLANE.get(), false));
        // One toy airplane is expected to raise morale by 150 to 300.
        assertTrue(ship.getMorale() >= morale + 150 && ship.getMorale() <= morale + 300);
        ship.discard();
    }

    @Test
    void grudgeAndAmmoByHandRefuelAndRearm() {
        ServerPlayer player = owner("quartermaster");
        PlayableShipEntity ship = shipOf(player);
        int grudge = ship.getGrudge();
        int ammo = ship.getAmmo();
        use(player, ship, ModItems.GRUDGE.get(), false);
        use(player, ship, ModItems.AMMO.get(), false);
        assertTrue(ship.getGrudge() > grudge);
        assertTrue(ship.getAmmo() > ammo);
        // Only the ammo is left in the hand at the end, so this checks the second item was used
        // up; the raised grudge shows the first was used too.
        assertTrue(player.getMainHandItem().isEmpty());
        ship.discard();
    }
}

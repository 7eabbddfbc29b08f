/*
 * Checks the life cycle of ships on the shared test server. It covers experience and the level
 * cap, eggs dropped on death, damage an owned ship refuses, the owner label and the ship cache,
 * and the cosmetic menu buttons. Each test puts its players and ships at its own x coordinate so
 * tests on the one level stay apart, and discards what it spawned at the end. Hostile twins from
 * the *_MOB entity types are the contrast case: here they stay at level 1, get no cache entry and
 * are not saved from the void.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.AtagoMobEntity;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.ShipEquipmentMenu;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Levels, death eggs, damage rules, name labels and cache, cosmetics. */
class ShipLifeTest {
    @Test
    void experienceLevelsUpToTheCapRaisedByMarriage() {
        ServerPlayer owner = Ships.playerAt("Trainer", 1400, 2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1400, 0);
        ship.setOwnerUUID(owner.getUUID());
        // Max health is read before any experience is added, so the rise that comes with levelling
        // can be compared. Adding 40 experience is enough to reach level 2 and sends the owner the
        // level-up message.
        float health = ship.getMaxHealth();
        ship.addShipExperience(40);
        assertEquals(2, ship.getShipLevel());
        assertEquals("message.shincolle.ship.level_up", Ships.lastKey(owner));
        assertTrue(ship.getMaxHealth() > health);
        // Half of Integer.MAX_VALUE is far more experience than the levels need, so the level
        // stops at the unmarried cap of 100. After marriage the same amount lifts it to the raised
        // cap of 150.
        ship.addShipExperience(Integer.MAX_VALUE / 2);
        assertEquals(100, ship.getShipLevel());
        ship.setMarried(true);
        ship.addShipExperience(Integer.MAX_VALUE / 2);
        assertEquals(150, ship.getShipLevel());
        PlayableShipEntity hostile = Ships.spawn(ModEntities.INAZUMA_MOB, 1405, 0);
        // The ownerless hostile twin takes 1000 experience and still stays at level 1.
        hostile.addShipExperience(1000);
        assertEquals(1, hostile.getShipLevel());
        ship.discard();
        hostile.discard();
    }

    @Test
    void sunkShipsDropOneEggOwnedCarryingTheShipHostileTheBaseEgg() {
        ServerPlayer owner = Ships.playerAt("Mourner", 1410, 4);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1410, 0);
        ship.setOwnerUUID(owner.getUUID());
        ship.addShipExperience(40 + 60 + 80);
        AtagoMobEntity hostile = Ships.spawn(ModEntities.ATAGO_MOB, 1420, 0);
        hostile.setScaleLevel(3);
        ship.kill();
        hostile.kill();
        // Waits long enough for both killed ships to finish dying and drop their items before the
        // ground at each spot is searched.
        TestHost.tick(410);
        List<ItemEntity> eggs = Ships.items(1410, 0);
        // Only one item lies at the owned ship's spot: its own spawn egg, whose data holds the
        // owner's UUID and ship level 3.
        assertEquals(1, eggs.size());
        ItemStack egg = eggs.get(0).getItem();
        assertTrue(egg.is(ModItems.INAZUMA_SPAWN_EGG.get()));
        assertEquals(owner.getUUID(), ShipEggs.data(egg).getUUID("Owner"));
        assertEquals(3, ShipEggs.data(egg).getInt("ShipLevel"));
        // The hostile Atago at scale level 3 drops the plain Atago egg; only the item type is
        // checked, not its data.
        assertTrue(Ships.items(1420, 0).stream().anyMatch(e -> e.getItem().is(ModItems.ATAGO_SPAWN_EGG.get())));
        Ships.items(1410, 0).forEach(ItemEntity::discard);
        Ships.items(1420, 0).forEach(ItemEntity::discard);
    }

    @Test
    void damageRulesIgnoreFallRescueFromVoidAndRefuseStrangersWithoutFriendlyFire() {
        ServerPlayer owner = Ships.playerAt("Guardian", 1430, 2);
        ServerPlayer stranger = Ships.playerAt("Bully", 1430, -2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1430, 0);
        ship.setOwnerUUID(owner.getUUID());
        float health = ship.getHealth();
        // Fall and cactus damage are both refused, so hurt returns false.
        assertFalse(ship.hurt(ship.damageSources().fall(), 5));
        assertFalse(ship.hurt(ship.damageSources().cactus(), 5));
        // At y -200 the void damage is refused and the ship is put back above y 63 instead of
        // being lost.
        ship.teleportTo(1430, -200, 0);
        assertFalse(ship.hurt(ship.damageSources().fellOutOfWorld(), 5));
        assertTrue(ship.getY() > 63);
        // FRIENDLY_FIRE is a shared config value, so the finally block sets it back to true even
        // if an assertion fails, and the tests after this one see the normal setting.
        ShipTeamConfig.FRIENDLY_FIRE.set(false);
        try {
            // With friendly fire off, a stranger's attack is refused and leaves health unchanged,
            // while the owner's own attack still lands.
            assertFalse(ship.hurt(ship.damageSources().playerAttack(stranger), 5));
            assertEquals(health, ship.getHealth());
            assertTrue(ship.hurt(ship.damageSources().playerAttack(owner), 5));
        } finally {
            ShipTeamConfig.FRIENDLY_FIRE.set(true);
        }
        PlayableShipEntity hostile = Ships.spawn(ModEntities.INAZUMA_MOB, 1435, 0);
        // The same void damage that the owned ship shrugs off removes the hostile twin.
        hostile.hurt(hostile.damageSources().fellOutOfWorld(), 5);
        assertTrue(hostile.isRemoved());
        ship.discard();
    }

    @Test
    void ownedShipShowsOwnerLabelAndIsRecordedInTheCache() {
        ServerPlayer owner = Ships.playerAt("Labeler", 1440, 2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1440, 0);
        PlayableShipEntity hostile = Ships.spawn(ModEntities.INAZUMA_MOB, 1445, 0);
        ship.setOwnerUUID(owner.getUUID());
        // Forty ticks pass so the ship can resolve its owner's name and record itself in the
        // server's ship cache before either is read.
        TestHost.tick(40);
        assertEquals("Labeler", ship.ownerLabel());
        ShipCache cache = ShipCache.get(TestHost.SERVER);
        assertEquals(owner.getUUID(), cache.find(ship.getUUID()).orElseThrow().owner());
        // The ownerless hostile ship has no cache entry.
        assertTrue(cache.find(hostile.getUUID()).isEmpty());
        ship.discard();
        hostile.discard();
    }

    @Test
    void menuTogglesRiggingAndHatOnlyWhereTheModelHasOne() {
        ServerPlayer owner = Ships.playerAt("Dresser", 1450, 2);
        HibikiEntity hibiki = Ships.spawn(ModEntities.HIBIKI, 1450, 0);
        InazumaEntity inazuma = Ships.spawn(ModEntities.INAZUMA, 1452, 0);
        hibiki.setOwnerUUID(owner.getUUID());
        inazuma.setOwnerUUID(owner.getUUID());
        // A sneaking empty-hand click opens the ship's equipment menu instead of toggling wait.
        owner.setShiftKeyDown(true);
        Ships.click(owner, hibiki, ItemStack.EMPTY);
        int state = hibiki.modelDisplayState();
        // Hibiki's model has rigging and a hat, so both buttons are accepted and change her
        // display state and hat style.
        assertTrue(owner.containerMenu.clickMenuButton(owner, ShipEquipmentMenu.BUTTON_TOGGLE_RIGGING));
        assertNotEquals(state, hibiki.modelDisplayState());
        int hat = hibiki.hatStyle();
        assertTrue(owner.containerMenu.clickMenuButton(owner, ShipEquipmentMenu.BUTTON_CYCLE_HAT));
        assertNotEquals(hat, hibiki.hatStyle());
        // Clicking Inazuma replaces the open menu with hers; her model has no hat, so the
        // cycle-hat button returns false.
        Ships.click(owner, inazuma, ItemStack.EMPTY);
        assertFalse(owner.containerMenu.clickMenuButton(owner, ShipEquipmentMenu.BUTTON_CYCLE_HAT));
        owner.setShiftKeyDown(false);
        owner.closeContainer();
        hibiki.discard();
        inazuma.discard();
    }
}

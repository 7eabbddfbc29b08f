/*
 * Exercises the abilities of owned ships spawned near x 2200 in the shared level: flare,
 * searchlight and potion-shell support equipment, the married ship's ring effect, harbour hime
 * healing, and sister ships that combine by riding one another. Every ship comes from
 * ArmedShips.owned, which sets its owner and gives it 10,000 grudge and 1,000 of each ammo type.
 * After each test, every entity within 40 blocks of X except players is discarded, so no test sees
 * another test's ships. The owner is a host player looked up by name for each test instance.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.*;
import com.brirera.shincolle.equipment.EnchantShellEffects;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.StackData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Lights, shell effects, ring effects, auras and sister ships (x 2200). */
class AbilityTest {
    /**
     * Every entity in this class is placed within a few blocks of this x, so clear(X) can sweep
     * them all; the other test classes work at other x values.
     */
    private static final double X = 2200;
    private final ServerPlayer owner = TestHost.player("shipbAdmiral");

    @AfterEach
    void clear() { ArmedShips.clear(X); }

    /**
     * Builds a one-item stack of the support equipment item that ModItems maps to the given kind.
     */
    private static ItemStack support(LegacySupportEquipment kind) {
        return new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(kind).get());
    }

    @Test
    void flareLightsTheTargetsFootThenWaterComesBack() {
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X, 0);
        ship.equipment().setStackInSlot(0, support(LegacySupportEquipment.FLARE));
        Zombie zombie = ArmedShips.zombie(X + 5);
        // The light goes in the first free spot of the 3x2x3 box above the block under the target.
        BlockPos below = zombie.blockPosition().offset(-1, 0, -1);
        // Water here shows that the light may take the place of a fluid and must put it back once
        // the light is gone.
        TestHost.level().setBlockAndUpdate(below, Blocks.WATER.defaultBlockState());
        assertTrue(ship.fireLightAttack(zombie));
        assertTrue(TestHost.level().getBlockState(below).is(ModBlocks.SHIP_LIGHT.get()));
        // 125 ticks are enough for the flare's light to expire and the replaced water to return.
        TestHost.tick(125);
        assertTrue(TestHost.level().getBlockState(below).is(Blocks.WATER));
    }

    @Test
    void searchlightLightsTheShipsSpotAtNightOnly() {
        TakaoEntity ship = ArmedShips.owned(ModEntities.TAKAO.get(), owner, X, 10);
        // Without gravity the ship stays at y 64, so the box that lit() checks stays fixed while
        // the ticks pass.
        ship.setNoGravity(true);
        ship.equipment().setStackInSlot(0, support(LegacySupportEquipment.SEARCHLIGHT));
        // The level's time is saved so the test can put it back, since the time belongs to the
        // shared level.
        long time = TestHost.level().getDayTime();
        // Under the vanilla day cycle, 1000 is morning and 18000 is midnight.
        TestHost.level().setDayTime(1000);
        TestHost.tick(4);
        assertFalse(lit(ship), "by day");
        TestHost.level().setDayTime(18000);
        TestHost.tick(4);
        // The time is restored before the assertion, so a failing check cannot leave the level
        // stuck at night.
        TestHost.level().setDayTime(time);
        assertTrue(lit(ship), "at night");
    }

    /**
     * Looks for a ship light anywhere in the 3x3 area one to two blocks above the ship's block.
     */
    private static boolean lit(PlayableShipEntity ship) {
        return BlockPos.betweenClosedStream(ship.blockPosition().offset(-1, 1, -1), ship.blockPosition().offset(1, 2, 1))
                .anyMatch(pos -> TestHost.level().getBlockState(pos).is(ModBlocks.SHIP_LIGHT.get()));
    }

    @Test
    void potionShellPassesItsEffectToWhatTheShipHits() {
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X, 0);
        ItemStack shell = support(LegacySupportEquipment.EMPTY_AMMUNITION);
        // The empty ammunition item is turned into a potion shell by writing a slowness effect
        // list under the PList key.
        StackData.update(shell, tag -> tag.put("PList", EnchantShellEffects.save(List.of(
                new EnchantShellEffects.Effect(MobEffects.MOVEMENT_SLOWDOWN, 1, 200, 100)))));
        ship.equipment().setStackInSlot(0, shell);
        Zombie zombie = ArmedShips.zombie(X + 1);
        // A melee hit through doHurtTarget is enough to pass the shell's effect to the target.
        assertTrue(ship.doHurtTarget(zombie));
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // Damage that lands on the owner carries nothing.
        owner.hurt(ship.damageSources().mobAttack(ship), 1);
        assertFalse(owner.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void marriedShipGivesItsRingEffectToANearOwnerOnly() {
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X, 0);
        owner.teleportTo(X + 3, 64, 0);
        // The ring effect is switched on, but an unmarried ship still grants nothing.
        ship.setRingEffectEnabled(true);
        ship.applyDestroyerRingEffect();
        assertFalse(owner.hasEffect(MobEffects.MOVEMENT_SPEED), "not married");
        ship.setMarried(true);
        ship.applyDestroyerRingEffect();
        assertTrue(owner.hasEffect(MobEffects.MOVEMENT_SPEED));
        // Effects are cleared so that the last check can only pass if nothing new is applied.
        owner.removeAllEffects();
        // At 30 blocks away the owner is out of reach of the effect.
        owner.teleportTo(X + 30, 64, 0);
        ship.applyDestroyerRingEffect();
        assertFalse(owner.hasEffect(MobEffects.MOVEMENT_SPEED));
    }

    @Test
    void harbourHimeHealsHurtAlliesForGrudge() {
        HarbourHimeEntity hime = ArmedShips.owned(ModEntities.HARBOUR_HIME.get(), owner, X, 0);
        InazumaEntity hurt = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X + 3, 0);
        hurt.setHealth(hurt.getMaxHealth() / 2);
        float health = hurt.getHealth();
        int grudge = hime.getGrudge();
        // The returned count is the number of allies healed: here only the half-health Inazuma.
        // The heal costs the hime exactly 50 grudge.
        assertEquals(1, hime.healNearbyAllies());
        assertTrue(hurt.getHealth() > health);
        assertEquals(grudge - 50, hime.getGrudge());
    }

    @Test
    void akatsukiCarriesHibikiFirstThenInazuma() {
        AkatsukiEntity akatsuki = ArmedShips.owned(ModEntities.AKATSUKI.get(), owner, X, 0);
        InazumaEntity inazuma = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X + 2, 0);
        // With only Inazuma nearby, the combine is refused until Hibiki is present.
        assertFalse(akatsuki.trySixthDivisionCombine(), "Hibiki must board first");
        HibikiEntity hibiki = ArmedShips.owned(ModEntities.HIBIKI.get(), owner, X + 3, 0);
        // A single combine puts both Hibiki and Inazuma on Akatsuki.
        assertTrue(akatsuki.trySixthDivisionCombine());
        assertSame(akatsuki, hibiki.getVehicle());
        assertSame(akatsuki, inazuma.getVehicle());
    }

    @Test
    void ikazuchiRidesAHealthyInazumaOfHerOwner() {
        IkazuchiEntity ikazuchi = ArmedShips.owned(ModEntities.IKAZUCHI.get(), owner, X, 0);
        InazumaEntity stranger = ArmedShips.owned(ModEntities.INAZUMA.get(), TestHost.player("shipbOther"), X + 2, 0);
        // The only Inazuma nearby belongs to another player, so Ikazuchi does not ride it.
        assertFalse(ikazuchi.tryRaidenCombine());
        InazumaEntity inazuma = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X + 3, 0);
        ikazuchi.setHealth(ikazuchi.getMaxHealth() / 2);
        // With her own Inazuma now present, Ikazuchi is still refused while at half health, and is
        // accepted once back at full health.
        assertFalse(ikazuchi.tryRaidenCombine(), "at half health");
        ikazuchi.setHealth(ikazuchi.getMaxHealth());
        assertTrue(ikazuchi.tryRaidenCombine());
        assertSame(inazuma, ikazuchi.getVehicle());
        // The other player's Inazuma is left without a rider.
        assertFalse(stranger.isVehicle());
    }

    @Test
    void northernHimeClimbsOntoANearShipOfHerOwner() {
        NorthernHimeEntity hime = ArmedShips.owned(ModEntities.NORTHERN_HIME.get(), owner, X, 0);
        hime.setOrderedToWait(true);
        // A hime ordered to wait does not start a search for a ship to ride.
        assertFalse(hime.beginRideSearch());
        hime.setOrderedToWait(false);
        assertFalse(hime.beginRideSearch(), "nobody near");
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X + 1, 0);
        assertTrue(hime.beginRideSearch());
        // The search only begins in this call; the hime is on the ship within two ticks.
        TestHost.tick(2);
        assertSame(ship, hime.getVehicle());
    }
}

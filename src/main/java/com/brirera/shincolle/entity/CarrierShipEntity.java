/*
 * Gives a carrier two aircraft pools, a light wing and a heavy wing, each sized from ship level
 * and aircraft equipment, and turns launches into CarrierAircraftEntity projectiles. On the
 * server, each aiStep resizes a wing when its computed capacity changes and then ticks its
 * recovery. The public launch methods all end in the private launchAircraft, which spends wing
 * readiness, supply ammo, grudge and morale and grants experience; the AI checks test the same
 * costs without spending. Wing counts are saved under separate tag keys and rebuilt on load
 * against the capacity computed at that moment.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AircraftVariant;
import com.brirera.shincolle.entity.combat.AircraftWing;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Carriers own a light and a heavy aircraft wing that recover over time. */
public abstract class CarrierShipEntity extends PlayableShipEntity
{
    /**
     * Tag keys for the light wing. The heavy wing uses its own literal keys in the save methods.
     */
    private static final String READY = "AircraftReady";
    private static final String AIRBORNE = "AircraftAirborne";
    private static final String RECOVERY = "AircraftRecovery";
    private static final int AIRCRAFT_CAPACITY = 8;

    /**
     * Reassigned on resize and on load, so read it through aircraft() each time instead of keeping
     * an earlier reference.
     */
    private AircraftWing aircraft = new AircraftWing(AIRCRAFT_CAPACITY);
    private AircraftWing heavyAircraft = new AircraftWing(4);

    protected CarrierShipEntity(EntityType<? extends CarrierShipEntity> type, Level level, ShipDefinition definition)
    {
        super(type, level, definition);
    }

    @Override
    public void aiStep()
    {
        super.aiStep();
        // Wing state changes only on the server; clients skip all of this.
        if (!level().isClientSide())
        {
            int capacity = aircraftCapacityForLevel();
            // A shrink waits while more planes are airborne than the new capacity holds. For
            // example, capacity 17 falling to 13 with 15 airborne waits until airborne drops to
            // 13.
            if (aircraft.capacity() != capacity && capacity >= aircraft.airborne()) aircraft = aircraft.resized(capacity);
            // Both wings recover at the same configured rate, scaled by the legacy attack speed.
            aircraft.tick(ShipRuntimeConfig.aircraftRecovery(legacyAttackSpeed()));
            int heavyCapacity = heavyAircraftCapacityForLevel();
            if (heavyAircraft.capacity() != heavyCapacity && heavyCapacity >= heavyAircraft.airborne())
            {
                heavyAircraft = heavyAircraft.resized(heavyCapacity);
            }
            heavyAircraft.tick(ShipRuntimeConfig.aircraftRecovery(legacyAttackSpeed()));
        }
    }

    protected int aircraftCapacityForLevel()
    {
        // Example: level 25 with one aircraft item gives 8 + 5 + 4 = 17.
        return AIRCRAFT_CAPACITY + getShipLevel() / 5 + aircraftEquipmentCount() * 4;
    }

    protected int heavyAircraftCapacityForLevel()
    {
        // With the same inputs, level 25 and one item, this gives 4 + 2 + 2 = 8.
        return 4 + getShipLevel() / 10 + aircraftEquipmentCount() * 2;
    }

    private int aircraftEquipmentCount()
    {
        int count = 0;
        // Counts each slot holding combat equipment whose role is AIRCRAFT. Other items and empty
        // stacks add nothing.
        for (int slot = 0; slot < equipment().getSlots(); slot++)
        {
            if (equipment().getStackInSlot(slot).getItem() instanceof com.brirera.shincolle.item.LegacyCombatEquipmentItem item
                && item.definition().role() == com.brirera.shincolle.equipment.LegacyCombatEquipment.Role.AIRCRAFT)
            {
                count++;
            }
        }
        return count;
    }

    public boolean launchAircraft(Entity target)
    {
        return launchAircraft(target, false);
    }

    public boolean launchAircraft(Entity target, boolean heavy)
    {
        return launchAircraft(target, heavy, aircraftVariant(heavy));
    }

    /** Subclasses can choose their aircraft variant without duplicating launch rules. */
    protected AircraftVariant aircraftVariant(boolean heavy)
    {
        return AircraftVariant.AIRPLANE;
    }

    private boolean canLaunchAiAircraft(boolean heavy)
    {
        var kind = heavy ? com.brirera.shincolle.entity.supply.ShipSupply.Kind.HEAVY
            : com.brirera.shincolle.entity.supply.ShipSupply.Kind.LIGHT;
        // Mirrors the launch checks for wing readiness, grudge and ammo without spending anything
        // or checking a target. aiAttackEnabled is asked with 4 for the heavy wing and 3 for the
        // light one.
        return aiAttackEnabled(heavy ? 4 : 3)
            && (heavy ? heavyAircraft : aircraft).ready() > 0
            && getGrudge() >= ShipRuntimeConfig.grudge(heavy
                ? ShipRuntimeConfig.Action.HEAVY_AIRCRAFT : ShipRuntimeConfig.Action.LIGHT_AIRCRAFT)
            && canSupplyAmmo(kind, ridingAmmoCost() * (heavy ? 2 : 6));
    }

    public boolean canLaunchAiAircraft()
    {
        return canLaunchAiAircraft(false) || canLaunchAiAircraft(true);
    }

    /** Chooses the heavy wing when it can launch and is requested or the light wing cannot launch. */
    public boolean chooseAiAircraftHeavy(boolean nextHeavy)
    {
        // If both wings can launch, nextHeavy decides. If only the heavy wing can, heavy is chosen
        // regardless. If the heavy wing cannot launch, the result is false.
        return canLaunchAiAircraft(true) && (nextHeavy || !canLaunchAiAircraft(false));
    }

    public AircraftWing aircraft()
    {
        return aircraft;
    }

    public AircraftWing heavyAircraft()
    {
        return heavyAircraft;
    }

    public boolean launchRidingAircraft(Entity target, boolean heavy)
    {
        // Heavy riding launches always use the takoyaki variant and ignore aircraftVariant(true).
        // Light ones still use the subclass choice.
        return launchAircraft(target, heavy,
            heavy ? AircraftVariant.AIRPLANE_TAKOYAKI : aircraftVariant(false));
    }

    private boolean launchAircraft(Entity target, boolean heavy, AircraftVariant variant)
    {
        AircraftWing wing = heavy ? heavyAircraft : aircraft;
        // A light launch costs three times the ammo of a heavy one: 6 versus 2 times the riding
        // ammo cost.
        int ammo = ridingAmmoCost() * (heavy ? 2 : 6);
        int fuel = ShipRuntimeConfig.grudge(heavy
            ? ShipRuntimeConfig.Action.HEAVY_AIRCRAFT : ShipRuntimeConfig.Action.LIGHT_AIRCRAFT);
        var kind = heavy ? com.brirera.shincolle.entity.supply.ShipSupply.Kind.HEAVY
            : com.brirera.shincolle.entity.supply.ShipSupply.Kind.LIGHT;
        // Every check runs before anything is spent, so a rejected launch leaves the wing, grudge
        // and ammo unchanged.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)
            || wing.ready() <= 0 || getGrudge() < fuel || !canSupplyAmmo(kind, ammo)) return false;
        // Ammo is consumed first. If that fails even though canSupplyAmmo passed, the method
        // returns before the wing or grudge are touched.
        if (!com.brirera.shincolle.entity.supply.ShipSupply.consume(this, kind, ammo)) return false;
        wing.launch();
        consumeGrudge(fuel);
        var values = attributesSnapshot();
        CarrierAircraftEntity plane = new CarrierAircraftEntity(level(), this);
        plane.setHeavy(heavy);
        plane.setVariant(variant);
        plane.configure(heavy ? values.airHeavyAttack() : values.airLightAttack(),
            combatStats().accuracy(), values.hitRange());
        plane.setNoGravity(true);
        // The plane spawns just above eye height and is aimed at the target's eye at speed 1.25
        // with zero inaccuracy. With no gravity it holds that line.
        plane.setPos(getX(), getEyeY() + 0.3, getZ());
        plane.shoot(target.getX() - plane.getX(), target.getEyeY() - plane.getY(),
            target.getZ() - plane.getZ(), 1.25F, 0.0F);
        level().addFreshEntity(plane);
        com.brirera.shincolle.entity.interaction.ShipEmoteReactions.attack(this);
        markRangedAttackPose();
        addShipExperience(ShipRuntimeConfig.experience(heavy
            ? ShipRuntimeConfig.Experience.HEAVY_AIRCRAFT : ShipRuntimeConfig.Experience.LIGHT_AIRCRAFT));
        // Heavy launches cost 8 morale, light launches 6.
        spendMorale(heavy ? 8 : 6);
        playSound(com.brirera.shincolle.init.ModSounds.SHIP_AIRCRAFT.get(),
            com.brirera.shincolle.config.ShipPresentationConfig.attackVolume() * 0.5F, getVoicePitch() * 0.85F);
        // One launch in eight also plays a voice line.
        if (random.nextInt(8) == 0) com.brirera.shincolle.sound.ShipVoices.play(this, 1);
        return true;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag)
    {
        super.addAdditionalSaveData(tag);
        tag.putInt(READY, aircraft.ready());
        tag.putInt(AIRBORNE, aircraft.airborne());
        tag.putInt(RECOVERY, aircraft.recoveryTicks());
        tag.putInt("HeavyAircraftReady", heavyAircraft.ready());
        tag.putInt("HeavyAircraftAirborne", heavyAircraft.airborne());
        tag.putInt("HeavyAircraftRecovery", heavyAircraft.recoveryTicks());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag)
    {
        super.readAdditionalSaveData(tag);
        // Capacity is computed after the superclass read, from whatever level and equipment that
        // read restored.
        int capacity = aircraftCapacityForLevel();
        // A save without the key loads a full wing. Stored values are clamped to the current
        // capacity.
        int ready = tag.contains(READY)
            ? Math.max(0, Math.min(capacity, tag.getInt(READY))) : capacity;
        // Airborne is limited to the room left after ready, so ready plus airborne never exceeds
        // capacity. For example, capacity 8, ready 6 and a stored airborne of 5 loads as 2.
        int airborne = Math.max(0, Math.min(capacity - ready, tag.getInt(AIRBORNE)));
        int recovery = Math.max(0, tag.getInt(RECOVERY));
        aircraft = AircraftWing.restore(capacity, ready, airborne, recovery);

        int heavyCapacity = heavyAircraftCapacityForLevel();
        int heavyReady = tag.contains("HeavyAircraftReady")
            ? Math.max(0, Math.min(heavyCapacity, tag.getInt("HeavyAircraftReady"))) : heavyCapacity;
        int heavyAirborne = Math.max(0, Math.min(
            heavyCapacity - heavyReady, tag.getInt("HeavyAircraftAirborne")));
        // The heavy wing follows the same rules under its own keys, and a negative recovery is
        // read as 0.
        heavyAircraft = AircraftWing.restore(heavyCapacity, heavyReady, heavyAirborne,
            Math.max(0, tag.getInt("HeavyAircraftRecovery")));
    }
}

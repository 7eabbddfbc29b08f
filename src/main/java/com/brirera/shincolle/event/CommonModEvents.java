/*
 * Supplies default attribute sets for the mod's entity types during mod loading. NeoForge finds
 * the class through its subscriber annotation and calls the one static handler when
 * EntityAttributeCreationEvent is posted. The handler pairs each registered EntityType with an
 * AttributeSupplier. Most suppliers are built by InazumaEntity.createAttributes from a
 * ShipDefinitions entry, and two come from no-argument builders. Most plain types and their _MOB
 * or _MOUNT counterparts pass the same definition. Nothing is stored between calls.
 */
package com.brirera.shincolle.event;

import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * bus = MOD puts the handler on the mod event bus, which is where EntityAttributeCreationEvent is
 * posted; on the game bus the handler would never run. The modid has to match the mod's id for the
 * subscriber to be picked up.
 */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.MOD)
public final class CommonModEvents {
    /**
     * The private constructor keeps the class from being instantiated, since it holds only a
     * static handler.
     */
    private CommonModEvents() {
    }

    /**
     * The class-level annotation registers static methods, so this handler must stay public static
     * to be found. It runs once per event and only issues put calls.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // INAZUMA is the one entry built from InazumaEntity's no-argument createAttributes, while
        // INAZUMA_MOB on the next line passes ShipDefinitions.INAZUMA. The two types therefore
        // come from different calls, and an edit to one does not follow the other. get() resolves
        // the registered EntityType, which exists by the time attribute creation runs.
        event.put(ModEntities.INAZUMA.get(), InazumaEntity.createAttributes().build());
        // Each put maps one EntityType to a supplier freshly built with build(). A living entity
        // type with no put here gets no default attributes, which it needs before it can be
        // spawned. Any new ship type has to gain a line in this method.
        event.put(ModEntities.INAZUMA_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.INAZUMA).build());
        event.put(ModEntities.HIBIKI.get(), InazumaEntity.createAttributes(ShipDefinitions.HIBIKI).build());
        event.put(ModEntities.HIBIKI_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.HIBIKI).build());
        event.put(ModEntities.AKATSUKI.get(), InazumaEntity.createAttributes(ShipDefinitions.AKATSUKI).build());
        event.put(ModEntities.AKATSUKI_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.AKATSUKI).build());
        event.put(ModEntities.IKAZUCHI.get(), InazumaEntity.createAttributes(ShipDefinitions.IKAZUCHI).build());
        event.put(ModEntities.IKAZUCHI_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.IKAZUCHI).build());
        event.put(ModEntities.TENRYUU.get(), InazumaEntity.createAttributes(ShipDefinitions.TENRYUU).build());
        event.put(ModEntities.TENRYUU_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.TENRYUU).build());
        event.put(ModEntities.TATSUTA.get(), InazumaEntity.createAttributes(ShipDefinitions.TATSUTA).build());
        event.put(ModEntities.TATSUTA_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.TATSUTA).build());
        // ABYSSAL_DESTROYER_I takes its attributes from AbyssalDestroyerIEntity's own no-argument
        // builder rather than from a ShipDefinitions entry. The RO, HA and NI destroyers below go
        // through InazumaEntity with their definitions instead.
        event.put(ModEntities.ABYSSAL_DESTROYER_I.get(), AbyssalDestroyerIEntity.createAttributes().build());
        event.put(ModEntities.ABYSSAL_DESTROYER_RO.get(),
                InazumaEntity.createAttributes(ShipDefinitions.ABYSSAL_DESTROYER_RO).build());
        event.put(ModEntities.ABYSSAL_DESTROYER_HA.get(),
                InazumaEntity.createAttributes(ShipDefinitions.ABYSSAL_DESTROYER_HA).build());
        event.put(ModEntities.ABYSSAL_DESTROYER_NI.get(),
                InazumaEntity.createAttributes(ShipDefinitions.ABYSSAL_DESTROYER_NI).build());
        // The heavy cruisers, like several other abyssal types further down, have a single entry
        // and no _MOB counterpart registered here.
        event.put(ModEntities.HEAVY_CRUISER_RI.get(),
                InazumaEntity.createAttributes(ShipDefinitions.HEAVY_CRUISER_RI).build());
        event.put(ModEntities.HEAVY_CRUISER_NE.get(),
                InazumaEntity.createAttributes(ShipDefinitions.HEAVY_CRUISER_NE).build());
        // From here on, most ships come in pairs whose plain and _MOB types pass the same
        // definition. Adjusting that ShipDefinitions entry changes the stats of both types at
        // once.
        event.put(ModEntities.CARRIER_AKAGI.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_AKAGI).build());
        event.put(ModEntities.CARRIER_AKAGI_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_AKAGI).build());
        event.put(ModEntities.CA_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.CA_HIME).build());
        event.put(ModEntities.ATAGO.get(), InazumaEntity.createAttributes(ShipDefinitions.ATAGO).build());
        event.put(ModEntities.ATAGO_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.ATAGO).build());
        event.put(ModEntities.TAKAO.get(), InazumaEntity.createAttributes(ShipDefinitions.TAKAO).build());
        event.put(ModEntities.TAKAO_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.TAKAO).build());
        event.put(ModEntities.KONGOU.get(), InazumaEntity.createAttributes(ShipDefinitions.KONGOU).build());
        event.put(ModEntities.KONGOU_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.KONGOU).build());
        event.put(ModEntities.HIEI.get(), InazumaEntity.createAttributes(ShipDefinitions.HIEI).build());
        event.put(ModEntities.HIEI_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.HIEI).build());
        event.put(ModEntities.HARUNA.get(), InazumaEntity.createAttributes(ShipDefinitions.HARUNA).build());
        event.put(ModEntities.HARUNA_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.HARUNA).build());
        event.put(ModEntities.KIRISHIMA.get(), InazumaEntity.createAttributes(ShipDefinitions.KIRISHIMA).build());
        event.put(ModEntities.KIRISHIMA_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.KIRISHIMA).build());
        event.put(ModEntities.CARRIER_KAGA.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_KAGA).build());
        event.put(ModEntities.CARRIER_KAGA_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_KAGA).build());
        event.put(ModEntities.CARRIER_WO.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_WO).build());
        event.put(ModEntities.BATTLESHIP_RU.get(), InazumaEntity.createAttributes(ShipDefinitions.BATTLESHIP_RU).build());
        event.put(ModEntities.BATTLESHIP_TA.get(), InazumaEntity.createAttributes(ShipDefinitions.BATTLESHIP_TA).build());
        event.put(ModEntities.BATTLESHIP_RE.get(), InazumaEntity.createAttributes(ShipDefinitions.BATTLESHIP_RE).build());
        event.put(ModEntities.SUBMARINE_U511.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_U511).build());
        event.put(ModEntities.SUBMARINE_U511_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_U511).build());
        event.put(ModEntities.SUBMARINE_RO500.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_RO500).build());
        event.put(ModEntities.SUBMARINE_RO500_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_RO500).build());
        event.put(ModEntities.SUBMARINE_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_HIME).build());
        // A _MOUNT type reuses its hime's definition, so the mount and the hime get suppliers
        // built from the same ShipDefinitions entry. Changing the hime's definition changes both.
        event.put(ModEntities.SUBMARINE_HIME_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_HIME).build());
        event.put(ModEntities.SUBMARINE_NEW_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_NEW_HIME).build());
        event.put(ModEntities.YAMATO.get(), InazumaEntity.createAttributes(ShipDefinitions.YAMATO).build());
        event.put(ModEntities.YAMATO_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.YAMATO).build());
        event.put(ModEntities.TRANSPORT_WA.get(), InazumaEntity.createAttributes(ShipDefinitions.TRANSPORT_WA).build());
        event.put(ModEntities.SUBMARINE_KA.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_KA).build());
        event.put(ModEntities.SUBMARINE_YO.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_YO).build());
        event.put(ModEntities.SUBMARINE_SO.get(), InazumaEntity.createAttributes(ShipDefinitions.SUBMARINE_SO).build());
        event.put(ModEntities.CARRIER_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_HIME).build());
        event.put(ModEntities.CARRIER_HIME_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_HIME).build());
        event.put(ModEntities.AIRFIELD_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.AIRFIELD_HIME).build());
        event.put(ModEntities.AIRFIELD_HIME_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.AIRFIELD_HIME).build());
        event.put(ModEntities.BATTLESHIP_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.BATTLESHIP_HIME).build());
        event.put(ModEntities.BATTLESHIP_HIME_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.BATTLESHIP_HIME).build());
        event.put(ModEntities.DESTROYER_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.DESTROYER_HIME).build());
        event.put(ModEntities.HARBOUR_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.HARBOUR_HIME).build());
        event.put(ModEntities.HARBOUR_HIME_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.HARBOUR_HIME).build());
        event.put(ModEntities.ISOLATED_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.ISOLATED_HIME).build());
        event.put(ModEntities.ISOLATED_HIME_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.ISOLATED_HIME).build());
        event.put(ModEntities.MIDWAY_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.MIDWAY_HIME).build());
        event.put(ModEntities.MIDWAY_HIME_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.MIDWAY_HIME).build());
        event.put(ModEntities.NORTHERN_HIME.get(), InazumaEntity.createAttributes(ShipDefinitions.NORTHERN_HIME).build());
        event.put(ModEntities.CARRIER_WD.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_WD).build());
        event.put(ModEntities.CARRIER_WD_MOUNT.get(), InazumaEntity.createAttributes(ShipDefinitions.CARRIER_WD).build());
        event.put(ModEntities.SHIMAKAZE.get(), InazumaEntity.createAttributes(ShipDefinitions.SHIMAKAZE).build());
        event.put(ModEntities.SHIMAKAZE_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.SHIMAKAZE).build());
        // The three RENSOUHOU types have no definition of their own here and are built from
        // ShipDefinitions.SHIMAKAZE. Any change to SHIMAKAZE's entry also changes these three as
        // well as SHIMAKAZE and SHIMAKAZE_MOB.
        event.put(ModEntities.RENSOUHOU.get(), InazumaEntity.createAttributes(ShipDefinitions.SHIMAKAZE).build());
        event.put(ModEntities.RENSOUHOU_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.SHIMAKAZE).build());
        event.put(ModEntities.RENSOUHOU_S.get(), InazumaEntity.createAttributes(ShipDefinitions.SHIMAKAZE).build());
        // Every line builds its own supplier into a separate map entry, so the order of the puts
        // carries no meaning. A new type can be appended at the end, as long as it is registered
        // in ModEntities.
        event.put(ModEntities.NAGATO.get(), InazumaEntity.createAttributes(ShipDefinitions.NAGATO).build());
        event.put(ModEntities.NAGATO_MOB.get(), InazumaEntity.createAttributes(ShipDefinitions.NAGATO).build());
    }
}

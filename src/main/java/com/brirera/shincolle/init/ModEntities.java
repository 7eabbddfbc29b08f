/*
 * Declares the mod's entity types as deferred registrations in the "shincolle" namespace, each
 * held in a public static DeferredHolder that other code reads once the registry has been
 * populated. Field initializers queue one builder supplier per entity, either inline or through
 * the private helpers ship, hostileDestroyer, hostileShip and projectile, which fix the mob
 * category, hitbox, client tracking range and update interval. No EntityType is built when the
 * class loads; each supplier runs later, when the register attached to the mod event bus by
 * register handles the entity-type registry event. The shared ENTITIES field must be initialized
 * before any field that calls it, so its declaration stays above them.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.entity.AbyssalDestroyerHaEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerNiEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerRoEntity;
import com.brirera.shincolle.entity.AirfieldHimeEntity;
import com.brirera.shincolle.entity.AirfieldHimeMountEntity;
import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.AkatsukiMobEntity;
import com.brirera.shincolle.entity.AtagoEntity;
import com.brirera.shincolle.entity.AtagoMobEntity;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.BattleshipHimeMountEntity;
import com.brirera.shincolle.entity.BattleshipReEntity;
import com.brirera.shincolle.entity.BattleshipRuEntity;
import com.brirera.shincolle.entity.BattleshipTaEntity;
import com.brirera.shincolle.entity.BlackHoleEntity;
import com.brirera.shincolle.entity.CAHimeEntity;
import com.brirera.shincolle.entity.CarrierAkagiEntity;
import com.brirera.shincolle.entity.CarrierAkagiMobEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.CarrierHimeMountEntity;
import com.brirera.shincolle.entity.CarrierKagaEntity;
import com.brirera.shincolle.entity.CarrierKagaMobEntity;
import com.brirera.shincolle.entity.CarrierWDEntity;
import com.brirera.shincolle.entity.CarrierWDMountEntity;
import com.brirera.shincolle.entity.CarrierWoEntity;
import com.brirera.shincolle.entity.DestroyerHimeEntity;
import com.brirera.shincolle.entity.HarbourHimeEntity;
import com.brirera.shincolle.entity.HarbourHimeMountEntity;
import com.brirera.shincolle.entity.HarunaEntity;
import com.brirera.shincolle.entity.HarunaMobEntity;
import com.brirera.shincolle.entity.HeavyCruiserNeEntity;
import com.brirera.shincolle.entity.HeavyCruiserRiEntity;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.HibikiMobEntity;
import com.brirera.shincolle.entity.HieiEntity;
import com.brirera.shincolle.entity.HieiMobEntity;
import com.brirera.shincolle.entity.IkazuchiEntity;
import com.brirera.shincolle.entity.IkazuchiMobEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.IsolatedHimeEntity;
import com.brirera.shincolle.entity.IsolatedHimeMountEntity;
import com.brirera.shincolle.entity.KirishimaEntity;
import com.brirera.shincolle.entity.KirishimaMobEntity;
import com.brirera.shincolle.entity.KongouEntity;
import com.brirera.shincolle.entity.KongouMobEntity;
import com.brirera.shincolle.entity.MidwayHimeEntity;
import com.brirera.shincolle.entity.MidwayHimeMountEntity;
import com.brirera.shincolle.entity.NagatoEntity;
import com.brirera.shincolle.entity.NagatoMobEntity;
import com.brirera.shincolle.entity.NorthernHimeEntity;
import com.brirera.shincolle.entity.ShimakazeEntity;
import com.brirera.shincolle.entity.ShimakazeMobEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.ShipFishingHookEntity;
import com.brirera.shincolle.entity.SubmarineHimeEntity;
import com.brirera.shincolle.entity.SubmarineHimeMountEntity;
import com.brirera.shincolle.entity.SubmarineKaEntity;
import com.brirera.shincolle.entity.SubmarineNewHimeEntity;
import com.brirera.shincolle.entity.SubmarineRo500Entity;
import com.brirera.shincolle.entity.SubmarineRo500MobEntity;
import com.brirera.shincolle.entity.SubmarineSoEntity;
import com.brirera.shincolle.entity.SubmarineU511Entity;
import com.brirera.shincolle.entity.SubmarineU511MobEntity;
import com.brirera.shincolle.entity.SubmarineYoEntity;
import com.brirera.shincolle.entity.TakaoEntity;
import com.brirera.shincolle.entity.TakaoMobEntity;
import com.brirera.shincolle.entity.TatsutaEntity;
import com.brirera.shincolle.entity.TatsutaMobEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.TransportWaEntity;
import com.brirera.shincolle.entity.YamatoEntity;
import com.brirera.shincolle.entity.YamatoMobEntity;
import com.brirera.shincolle.entity.projectile.AntiAirShellEntity;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.entity.projectile.DepthChargeEntity;
import com.brirera.shincolle.entity.projectile.FloatingFortEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.projectile.RensouhouMobEntity;
import com.brirera.shincolle.entity.projectile.RensouhouSEntity;
import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.projectile.YamatoBeamEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity type registrations.
 */
public final class ModEntities {

    /**
     * The private constructor keeps this holder of static registrations from being instantiated.
     */
    private ModEntities() {}

    /**
     * Single register for the entity-type registry under the "shincolle" namespace; every holder
     * below comes from one of its register calls, directly or via a helper. Static fields
     * initialize in textual order, so this declaration has to stay above the first holder, or
     * those initializers would call register on a null field and class initialization would fail.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "shincolle");

    // ----- ships -----

    public static final DeferredHolder<EntityType<?>, EntityType<InazumaEntity>> INAZUMA =
            ENTITIES.register("inazuma",
                    () -> EntityType.Builder.of(InazumaEntity::new, MobCategory.CREATURE)
                            .sized(0.5F, 1.5F)
                            .clientTrackingRange(8)
                            .build("shincolle:inazuma"));

    /**
     * Built inline with the same settings the four-argument ship helper applies: CREATURE
     * category, 0.5 wide by 1.5 tall, tracking range 8 and no explicit update interval, so the
     * builder default is used.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HibikiEntity>> HIBIKI =
            ENTITIES.register("hibiki",
                    () -> EntityType.Builder.of(HibikiEntity::new, MobCategory.CREATURE)
                            .sized(0.5F, 1.5F)
                            .clientTrackingRange(8)
                            .build("shincolle:hibiki"));

    /**
     * Same inline pattern as HIBIKI; the string given to build is kept equal to "shincolle:" plus
     * the register name, which the helpers produce automatically from the id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AkatsukiEntity>> AKATSUKI =
            ENTITIES.register("akatsuki",
                    () -> EntityType.Builder.of(AkatsukiEntity::new, MobCategory.CREATURE)
                            .sized(0.5F, 1.5F)
                            .clientTrackingRange(8)
                            .build("shincolle:akatsuki"));

    /**
     * From here the ship helper replaces the inline builder; passing 0.5F and 1.5F gives the mob
     * variants the same category, range and hitbox as the three types registered inline above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InazumaMobEntity>> INAZUMA_MOB =
            ship("inazuma_mob", InazumaMobEntity::new, 0.5F, 1.5F);

    public static final DeferredHolder<EntityType<?>, EntityType<HibikiMobEntity>> HIBIKI_MOB =
            ship("hibiki_mob", HibikiMobEntity::new, 0.5F, 1.5F);

    public static final DeferredHolder<EntityType<?>, EntityType<AkatsukiMobEntity>> AKATSUKI_MOB =
            ship("akatsuki_mob", AkatsukiMobEntity::new, 0.5F, 1.5F);

    /**
     * Ikazuchi and its mob variant reuse the 0.5 by 1.5 box through the same helper call.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IkazuchiEntity>> IKAZUCHI =
            ship("ikazuchi", IkazuchiEntity::new, 0.5F, 1.5F);

    public static final DeferredHolder<EntityType<?>, EntityType<IkazuchiMobEntity>> IKAZUCHI_MOB =
            ship("ikazuchi_mob", IkazuchiMobEntity::new, 0.5F, 1.5F);

    /**
     * The two-argument ship overload falls back to 0.8 wide by 1.9 tall, so Tenryuu and its mob
     * variant get that hitbox without stating it here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TenryuuEntity>> TENRYUU =
            ship("tenryuu", TenryuuEntity::new);

    public static final DeferredHolder<EntityType<?>, EntityType<TenryuuMobEntity>> TENRYUU_MOB =
            ship("tenryuu_mob", TenryuuMobEntity::new);

    /**
     * Tatsuta and its mob variant also take the 0.8 by 1.9 default from the two-argument overload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TatsutaEntity>> TATSUTA =
            ship("tatsuta", TatsutaEntity::new);

    public static final DeferredHolder<EntityType<?>, EntityType<TatsutaMobEntity>> TATSUTA_MOB =
            ship("tatsuta_mob", TatsutaMobEntity::new);

    /**
     * Registered inline in the MONSTER category with a 0.9 by 1.7 box and range 8;
     * hostileDestroyer hard-codes exactly these values for the Ro and Ha variants, so changing one
     * place without the other makes the destroyers differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbyssalDestroyerIEntity>> ABYSSAL_DESTROYER_I =
            ENTITIES.register("abyssal_destroyer_i",
                    () -> EntityType.Builder.of(AbyssalDestroyerIEntity::new, MobCategory.MONSTER)
                            .sized(0.9F, 1.7F)
                            .clientTrackingRange(8)
                            .build("shincolle:abyssal_destroyer_i"));

    /**
     * hostileDestroyer takes no size arguments, so its fixed 0.9 by 1.7 box and MONSTER category
     * apply to Ro and Ha alike.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbyssalDestroyerRoEntity>> ABYSSAL_DESTROYER_RO =
            hostileDestroyer("abyssal_destroyer_ro", AbyssalDestroyerRoEntity::new);

    public static final DeferredHolder<EntityType<?>, EntityType<AbyssalDestroyerHaEntity>> ABYSSAL_DESTROYER_HA =
            hostileDestroyer("abyssal_destroyer_ha", AbyssalDestroyerHaEntity::new);

    /**
     * Ni goes through hostileShip: hostileDestroyer would fix its height at 1.7, while this type
     * is 1.9 tall with the same 0.9 width and MONSTER category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbyssalDestroyerNiEntity>> ABYSSAL_DESTROYER_NI =
            hostileShip("abyssal_destroyer_ni", AbyssalDestroyerNiEntity::new, 0.9F, 1.9F);

    /**
     * The heavy cruisers are MONSTER types with their own boxes, 0.75 by 1.7 here and 0.6 by 1.3
     * for NE below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeavyCruiserRiEntity>> HEAVY_CRUISER_RI =
            hostileShip("heavy_cruiser_ri", HeavyCruiserRiEntity::new, 0.75F, 1.7F);

    public static final DeferredHolder<EntityType<?>, EntityType<HeavyCruiserNeEntity>> HEAVY_CRUISER_NE =
            hostileShip("heavy_cruiser_ne", HeavyCruiserNeEntity::new, 0.6F, 1.3F);

    /**
     * Every remaining ship type in this section goes through the four-argument ship helper, so all
     * of them register in the CREATURE category with range 8 and differ only in width and height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarrierAkagiEntity>> CARRIER_AKAGI =
            ship("carrier_akagi", CarrierAkagiEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<CarrierAkagiMobEntity>> CARRIER_AKAGI_MOB =
            ship("carrier_akagi_mob", CarrierAkagiMobEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<CAHimeEntity>> CA_HIME =
            ship("ca_hime", CAHimeEntity::new, 0.7F, 1.2F);

    public static final DeferredHolder<EntityType<?>, EntityType<AtagoEntity>> ATAGO =
            ship("atago", AtagoEntity::new, 0.7F, 1.75F);

    /**
     * The mob variant is 0.75 wide while ATAGO is 0.7, so the two share the 1.75 height but not
     * the footprint; TAKAO and TAKAO_MOB below repeat the same pair of values.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AtagoMobEntity>> ATAGO_MOB =
            ship("atago_mob", AtagoMobEntity::new, 0.75F, 1.75F);

    public static final DeferredHolder<EntityType<?>, EntityType<TakaoEntity>> TAKAO =
            ship("takao", TakaoEntity::new, 0.7F, 1.75F);

    public static final DeferredHolder<EntityType<?>, EntityType<TakaoMobEntity>> TAKAO_MOB =
            ship("takao_mob", TakaoMobEntity::new, 0.75F, 1.75F);

    public static final DeferredHolder<EntityType<?>, EntityType<KongouEntity>> KONGOU =
            ship("kongou", KongouEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<KongouMobEntity>> KONGOU_MOB =
            ship("kongou_mob", KongouMobEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<HieiEntity>> HIEI =
            ship("hiei", HieiEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<HieiMobEntity>> HIEI_MOB =
            ship("hiei_mob", HieiMobEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<HarunaEntity>> HARUNA =
            ship("haruna", HarunaEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<HarunaMobEntity>> HARUNA_MOB =
            ship("haruna_mob", HarunaMobEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<KirishimaEntity>> KIRISHIMA =
            ship("kirishima", KirishimaEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<KirishimaMobEntity>> KIRISHIMA_MOB =
            ship("kirishima_mob", KirishimaMobEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<CarrierKagaEntity>> CARRIER_KAGA =
            ship("carrier_kaga", CarrierKagaEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<CarrierKagaMobEntity>> CARRIER_KAGA_MOB =
            ship("carrier_kaga_mob", CarrierKagaMobEntity::new, 0.6F, 1.875F);

    public static final DeferredHolder<EntityType<?>, EntityType<CarrierWoEntity>> CARRIER_WO =
            ship("carrier_wo", CarrierWoEntity::new, 0.7F, 1.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<BattleshipRuEntity>> BATTLESHIP_RU =
            ship("battleship_ru", BattleshipRuEntity::new, 0.7F, 1.8F);

    public static final DeferredHolder<EntityType<?>, EntityType<BattleshipTaEntity>> BATTLESHIP_TA =
            ship("battleship_ta", BattleshipTaEntity::new, 0.7F, 1.8F);

    public static final DeferredHolder<EntityType<?>, EntityType<BattleshipReEntity>> BATTLESHIP_RE =
            ship("battleship_re", BattleshipReEntity::new, 0.6F, 1.55F);

    /**
     * The U511 and Ro500 submarines and their mob variants all share a 0.6 by 1.4 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineU511Entity>> SUBMARINE_U511 =
            ship("submarine_u511", SubmarineU511Entity::new, 0.6F, 1.4F);

    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineU511MobEntity>> SUBMARINE_U511_MOB =
            ship("submarine_u511_mob", SubmarineU511MobEntity::new, 0.6F, 1.4F);

    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineRo500Entity>> SUBMARINE_RO500 =
            ship("submarine_ro500", SubmarineRo500Entity::new, 0.6F, 1.4F);

    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineRo500MobEntity>> SUBMARINE_RO500_MOB =
            ship("submarine_ro500_mob", SubmarineRo500MobEntity::new, 0.6F, 1.4F);

    /**
     * The hime types and their mount types are separate registrations, each with its own hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineHimeEntity>> SUBMARINE_HIME =
            ship("submarine_hime", SubmarineHimeEntity::new, 0.7F, 1.85F);

    /**
     * The mount box, 1.8 wide by 1.6 tall, is far wider than the 0.7 by 1.85 of SUBMARINE_HIME
     * above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineHimeMountEntity>> SUBMARINE_HIME_MOUNT =
            ship("submarine_hime_mount", SubmarineHimeMountEntity::new, 1.8F, 1.6F);

    /**
     * One of the smallest ship boxes in the file at 0.5 by 0.9, the same size NORTHERN_HIME uses.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineNewHimeEntity>> SUBMARINE_NEW_HIME =
            ship("submarine_new_hime", SubmarineNewHimeEntity::new, 0.5F, 0.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<YamatoEntity>> YAMATO =
            ship("yamato", YamatoEntity::new, 0.8F, 2.1F);

    public static final DeferredHolder<EntityType<?>, EntityType<YamatoMobEntity>> YAMATO_MOB =
            ship("yamato_mob", YamatoMobEntity::new, 0.8F, 2.1F);

    public static final DeferredHolder<EntityType<?>, EntityType<TransportWaEntity>> TRANSPORT_WA =
            ship("transport_wa", TransportWaEntity::new, 0.7F, 1.53F);

    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineKaEntity>> SUBMARINE_KA =
            ship("submarine_ka", SubmarineKaEntity::new, 0.6F, 1.8F);

    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineYoEntity>> SUBMARINE_YO =
            ship("submarine_yo", SubmarineYoEntity::new, 0.6F, 1.8F);

    public static final DeferredHolder<EntityType<?>, EntityType<SubmarineSoEntity>> SUBMARINE_SO =
            ship("submarine_so", SubmarineSoEntity::new, 0.6F, 1.8F);

    /**
     * Carrier Hime and its mount are two types: 0.7 by 1.9 here and 1.9 by 2.1 for the mount, the
     * same pair CARRIER_WD and CARRIER_WD_MOUNT use.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarrierHimeEntity>> CARRIER_HIME =
            ship("carrier_hime", CarrierHimeEntity::new, 0.7F, 1.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<CarrierHimeMountEntity>> CARRIER_HIME_MOUNT =
            ship("carrier_hime_mount", CarrierHimeMountEntity::new, 1.9F, 2.1F);

    public static final DeferredHolder<EntityType<?>, EntityType<AirfieldHimeEntity>> AIRFIELD_HIME =
            ship("airfield_hime", AirfieldHimeEntity::new, 0.7F, 1.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<AirfieldHimeMountEntity>> AIRFIELD_HIME_MOUNT =
            ship("airfield_hime_mount", AirfieldHimeMountEntity::new, 1.9F, 1.3F);

    public static final DeferredHolder<EntityType<?>, EntityType<BattleshipHimeEntity>> BATTLESHIP_HIME =
            ship("battleship_hime", BattleshipHimeEntity::new, 0.7F, 2.05F);

    /**
     * Tallest box in the file at 3.1; the width applies to both horizontal axes, so it occupies a
     * 1.9 by 1.9 footprint.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BattleshipHimeMountEntity>> BATTLESHIP_HIME_MOUNT =
            ship("battleship_hime_mount", BattleshipHimeMountEntity::new, 1.9F, 3.1F);

    public static final DeferredHolder<EntityType<?>, EntityType<DestroyerHimeEntity>> DESTROYER_HIME =
            ship("destroyer_hime", DestroyerHimeEntity::new, 0.6F, 1.55F);

    public static final DeferredHolder<EntityType<?>, EntityType<HarbourHimeEntity>> HARBOUR_HIME =
            ship("harbour_hime", HarbourHimeEntity::new, 0.7F, 2.2F);

    public static final DeferredHolder<EntityType<?>, EntityType<HarbourHimeMountEntity>> HARBOUR_HIME_MOUNT =
            ship("harbour_hime_mount", HarbourHimeMountEntity::new, 1.9F, 1.6F);

    public static final DeferredHolder<EntityType<?>, EntityType<IsolatedHimeEntity>> ISOLATED_HIME =
            ship("isolated_hime", IsolatedHimeEntity::new, 0.6F, 1.6F);

    public static final DeferredHolder<EntityType<?>, EntityType<IsolatedHimeMountEntity>> ISOLATED_HIME_MOUNT =
            ship("isolated_hime_mount", IsolatedHimeMountEntity::new, 1.6F, 2.2F);

    public static final DeferredHolder<EntityType<?>, EntityType<MidwayHimeEntity>> MIDWAY_HIME =
            ship("midway_hime", MidwayHimeEntity::new, 0.7F, 2.0F);

    /**
     * Widest box in the file, 2.5 on each horizontal axis and 2.9 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MidwayHimeMountEntity>> MIDWAY_HIME_MOUNT =
            ship("midway_hime_mount", MidwayHimeMountEntity::new, 2.5F, 2.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<NorthernHimeEntity>> NORTHERN_HIME =
            ship("northern_hime", NorthernHimeEntity::new, 0.5F, 0.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<CarrierWDEntity>> CARRIER_WD =
            ship("carrier_wd", CarrierWDEntity::new, 0.7F, 1.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<CarrierWDMountEntity>> CARRIER_WD_MOUNT =
            ship("carrier_wd_mount", CarrierWDMountEntity::new, 1.9F, 2.1F);

    public static final DeferredHolder<EntityType<?>, EntityType<ShimakazeEntity>> SHIMAKAZE =
            ship("shimakaze", ShimakazeEntity::new, 0.5F, 1.6F);

    public static final DeferredHolder<EntityType<?>, EntityType<ShimakazeMobEntity>> SHIMAKAZE_MOB =
            ship("shimakaze_mob", ShimakazeMobEntity::new, 0.5F, 1.6F);

    public static final DeferredHolder<EntityType<?>, EntityType<NagatoEntity>> NAGATO =
            ship("nagato", NagatoEntity::new, 0.7F, 2.0F);

    public static final DeferredHolder<EntityType<?>, EntityType<NagatoMobEntity>> NAGATO_MOB =
            ship("nagato_mob", NagatoMobEntity::new, 0.7F, 2.0F);

    // ----- projectiles -----

    public static final DeferredHolder<EntityType<?>, EntityType<LightShellEntity>> LIGHT_SHELL =
            ENTITIES.register("light_shell",
                    () -> EntityType.Builder.<LightShellEntity>of(LightShellEntity::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F)
                            .clientTrackingRange(4)
                            .updateInterval(10)
                            .build("shincolle:light_shell"));

    /**
     * The projectile helper makes square boxes, so 0.35F gives a 0.35 by 0.35 box, tracked within
     * 8 chunks and updated every 2 ticks, unlike LIGHT_SHELL's inline range 4 and 10-tick
     * interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeavyShellEntity>> HEAVY_SHELL =
            projectile("heavy_shell", HeavyShellEntity::new, 0.35F);

    public static final DeferredHolder<EntityType<?>, EntityType<TorpedoEntity>> TORPEDO =
            projectile("torpedo", TorpedoEntity::new, 0.35F);

    /**
     * Smallest projectile box at 0.2; the helper's AbstractArrow bound also holds for this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AntiAirShellEntity>> ANTI_AIR_SHELL =
            projectile("anti_air_shell", AntiAirShellEntity::new, 0.2F);

    public static final DeferredHolder<EntityType<?>, EntityType<DepthChargeEntity>> DEPTH_CHARGE =
            projectile("depth_charge", DepthChargeEntity::new, 0.35F);

    /**
     * The aircraft is registered as a projectile, so its class satisfies the AbstractArrow bound
     * and it lands in MISC; at 0.8 it is the largest projectile box here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarrierAircraftEntity>> CARRIER_AIRCRAFT =
            projectile("carrier_aircraft", CarrierAircraftEntity::new, 0.8F);

    public static final DeferredHolder<EntityType<?>, EntityType<FloatingFortEntity>> FLOATING_FORT =
            projectile("floating_fort", FloatingFortEntity::new, 0.5F);

    /**
     * Although listed with projectiles, the Rensouhou types use ship, whose bound requires
     * ShipEntity subclasses and which puts them in CREATURE rather than MISC, at 0.3 by 0.7.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RensouhouEntity>> RENSOUHOU =
            ship("rensouhou", RensouhouEntity::new, 0.3F, 0.7F);

    public static final DeferredHolder<EntityType<?>, EntityType<RensouhouMobEntity>> RENSOUHOU_MOB =
            ship("rensouhou_mob", RensouhouMobEntity::new, 0.3F, 0.7F);

    /**
     * The S variant goes through ship too but with a larger 0.5 by 1.4 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RensouhouSEntity>> RENSOUHOU_S =
            ship("rensouhou_s", RensouhouSEntity::new, 0.5F, 1.4F);

    /**
     * Both beam types use the projectile helper with the same 0.3 square box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YamatoBeamEntity>> YAMATO_BEAM =
            projectile("yamato_beam", YamatoBeamEntity::new, 0.3F);

    public static final DeferredHolder<EntityType<?>, EntityType<TatsutaBeamEntity>> TATSUTA_BEAM =
            projectile("tatsuta_beam", TatsutaBeamEntity::new, 0.3F);

    /**
     * Built inline rather than through projectile, so no AbstractArrow bound applies to its class;
     * it still uses MISC, a 0.5 box, range 8 and a 2-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackHoleEntity>> BLACK_HOLE =
            ENTITIES.register("black_hole",
                    () -> EntityType.Builder.of(BlackHoleEntity::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(8)
                            .updateInterval(2)
                            .build("shincolle:black_hole"));

    // not saved with the chunk
    public static final DeferredHolder<EntityType<?>, EntityType<ShipFishingHookEntity>> SHIP_FISHING_HOOK =
            ENTITIES.register("ship_fishing_hook",
                    () -> EntityType.Builder.of(ShipFishingHookEntity::new, MobCategory.MISC)
                            .sized(0.25F, 0.25F)
                            .clientTrackingRange(8)
                            .updateInterval(10)
                            .noSave()
                            .build("shincolle:ship_fishing_hook"));

    /**
     * Queues a MISC entity type with a box of size by size, tracked within 8 chunks and sent
     * position updates every 2 ticks, ten per second at 20 ticks per second. The AbstractArrow
     * bound means only arrow-based projectile classes can be passed.
     */
    private static <T extends AbstractArrow> DeferredHolder<EntityType<?>, EntityType<T>> projectile(
            String id, EntityType.EntityFactory<T> factory, float size) {
        // The lambda captures id and uses it for both the register name and the "shincolle:"
        // prefixed build string, so the two cannot drift apart.
        return ENTITIES.register(id,
                () -> EntityType.Builder.of(factory, MobCategory.MISC)
                        .sized(size, size)
                        .clientTrackingRange(8)
                        .updateInterval(2)
                        .build("shincolle:" + id));
    }

    /**
     * Overload that delegates with the default 0.8 by 1.9 box; ship("tenryuu", TenryuuEntity::new)
     * ends up in the four-argument form with width 0.8 and height 1.9.
     */
    private static <T extends ShipEntity> DeferredHolder<EntityType<?>, EntityType<T>> ship(
            String id, EntityType.EntityFactory<T> factory) {
        return ship(id, factory, 0.8F, 1.9F);
    }

    /**
     * Main ship factory: queues a CREATURE type of the given size with range 8 and no explicit
     * update interval, leaving that to the builder default. The ShipEntity bound keeps non-ship
     * classes out at compile time.
     */
    private static <T extends ShipEntity> DeferredHolder<EntityType<?>, EntityType<T>> ship(
            String id, EntityType.EntityFactory<T> factory, float width, float height) {
        // The supplier runs only when the registry is populated, so width and height are captured
        // by the lambda and applied then, not when the field initializes.
        return ENTITIES.register(id,
                () -> EntityType.Builder.of(factory, MobCategory.CREATURE)
                        .sized(width, height)
                        .clientTrackingRange(8)
                        .build("shincolle:" + id));
    }

    /**
     * Like ship but in the MONSTER category with the size fixed at 0.9 by 1.7, matching the inline
     * ABYSSAL_DESTROYER_I registration.
     */
    private static <T extends ShipEntity> DeferredHolder<EntityType<?>, EntityType<T>> hostileDestroyer(
            String id, EntityType.EntityFactory<T> factory) {
        return ENTITIES.register(id,
                () -> EntityType.Builder.of(factory, MobCategory.MONSTER)
                        .sized(0.9F, 1.7F)
                        .clientTrackingRange(8)
                        .build("shincolle:" + id));
    }

    /**
     * MONSTER counterpart of the four-argument ship helper; identical except for the category, so
     * range and default update interval match the CREATURE ships.
     */
    private static <T extends ShipEntity> DeferredHolder<EntityType<?>, EntityType<T>> hostileShip(
            String id, EntityType.EntityFactory<T> factory, float width, float height) {
        return ENTITIES.register(id,
                () -> EntityType.Builder.of(factory, MobCategory.MONSTER)
                        .sized(width, height)
                        .clientTrackingRange(8)
                        .build("shincolle:" + id));
    }

    /**
     * Attaches the register to the mod event bus so its queued entries are added when the
     * entity-type registry event fires. Calling this also initializes the class, running every
     * field initializer above, so all holders are queued before the bus sees the register. It has
     * to be called during mod construction, before registry events run.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}

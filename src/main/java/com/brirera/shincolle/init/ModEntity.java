package com.brirera.shincolle.init;

import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.battleship.EntityBBHaruna;
import com.brirera.shincolle.entity.battleship.EntityBBHarunaMob;
import com.brirera.shincolle.entity.battleship.EntityBBHiei;
import com.brirera.shincolle.entity.battleship.EntityBBHieiMob;
import com.brirera.shincolle.entity.battleship.EntityBBKirishima;
import com.brirera.shincolle.entity.battleship.EntityBBKirishimaMob;
import com.brirera.shincolle.entity.battleship.EntityBBKongou;
import com.brirera.shincolle.entity.battleship.EntityBBKongouMob;
import com.brirera.shincolle.entity.battleship.EntityBattleshipNGT;
import com.brirera.shincolle.entity.battleship.EntityBattleshipNGTMob;
import com.brirera.shincolle.entity.battleship.EntityBattleshipRe;
import com.brirera.shincolle.entity.battleship.EntityBattleshipRu;
import com.brirera.shincolle.entity.battleship.EntityBattleshipTa;
import com.brirera.shincolle.entity.battleship.EntityBattleshipYMT;
import com.brirera.shincolle.entity.battleship.EntityBattleshipYMTMob;
import com.brirera.shincolle.entity.boss.EntityAdmiralHare;
import com.brirera.shincolle.entity.boss.EntityAstralMimic;
import com.brirera.shincolle.entity.boss.EntityBossShell;
import com.brirera.shincolle.entity.boss.EntityCrimsonHare;
import com.brirera.shincolle.entity.boss.EntityNavalDreadnought;
import com.brirera.shincolle.entity.boss.EntityThornDevourer;
import com.brirera.shincolle.entity.boss.EntityVerdantMaw;
import com.brirera.shincolle.entity.carrier.EntityCarrierAkagi;
import com.brirera.shincolle.entity.carrier.EntityCarrierAkagiMob;
import com.brirera.shincolle.entity.carrier.EntityCarrierKaga;
import com.brirera.shincolle.entity.carrier.EntityCarrierKagaMob;
import com.brirera.shincolle.entity.carrier.EntityCarrierWo;
import com.brirera.shincolle.entity.companion.EntityBeastCompanion;
import com.brirera.shincolle.entity.cruiser.EntityCAAtago;
import com.brirera.shincolle.entity.cruiser.EntityCAAtagoMob;
import com.brirera.shincolle.entity.cruiser.EntityCANe;
import com.brirera.shincolle.entity.cruiser.EntityCARi;
import com.brirera.shincolle.entity.cruiser.EntityCATakao;
import com.brirera.shincolle.entity.cruiser.EntityCATakaoMob;
import com.brirera.shincolle.entity.cruiser.EntityCLTatsuta;
import com.brirera.shincolle.entity.cruiser.EntityCLTatsutaMob;
import com.brirera.shincolle.entity.cruiser.EntityCLTenryuu;
import com.brirera.shincolle.entity.cruiser.EntityCLTenryuuMob;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerAkatsuki;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerAkatsukiMob;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerHa;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerHibiki;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerHibikiMob;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerI;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerIkazuchi;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerIkazuchiMob;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerInazuma;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerInazumaMob;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerNi;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerRo;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerShimakaze;
import com.brirera.shincolle.entity.destroyer.EntityDestroyerShimakazeMob;
import com.brirera.shincolle.entity.hime.EntityAirfieldHime;
import com.brirera.shincolle.entity.hime.EntityBattleshipHime;
import com.brirera.shincolle.entity.hime.EntityCAHime;
import com.brirera.shincolle.entity.hime.EntityCarrierHime;
import com.brirera.shincolle.entity.hime.EntityCarrierWD;
import com.brirera.shincolle.entity.hime.EntityDestroyerHime;
import com.brirera.shincolle.entity.hime.EntityHarbourHime;
import com.brirera.shincolle.entity.hime.EntityIsolatedHime;
import com.brirera.shincolle.entity.hime.EntityMidwayHime;
import com.brirera.shincolle.entity.hime.EntityNorthernHime;
import com.brirera.shincolle.entity.hime.EntitySSNH;
import com.brirera.shincolle.entity.hime.EntitySubmHime;
import com.brirera.shincolle.entity.mounts.EntityMountAfH;
import com.brirera.shincolle.entity.mounts.EntityMountBaH;
import com.brirera.shincolle.entity.mounts.EntityMountCaH;
import com.brirera.shincolle.entity.mounts.EntityMountCaWD;
import com.brirera.shincolle.entity.mounts.EntityMountHbH;
import com.brirera.shincolle.entity.mounts.EntityMountIsH;
import com.brirera.shincolle.entity.mounts.EntityMountMiH;
import com.brirera.shincolle.entity.mounts.EntityMountSuH;
import com.brirera.shincolle.entity.other.EntityAbyssMissile;
import com.brirera.shincolle.entity.other.EntityAirplane;
import com.brirera.shincolle.entity.other.EntityAirplaneT;
import com.brirera.shincolle.entity.other.EntityAirplaneTMob;
import com.brirera.shincolle.entity.other.EntityAirplaneTakoyaki;
import com.brirera.shincolle.entity.other.EntityAirplaneZero;
import com.brirera.shincolle.entity.other.EntityAirplaneZeroMob;
import com.brirera.shincolle.entity.other.EntityFloatingFort;
import com.brirera.shincolle.entity.other.EntityProjectileBeam;
import com.brirera.shincolle.entity.other.EntityProjectileStatic;
import com.brirera.shincolle.entity.other.EntityRensouhou;
import com.brirera.shincolle.entity.other.EntityRensouhouMob;
import com.brirera.shincolle.entity.other.EntityRensouhouS;
import com.brirera.shincolle.entity.other.EntityShipFishingHook;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.EntityBaseLeader;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.EntityResident;
import com.brirera.shincolle.entity.soldier.EntityScientist;
import com.brirera.shincolle.entity.soldier.EntitySoldier;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.submarine.EntitySubmKa;
import com.brirera.shincolle.entity.submarine.EntitySubmRo500;
import com.brirera.shincolle.entity.submarine.EntitySubmRo500Mob;
import com.brirera.shincolle.entity.submarine.EntitySubmSo;
import com.brirera.shincolle.entity.submarine.EntitySubmU511;
import com.brirera.shincolle.entity.submarine.EntitySubmU511Mob;
import com.brirera.shincolle.entity.submarine.EntitySubmYo;
import com.brirera.shincolle.entity.transport.EntityTransportWa;
import com.brirera.shincolle.item.BasicEntityItem;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Registry of every ShinColle entity type, keyed by the entity class.
 * Registered types are looked up via {@link #type(Class)} or {@link #types()}.
 */
public class ModEntity {

    private static final Map<Class<?>, EntityType<?>> TYPES = new HashMap<>();

    /**
     * Returns the registered type for a class, cast to that class's entity type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType<T> type(Class<T> cls) {
        EntityType<?> t = TYPES.get(cls);
        // Lookup matches the exact class only, so a parent or unregistered subclass fails here.
        // For example, type(EntityMaleOriginal.class) throws because only its nested classes such
        // as EntityMaleOriginal.Mikasa are registered. It also throws for every class if init has
        // not run yet.
        if (t == null) throw new IllegalStateException("entity type not registered: " + cls);
        // This unchecked cast matches because reg stores each type under the same class its
        // factory was typed with.
        return (EntityType<T>) t;
    }

    /**
     * Returns the backing map itself rather than a copy. Entries added by init appear here, and
     * anything put into or removed from it through this reference changes what type() finds.
     */
    public static Map<Class<?>, EntityType<?>> types() {
        return TYPES;
    }

    /**
     * Registers every entity type and, for living ones, their default attributes. This must run
     * before any type() call. A second call would register every id a second time.
     */
    public static void init() {
        // ---- ships ----
        reg(EntityAirfieldHime.class, "entityairfieldhime", EntityAirfieldHime::new, category(EntityAirfieldHime.class), 0.6F, 1.8F, 10, 1);
        // All ship-girl entries share the 0.6 by 1.8 hitbox and a 10-chunk tracking range. Only
        // their category differs, and it comes from category().
        reg(EntityBattleshipHime.class, "entitybattleshiphime", EntityBattleshipHime::new, category(EntityBattleshipHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBKongou.class, "entitybattleshipkongou", EntityBBKongou::new, category(EntityBBKongou.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBKongouMob.class, "entitybattleshipkongoumob", EntityBBKongouMob::new, category(EntityBBKongouMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBHiei.class, "entitybattleshiphiei", EntityBBHiei::new, category(EntityBBHiei.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBHieiMob.class, "entitybattleshiphieimob", EntityBBHieiMob::new, category(EntityBBHieiMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBHaruna.class, "entitybattleshipharuna", EntityBBHaruna::new, category(EntityBBHaruna.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBHarunaMob.class, "entitybattleshipharunamob", EntityBBHarunaMob::new, category(EntityBBHarunaMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBKirishima.class, "entitybattleshipkirishima", EntityBBKirishima::new, category(EntityBBKirishima.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBBKirishimaMob.class, "entitybattleshipkirishimamob", EntityBBKirishimaMob::new, category(EntityBBKirishimaMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBattleshipNGT.class, "entitybattleshipngt", EntityBattleshipNGT::new, category(EntityBattleshipNGT.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBattleshipNGTMob.class, "entitybattleshipngtmob", EntityBattleshipNGTMob::new, category(EntityBattleshipNGTMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBattleshipYMT.class, "entitybattleshipymt", EntityBattleshipYMT::new, category(EntityBattleshipYMT.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBattleshipYMTMob.class, "entitybattleshipymtmob", EntityBattleshipYMTMob::new, category(EntityBattleshipYMTMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBattleshipRe.class, "entitybattleshipre", EntityBattleshipRe::new, category(EntityBattleshipRe.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBattleshipRu.class, "entitybattleshipru", EntityBattleshipRu::new, category(EntityBattleshipRu.class), 0.6F, 1.8F, 10, 1);
        reg(EntityBattleshipTa.class, "entitybattleshipta", EntityBattleshipTa::new, category(EntityBattleshipTa.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCAHime.class, "entitycahime", EntityCAHime::new, category(EntityCAHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCarrierAkagi.class, "entitycarrierakagi", EntityCarrierAkagi::new, category(EntityCarrierAkagi.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCarrierAkagiMob.class, "entitycarrierakagimob", EntityCarrierAkagiMob::new, category(EntityCarrierAkagiMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCarrierKaga.class, "entitycarrierkaga", EntityCarrierKaga::new, category(EntityCarrierKaga.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCarrierKagaMob.class, "entitycarrierkagamob", EntityCarrierKagaMob::new, category(EntityCarrierKagaMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCarrierHime.class, "entitycarrierhime", EntityCarrierHime::new, category(EntityCarrierHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCarrierWD.class, "entitycarrierwd", EntityCarrierWD::new, category(EntityCarrierWD.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCarrierWo.class, "entitycarrierwo", EntityCarrierWo::new, category(EntityCarrierWo.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCAAtago.class, "entitycruiseratago", EntityCAAtago::new, category(EntityCAAtago.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCAAtagoMob.class, "entitycruiseratagomob", EntityCAAtagoMob::new, category(EntityCAAtagoMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCATakao.class, "entitycruisertakao", EntityCATakao::new, category(EntityCATakao.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCATakaoMob.class, "entitycruisertakaomob", EntityCATakaoMob::new, category(EntityCATakaoMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCLTenryuu.class, "entitycruisertenryuu", EntityCLTenryuu::new, category(EntityCLTenryuu.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCLTenryuuMob.class, "entitycruisertenryuumob", EntityCLTenryuuMob::new, category(EntityCLTenryuuMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCLTatsuta.class, "entitycruisertatsuta", EntityCLTatsuta::new, category(EntityCLTatsuta.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCLTatsutaMob.class, "entitycruisertatsutamob", EntityCLTatsutaMob::new, category(EntityCLTatsutaMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerI.class, "entitydestroyeri", EntityDestroyerI::new, category(EntityDestroyerI.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerRo.class, "entitydestroyerro", EntityDestroyerRo::new, category(EntityDestroyerRo.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerHa.class, "entitydestroyerha", EntityDestroyerHa::new, category(EntityDestroyerHa.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerNi.class, "entitydestroyerni", EntityDestroyerNi::new, category(EntityDestroyerNi.class), 0.6F, 1.8F, 10, 1);

        // ---- soldiers ----
        reg(EntitySoldier.class, "entitysoldier", EntitySoldier::new, category(EntitySoldier.class), 0.5F, 1.5F, 10, 1);
        // Soldiers and the male originals below use a smaller 0.5 by 1.5 hitbox, with the same
        // range and interval as ships.
        reg(EntitySoldierMob.class, "entitysoldiermob", EntitySoldierMob::new, category(EntitySoldierMob.class), 0.5F, 1.5F, 10, 1);
        reg(EntityCampLeader.class, "entitycampleader", EntityCampLeader::new, category(EntityCampLeader.class), 0.5F, 1.5F, 10, 1);
        reg(EntityScientist.class, "entityscientist", EntityScientist::new, category(EntityScientist.class), 0.5F, 1.5F, 10, 1);
        reg(EntityArchitect.class, "entityarchitect", EntityArchitect::new, category(EntityArchitect.class), 0.5F, 1.5F, 10, 1);
        reg(EntityResident.class, "entityresident", EntityResident::new, category(EntityResident.class), 0.5F, 1.5F, 10, 1);
        reg(EntityBaseLeader.class, "entitybaseleader", EntityBaseLeader::new, category(EntityBaseLeader.class), 0.5F, 1.5F, 10, 1);

        // ---- male originals ----
        reg(EntityMaleOriginal.Mikasa.class, "entitymikasa", EntityMaleOriginal.Mikasa::new, category(EntityMaleOriginal.Mikasa.class), 0.5F, 1.5F, 10, 1);
        reg(EntityMaleOriginal.Hayabusa.class, "entityhayabusa", EntityMaleOriginal.Hayabusa::new, category(EntityMaleOriginal.Hayabusa.class), 0.5F, 1.5F, 10, 1);
        reg(EntityMaleOriginal.Raijin.class, "entityraijin", EntityMaleOriginal.Raijin::new, category(EntityMaleOriginal.Raijin.class), 0.5F, 1.5F, 10, 1);
        reg(EntityMaleOriginal.Aotaka.class, "entityaotaka", EntityMaleOriginal.Aotaka::new, category(EntityMaleOriginal.Aotaka.class), 0.5F, 1.5F, 10, 1);
        reg(EntityMaleOriginal.Kaio.class, "entitykaio", EntityMaleOriginal.Kaio::new, category(EntityMaleOriginal.Kaio.class), 0.5F, 1.5F, 10, 1);
        reg(EntityMaleOriginal.HarborWarden.class, "entityharborwarden", EntityMaleOriginal.HarborWarden::new, category(EntityMaleOriginal.HarborWarden.class), 0.5F, 1.5F, 10, 1);
        reg(EntityMaleOriginal.Phantom.class, "entityphantom", EntityMaleOriginal.Phantom::new, category(EntityMaleOriginal.Phantom.class), 0.5F, 1.5F, 10, 1);

        // ---- beast companions ----
        reg(EntityBeastCompanion.IsolatedMount.class, "entitycompisolatedmount", EntityBeastCompanion.IsolatedMount::new, category(EntityBeastCompanion.IsolatedMount.class), 1.6F, 2.2F, 10, 1);
        // Companion mounts size their hitboxes per class instead of using the ship default.
        // MidwayMount is 2.5 wide by 2.9 tall, and Rensouhou is 0.4 by 0.8.
        reg(EntityBeastCompanion.MidwayMount.class, "entitycompmidwaymount", EntityBeastCompanion.MidwayMount::new, category(EntityBeastCompanion.MidwayMount.class), 2.5F, 2.9F, 10, 1);
        reg(EntityBeastCompanion.Rensouhou.class, "entitycomprensouhou", EntityBeastCompanion.Rensouhou::new, category(EntityBeastCompanion.Rensouhou.class), 0.4F, 0.8F, 10, 1);
        reg(EntityBeastCompanion.RensouhouS.class, "entitycomprensouhous", EntityBeastCompanion.RensouhouS::new, category(EntityBeastCompanion.RensouhouS.class), 0.5F, 1.4F, 10, 1);

        // ---- destroyers ----
        reg(EntityDestroyerHime.class, "entitydestroyerhime", EntityDestroyerHime::new, category(EntityDestroyerHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerAkatsuki.class, "entitydestroyerakatsuki", EntityDestroyerAkatsuki::new, category(EntityDestroyerAkatsuki.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerAkatsukiMob.class, "entitydestroyerakatsukimob", EntityDestroyerAkatsukiMob::new, category(EntityDestroyerAkatsukiMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerHibiki.class, "entitydestroyerhibiki", EntityDestroyerHibiki::new, category(EntityDestroyerHibiki.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerHibikiMob.class, "entitydestroyerhibikimob", EntityDestroyerHibikiMob::new, category(EntityDestroyerHibikiMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerIkazuchi.class, "entitydestroyerikazuchi", EntityDestroyerIkazuchi::new, category(EntityDestroyerIkazuchi.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerIkazuchiMob.class, "entitydestroyerikazuchimob", EntityDestroyerIkazuchiMob::new, category(EntityDestroyerIkazuchiMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerInazuma.class, "entitydestroyerinazuma", EntityDestroyerInazuma::new, category(EntityDestroyerInazuma.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerInazumaMob.class, "entitydestroyerinazumamob", EntityDestroyerInazumaMob::new, category(EntityDestroyerInazumaMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerShimakaze.class, "entitydestroyershimakaze", EntityDestroyerShimakaze::new, category(EntityDestroyerShimakaze.class), 0.6F, 1.8F, 10, 1);
        reg(EntityDestroyerShimakazeMob.class, "entitydestroyershimakazemob", EntityDestroyerShimakazeMob::new, category(EntityDestroyerShimakazeMob.class), 0.6F, 1.8F, 10, 1);

        // ---- hime, heavy cruisers and rensouhou ----
        reg(EntityHarbourHime.class, "entityharbourhime", EntityHarbourHime::new, category(EntityHarbourHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntityIsolatedHime.class, "entityisolatedhime", EntityIsolatedHime::new, category(EntityIsolatedHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMidwayHime.class, "entitymidwayhime", EntityMidwayHime::new, category(EntityMidwayHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCARi.class, "entityheavycruiserri", EntityCARi::new, category(EntityCARi.class), 0.6F, 1.8F, 10, 1);
        reg(EntityCANe.class, "entityheavycruiserne", EntityCANe::new, category(EntityCANe.class), 0.6F, 1.8F, 10, 1);
        reg(EntityNorthernHime.class, "entitynorthernhime", EntityNorthernHime::new, category(EntityNorthernHime.class), 0.6F, 1.8F, 10, 1);
        // The standalone rensouhou entities keep the 0.6 by 1.8 ship size, unlike the companion
        // Rensouhou at 0.4 by 0.8.
        reg(EntityRensouhou.class, "entityrensouhou", EntityRensouhou::new, category(EntityRensouhou.class), 0.6F, 1.8F, 10, 1);
        reg(EntityRensouhouMob.class, "entityrensouhoumob", EntityRensouhouMob::new, category(EntityRensouhouMob.class), 0.6F, 1.8F, 10, 1);
        reg(EntityRensouhouS.class, "entityrensouhous", EntityRensouhouS::new, category(EntityRensouhouS.class), 0.6F, 1.8F, 10, 1);

        // ---- submarines ----
        reg(EntitySubmHime.class, "entitysubmhime", EntitySubmHime::new, category(EntitySubmHime.class), 0.6F, 1.8F, 10, 1);
        reg(EntitySSNH.class, "entitysubmnewhime", EntitySSNH::new, category(EntitySSNH.class), 0.6F, 1.8F, 10, 1);
        reg(EntitySubmKa.class, "entitysubmka", EntitySubmKa::new, category(EntitySubmKa.class), 0.6F, 1.8F, 10, 1);
        reg(EntitySubmYo.class, "entitysubmyo", EntitySubmYo::new, category(EntitySubmYo.class), 0.6F, 1.8F, 10, 1);
        reg(EntitySubmSo.class, "entitysubmso", EntitySubmSo::new, category(EntitySubmSo.class), 0.6F, 1.8F, 10, 1);

        // These submarines continue the group above and also take their category from category().
        reg(EntitySubmRo500.class, "entitysubmro500", EntitySubmRo500::new, category(EntitySubmRo500.class), 0.6F, 1.8F, 10, 1);
        reg(EntitySubmRo500Mob.class, "entitysubmro500mob", EntitySubmRo500Mob::new, category(EntitySubmRo500Mob.class), 0.6F, 1.8F, 10, 1);
        reg(EntitySubmU511.class, "entitysubmu511", EntitySubmU511::new, category(EntitySubmU511.class), 0.6F, 1.8F, 10, 1);
        reg(EntitySubmU511Mob.class, "entitysubmu511mob", EntitySubmU511Mob::new, category(EntitySubmU511Mob.class), 0.6F, 1.8F, 10, 1);

        // ---- transport + mounts ----
        reg(EntityTransportWa.class, "entitytransportwa", EntityTransportWa::new, category(EntityTransportWa.class), 0.6F, 1.8F, 10, 1);
        // Mount types use the ship default size here, while the companion mounts above set their
        // own.
        reg(EntityMountAfH.class, "entitymountafh", EntityMountAfH::new, category(EntityMountAfH.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMountBaH.class, "entitymountbah", EntityMountBaH::new, category(EntityMountBaH.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMountCaH.class, "entitymountcah", EntityMountCaH::new, category(EntityMountCaH.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMountCaWD.class, "entitymountcawd", EntityMountCaWD::new, category(EntityMountCaWD.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMountHbH.class, "entitymounthbh", EntityMountHbH::new, category(EntityMountHbH.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMountIsH.class, "entitymountish", EntityMountIsH::new, category(EntityMountIsH.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMountMiH.class, "entitymountmih", EntityMountMiH::new, category(EntityMountMiH.class), 0.6F, 1.8F, 10, 1);
        reg(EntityMountSuH.class, "entitymountsuh", EntityMountSuH::new, category(EntityMountSuH.class), 0.6F, 1.8F, 10, 1);

        // ---- projectiles / other ----
        reg(EntityAbyssMissile.class, "entityabyssmissile", EntityAbyssMissile::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        // Projectiles and planes are fixed to MISC instead of going through category(). They use a
        // 0.5 block cube and an 8-chunk range, which is 128 blocks.
        reg(EntityProjectileBeam.class, "entityprojectilebeam", EntityProjectileBeam::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityProjectileStatic.class, "entityprojectilestatic", EntityProjectileStatic::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityShipFishingHook.class, "entityshipfishinghook", EntityShipFishingHook::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityAirplane.class, "entityairplane", EntityAirplane::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityAirplaneTakoyaki.class, "entityairplanetakoyaki", EntityAirplaneTakoyaki::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityAirplaneT.class, "entityairplanet", EntityAirplaneT::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityAirplaneZero.class, "entityairplanezero", EntityAirplaneZero::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        // The transport plane is wider than tall, at 3.5 by 1.6, and is tracked at 10 chunks like
        // the ships rather than 8 like the other planes.
        reg(EntityTransportPlane.class, "entitytransportplane", EntityTransportPlane::new, MobCategory.MISC, 3.5F, 1.6F, 10, 1);
        reg(EntityAirplaneTMob.class, "entityairplanetmob", EntityAirplaneTMob::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityAirplaneZeroMob.class, "entityairplanezeromob", EntityAirplaneZeroMob::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);
        reg(EntityFloatingFort.class, "entityfloatingfort", EntityFloatingFort::new, MobCategory.MISC, 0.5F, 0.5F, 8, 1);

        // ---- bosses + boss shell ----
        reg(EntityCrimsonHare.class, "entitycrimsonhare", EntityCrimsonHare::new, MobCategory.MONSTER, 4.8F, 6.9F, 12, 1);
        // Bosses are fixed to MONSTER, with large per-boss hitboxes and a 12-chunk tracking range,
        // which is 192 blocks. This keeps these large bodies visible from further away than ships.
        reg(EntityAdmiralHare.class, "entityadmiralhare", EntityAdmiralHare::new, MobCategory.MONSTER, 4.5F, 8.4F, 12, 1);
        reg(EntityNavalDreadnought.class, "entitynavaldreadnought", EntityNavalDreadnought::new, MobCategory.MONSTER, 5.4F, 7.5F, 12, 1);
        reg(EntityVerdantMaw.class, "entityverdantmaw", EntityVerdantMaw::new, MobCategory.MONSTER, 4.5F, 7.2F, 12, 1);
        reg(EntityAstralMimic.class, "entityastralmimic", EntityAstralMimic::new, MobCategory.MONSTER, 4.5F, 6.9F, 12, 1);
        reg(EntityThornDevourer.class, "entitythorndevourer", EntityThornDevourer::new, MobCategory.MONSTER, 4.5F, 5.4F, 12, 1);
        // The boss shell is the only entry in this group that is MISC, with a small 0.4 cube and
        // an 8-chunk range.
        reg(EntityBossShell.class, "entitybossshell", EntityBossShell::new, MobCategory.MISC, 0.4F, 0.4F, 8, 1);

        // ---- item entity ----
        reg(BasicEntityItem.class, "basicentityitem", BasicEntityItem::new, MobCategory.MISC, 0.25F, 0.25F, 6, 4);
    }

    // hostile ship classes spawn as monsters, everything else as creatures
    private static MobCategory category(Class<?> cls) {
        // isAssignableFrom also matches subclasses, so any ship extending BasicEntityShipHostile
        // becomes MONSTER, directly or indirectly. Every other class passed in gets CREATURE, even
        // if it is not a ship. The ship, soldier, male original, companion, hime, submarine and
        // mount groups all take their category from here, so changing a class's parent can change
        // its category.
        return BasicEntityShipHostile.class.isAssignableFrom(cls) ? MobCategory.MONSTER : MobCategory.CREATURE;
    }

    private static <T extends Entity> void reg(Class<T> cls, String name, EntityType.EntityFactory<T> factory,
            MobCategory cat, float w, float h, int trackingChunks, int interval) {
        // The same builder chain is applied to every type. Width and height are in blocks, so
        // 0.6F, 1.8F is a 0.6 by 0.6 by 1.8 block hitbox. The tracking range is in chunks, so 10
        // means 160 blocks. The update interval is in ticks: 1 sends position updates every tick,
        // and the item entity uses 4. fireImmune is applied without exception, so ships, soldiers,
        // bosses, projectiles and the item entity all ignore fire damage.
        EntityType.Builder<T> b = EntityType.Builder.of(factory, cat).sized(w, h)
            .clientTrackingRange(trackingChunks).updateInterval(interval).fireImmune();
        // The key passed to build and the id passed to Registry.register are made from the same
        // namespace and name, so the type's own key matches the id it is stored under. Each name
        // must differ from every other name registered here, and it is kept lowercase because
        // resource location paths only allow lowercase characters.
        EntityType<T> type = b.build(ResourceKey.create(Registries.ENTITY_TYPE, LegacyRL.of("shincolle", name)));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, LegacyRL.of("shincolle", name), type);
        // The map is keyed by the exact class. A class passed to reg twice keeps only the later
        // type in the map.
        TYPES.put(cls, type);
        // Only living types get default attributes. Projectiles, planes and the item entity are
        // registered here too, so the check keeps non-living classes out of the attribute
        // registry.
        if (LivingEntity.class.isAssignableFrom(cls)) {
            // attributes() is called once per type, so no two types share a builder.
            FabricDefaultAttributeRegistry.register(type, attributes());
        }
    }

    /**
     * Builds a new builder on each call. Every living type gets the same defaults: the base mob
     * attributes plus attack damage 1.0, attack speed 4.0, flying speed 0.4 and follow range 64
     * blocks.
     */
    private static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
            .add(Attributes.ATTACK_DAMAGE, 1.0D)
            .add(Attributes.ATTACK_SPEED, 4.0D)
            .add(Attributes.FLYING_SPEED, 0.4D)
            .add(Attributes.FOLLOW_RANGE, 64.0D);
    }
}

/*
 * Builds and registers the entity types for the legacy-only entities, and records each one in a
 * map from entity class to type so other code can fetch a type by class. init must run first: its
 * reg calls fill that map, register each type in the vanilla entity type registry under a
 * "shincolle" id and give every living type one shared set of default attributes. Lookups through
 * type consult the map, then fall back to a reflective scan of the public holder fields of
 * ModEntities, and throw when neither has the class.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.boss.EntityAdmiralHare;
import com.brirera.shincolle.entity.boss.EntityAstralMimic;
import com.brirera.shincolle.entity.boss.EntityBossShell;
import com.brirera.shincolle.entity.boss.EntityCrimsonHare;
import com.brirera.shincolle.entity.boss.EntityNavalDreadnought;
import com.brirera.shincolle.entity.boss.EntityThornDevourer;
import com.brirera.shincolle.entity.boss.EntityVerdantMaw;
import com.brirera.shincolle.entity.companion.EntityBeastCompanion;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.EntityBaseLeader;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.EntityResident;
import com.brirera.shincolle.entity.soldier.EntityScientist;
import com.brirera.shincolle.entity.soldier.EntitySoldier;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.item.BasicEntityItem;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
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
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Registry of the entity types only the legacy code has, keyed by the entity class.
 * Registered types are looked up via {@link #type(Class)} or {@link #types()}; type() also finds
 * the types ModEntities registers.
 */
public class ModEntity {

    /**
     * Filled only by reg, with one entry per class; a second reg for the same class would replace
     * the earlier type here.
     */
    private static final Map<Class<?>, EntityType<?>> TYPES = new HashMap<>();

    /**
     * A type registered here wins over one that ModEntities declares for the same class. The
     * fallback is not cached, so each lookup of a ModEntities class repeats the field scan. The
     * unchecked cast holds because reg stores each type under its own class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType<T> type(Class<T> cls) {
        EntityType<?> t = TYPES.containsKey(cls) ? TYPES.get(cls) : modEntitiesType(cls);
        // Reached for a class found in neither place, for example a legacy-only class looked up
        // before init has run.
        if (t == null) throw new IllegalStateException("entity type not registered: " + cls);
        return (EntityType<T>) t;
    }

    /** The type ModEntities declares for the class (its holder field's type argument), or null. */
    private static EntityType<?> modEntitiesType(Class<?> cls) {
        for (Field f : ModEntities.class.getFields()) {
            // For a field typed DeferredHolder<R, EntityType<C>>, the second type argument is
            // EntityType<C> and its first argument is C, so the field matches only when C is
            // exactly cls; subclasses of C do not match.
            if (f.getGenericType() instanceof ParameterizedType holder
                    && holder.getActualTypeArguments()[1] instanceof ParameterizedType type
                    && type.getActualTypeArguments()[0] == cls) {
                try {
                    // The field is static, so null serves as the receiver, and the holder's get
                    // yields the registered type; the first matching field wins.
                    return (EntityType<?>) ((DeferredHolder<?, ?>) f.get(null)).get();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Returning null lets type report the missing class with its own exception.
        return null;
    }

    public static Map<Class<?>, EntityType<?>> types() {
        // This is the backing map itself, not a copy, so it reflects every reg call, and changes
        // made through it alter what type returns.
        return TYPES;
    }

    /**
     * Each call passes width, height, client tracking range in chunks and ticks between updates;
     * soldiers, for example, are 0.5 wide and 1.5 tall, tracked within 10 chunks and updated every
     * tick. Running init a second time would register the same ids again.
     */
    public static void init() {
        // Ship girls, their mounts, projectiles and planes are registered once, by ModEntities,
        // and type() finds them there.

        // ---- soldiers ----
        reg(EntitySoldier.class, "entitysoldier", EntitySoldier::new, category(EntitySoldier.class), 0.5F, 1.5F, 10, 1);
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
        // The mounts are far larger than the other companions: the Midway mount is 2.5 by 2.9,
        // against 0.4 by 0.8 for Rensouhou.
        reg(EntityBeastCompanion.MidwayMount.class, "entitycompmidwaymount", EntityBeastCompanion.MidwayMount::new, category(EntityBeastCompanion.MidwayMount.class), 2.5F, 2.9F, 10, 1);
        reg(EntityBeastCompanion.Rensouhou.class, "entitycomprensouhou", EntityBeastCompanion.Rensouhou::new, category(EntityBeastCompanion.Rensouhou.class), 0.4F, 0.8F, 10, 1);
        reg(EntityBeastCompanion.RensouhouS.class, "entitycomprensouhous", EntityBeastCompanion.RensouhouS::new, category(EntityBeastCompanion.RensouhouS.class), 0.5F, 1.4F, 10, 1);

        // ---- transport plane ----
        // The transport plane is wider than tall, at 3.5 by 1.6, and is tracked at 10 chunks like
        // the ships rather than 8 like the other planes.
        reg(EntityTransportPlane.class, "entitytransportplane", EntityTransportPlane::new, MobCategory.MISC, 3.5F, 1.6F, 10, 1);

        // ---- bosses + boss shell ----
        reg(EntityCrimsonHare.class, "entitycrimsonhare", EntityCrimsonHare::new, MobCategory.MONSTER, 4.8F, 6.9F, 12, 1);
        // Bosses are fixed as MONSTER rather than taking their category from the class hierarchy,
        // and at 12 chunks they have the widest tracking range here.
        reg(EntityAdmiralHare.class, "entityadmiralhare", EntityAdmiralHare::new, MobCategory.MONSTER, 4.5F, 8.4F, 12, 1);
        reg(EntityNavalDreadnought.class, "entitynavaldreadnought", EntityNavalDreadnought::new, MobCategory.MONSTER, 5.4F, 7.5F, 12, 1);
        reg(EntityVerdantMaw.class, "entityverdantmaw", EntityVerdantMaw::new, MobCategory.MONSTER, 4.5F, 7.2F, 12, 1);
        reg(EntityAstralMimic.class, "entityastralmimic", EntityAstralMimic::new, MobCategory.MONSTER, 4.5F, 6.9F, 12, 1);
        reg(EntityThornDevourer.class, "entitythorndevourer", EntityThornDevourer::new, MobCategory.MONSTER, 4.5F, 5.4F, 12, 1);
        // The boss shell is a small 0.4 cube in MISC with an 8-chunk range. The item entity after
        // it uses 6 chunks and an interval of 4, so its updates go out every fourth tick.
        reg(EntityBossShell.class, "entitybossshell", EntityBossShell::new, MobCategory.MISC, 0.4F, 0.4F, 8, 1);

        // ---- item entity ----
        reg(BasicEntityItem.class, "basicentityitem", BasicEntityItem::new, MobCategory.MISC, 0.25F, 0.25F, 6, 4);
    }

    // hostile ship classes spawn as monsters, everything else as creatures
    private static MobCategory category(Class<?> cls) {
        // isAssignableFrom also matches subclasses, so any ship extending BasicEntityShipHostile
        // becomes MONSTER, directly or indirectly. Every other class passed in gets CREATURE, even
        // if it is not a ship. The soldier, male original and companion groups take their
        // category from here, so changing a class's parent can change its category.
        return BasicEntityShipHostile.class.isAssignableFrom(cls) ? MobCategory.MONSTER : MobCategory.CREATURE;
    }

    private static <T extends Entity> void reg(Class<T> cls, String name, EntityType.EntityFactory<T> factory,
            MobCategory cat, float w, float h, int trackingChunks, int interval) {
        // Every type built here is fire immune, whatever its group, and the builder applies size,
        // range and interval exactly as passed.
        EntityType.Builder<T> b = EntityType.Builder.of(factory, cat).sized(w, h)
            .clientTrackingRange(trackingChunks).updateInterval(interval).fireImmune();
        // The same LegacyRL id serves both as the key the builder is built with and as the
        // registry name, so the two stay consistent.
        EntityType<T> type = b.build(ResourceKey.create(Registries.ENTITY_TYPE, LegacyRL.of("shincolle", name)));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, LegacyRL.of("shincolle", name), type);
        // The map entry is stored only after registration, so a failing register call leaves no
        // entry here.
        TYPES.put(cls, type);
        // Only living classes get default attributes, because the attribute registry accepts only
        // living entity types; non-living types get none.
        if (LivingEntity.class.isAssignableFrom(cls)) {
            // The cast passes through the wildcard type because T is only known to extend Entity;
            // the check above makes it hold.
            FabricDefaultAttributeRegistry.register((EntityType<? extends LivingEntity>) (EntityType<?>) type, attributes());
        }
    }

    private static AttributeSupplier.Builder attributes() {
        // Creates a fresh builder on each call, starting from the vanilla mob attributes and
        // adding attack damage 1, attack speed 4, flying speed 0.4 and follow range 64, so every
        // living type registered here shares these defaults.
        return Mob.createMobAttributes()
            .add(Attributes.ATTACK_DAMAGE, 1.0D)
            .add(Attributes.ATTACK_SPEED, 4.0D)
            .add(Attributes.FLYING_SPEED, 0.4D)
            .add(Attributes.FOLLOW_RANGE, 64.0D);
    }
}

package com.brirera.shincolle.compat;

import com.brirera.shincolle.init.ModEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Entity compatibility shim: entity type lookup by legacy name through
 * {@link BuiltInRegistries#ENTITY_TYPE}, entity creation, messaging,
 * ownership and item-drop helpers.
 */
public final class LegacyEntities {
    private LegacyEntities() {}

    /**
     * Convert a legacy entity name to an identifier string: lower-cased, and
     * a dot-style {@code "namespace.entityname"} becomes
     * {@code "namespace:entityname"} unless a colon is already present.
     */
    public static String toId(String entityName) {
        if (entityName == null) return null;
        String id = entityName.toLowerCase(Locale.ROOT);
        final int dot = id.indexOf('.');
        // Only the first dot is replaced: "a.b.c" becomes "a:b.c"; a leading dot or any colon
        // leaves the name unchanged.
        if (dot > 0 && id.indexOf(':') < 0) {
            id = id.substring(0, dot) + ":" + id.substring(dot + 1);
        }
        return id;
    }

    /** Entity type for a legacy name; {@code null} if unknown. */
    public static EntityType<?> type(String entityName) {
        final String id = toId(entityName);
        return (id == null) ? null
            : BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(id)).orElse(null);
    }

    /** Whether an entity type exists for the legacy name. */
    public static boolean exists(String entityName) {
        return type(entityName) != null;
    }

    /**
     * Shared by all calls and never reset, so ids keep going down for the life of the process:
     * -100000, -100001 and so on.
     */
    private static int displayIds = -100000;

    /**
     * Give a display-only entity a unique negative id, counting down from
     * -100000, so it does not clash with the ids of real entities.
     */
    public static <T extends Entity> T display(T entity) {
        // The id is taken and the counter lowered in one step; each call uses up one id.
        if (entity != null) entity.setId(displayIds--);
        return entity;
    }

    /** Create an entity from a legacy name; {@code null} if the type is unknown. */
    public static Entity create(String entityName, Level level) {
        final EntityType<?> t = type(entityName);
        return (t == null) ? null : t.create(level, EntitySpawnReason.EVENT);
    }

    /**
     * Map of each mod entity class to its registry id in dot form
     * ({@code "namespace.path"}).
     */
    public static Map<Class<? extends Entity>, String> classToName() {
        final Map<Class<? extends Entity>, String> map = new HashMap<>();
        // The colon becomes a dot, so toId turns the stored name back into the registry id.
        ModEntity.types().forEach((cls, type) ->
            map.put((Class<? extends Entity>) cls, BuiltInRegistries.ENTITY_TYPE.getKey(type).toString().replace(':', '.')));
        return map;
    }

    /** Custom name of the entity; never {@code null}, empty string if none. */
    public static String customName(Entity entity) {
        final Component c = (entity == null) ? null : entity.getCustomName();
        return (c == null) ? "" : c.getString();
    }

    public static String targetName(Entity iTargetEntity) {
        // Unlike classToName, this keeps the "namespace:path" form; createFromTargetName reads it
        // without toId.
        return (iTargetEntity == null) ? ""
            : BuiltInRegistries.ENTITY_TYPE.getKey(iTargetEntity.getType()).toString();
    }

    /** Inverse of {@link #targetName} — create an entity from a namespaced id.
     * Returns {@code null} for an unknown / unset id. */
    public static Entity createFromTargetName(String targetName, Level level) {
        if (targetName == null) return null;
        final EntityType<?> t = BuiltInRegistries.ENTITY_TYPE
            .getOptional(Identifier.tryParse(targetName)).orElse(null);
        // Uses the same spawn reason as create.
        return (t == null) ? null : t.create(level, EntitySpawnReason.EVENT);
    }

    /** Send a system message if the entity is a player. */
    public static void sendSystemMessage(Entity entity, net.minecraft.network.chat.Component message) {
        if (entity instanceof Player player) player.sendSystemMessage(message);
    }

    /** Send a message to the action bar or to chat. */
    public static void displayClientMessage(Player player, net.minecraft.network.chat.Component message, boolean actionBar) {
        if (player == null) return;
        if (actionBar) player.sendOverlayMessage(message);
        else player.sendSystemMessage(message);
    }

    /** Set the base value of {@link Attributes#STEP_HEIGHT} on living entities. */
    public static void setStepHeight(Entity entity, float stepHeight) {
        if (entity instanceof LivingEntity living) {
            final AttributeInstance a = living.getAttribute(Attributes.STEP_HEIGHT);
            // Entities without a step-height attribute are left unchanged.
            if (a != null) a.setBaseValue(stepHeight);
        }
    }

    /** Riding offset: -0.35 for players, 0 otherwise. */
    public static double ridingOffset(Entity entity) {
        return (entity instanceof Player) ? -0.35D : 0.0D;
    }

    /** Owner UUID from the entity's owner reference; {@code null} if none. */
    public static UUID ownerUUID(OwnableEntity owner) {
        final EntityReference<?> ref = (owner == null) ? null : owner.getOwnerReference();
        return ref == null ? null : ref.getUUID();
    }

    /** Set the owner reference from a UUID; {@code null} clears it. */
    public static void setOwnerUUID(TamableAnimal tameable, UUID uuid) {
        // Expects a non-null tameable; only the uuid may be null.
        tameable.setOwnerReference(uuid == null ? null : EntityReference.of(uuid));
    }

    /**
     * Drop an item just below the player's eye level, server side only, with a
     * pickup delay of 40 ticks and the player as thrower.
     *
     * @return the spawned {@link ItemEntity}, or {@code null} for an empty stack or on the client
     */
    public static ItemEntity drop(Player player, ItemStack item) {
        // item and player must be non-null; the empty and client checks come before any entity is
        // built.
        if (item.isEmpty() || player.level().isClientSide()) return null;
        final ItemEntity drop = new ItemEntity(player.level(), player.getX(),
            player.getEyeY() - 0.3D, player.getZ(), item);
        // 40 ticks is 2 seconds at 20 ticks per second before anyone can pick it up.
        drop.setPickUpDelay(40);
        drop.setThrower(player);
        player.level().addFreshEntity(drop);
        return drop;
    }

    /**
     * Spawn {@code stack} at {@code entity}'s current location, only when
     * {@link Entity#level()} is a {@link ServerLevel}.
     *
     * @return the spawned {@link ItemEntity} or {@code null} if on the client side.
     */
    public static ItemEntity spawnAtLocation(Entity entity, ItemStack stack) {
        // entity must be non-null; on a client-side level nothing spawns.
        return entity.level() instanceof ServerLevel sl
            ? entity.spawnAtLocation(sl, stack) : null;
    }

    /** As above, with a Y offset. */
    public static ItemEntity spawnAtLocation(Entity entity, ItemStack stack, float yOffset) {
        return entity.level() instanceof ServerLevel sl
            ? entity.spawnAtLocation(sl, stack, yOffset) : null;
    }

    /** As above, for an item. */
    public static ItemEntity spawnAtLocation(Entity entity, ItemLike item) {
        return entity.level() instanceof ServerLevel sl
            ? entity.spawnAtLocation(sl, item) : null;
    }
}

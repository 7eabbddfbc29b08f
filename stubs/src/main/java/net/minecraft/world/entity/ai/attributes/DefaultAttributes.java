// Stand-in for the game API: default attribute suppliers per entity type (filled by the host's attribute creation events).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    /**
     * Fifteen entity types are listed, and pillager and vindicator share the raider builder, while
     * the game gives each of these two its own values.
     */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>(
            Map.ofEntries(Map.entry(EntityType.PLAYER, net.minecraft.world.entity.player.Player.createAttributes().build()),
                    Map.entry(EntityType.COW, net.minecraft.world.entity.animal.Cow.createAttributes().build()),
                    Map.entry(EntityType.HUSK, net.minecraft.world.entity.monster.Zombie.createAttributes().build()),
                    Map.entry(EntityType.IRON_GOLEM, net.minecraft.world.entity.animal.IronGolem.createAttributes().build()),
                    Map.entry(EntityType.PIG, net.minecraft.world.entity.animal.Pig.createAttributes().build()),
                    Map.entry(EntityType.SLIME, net.minecraft.world.entity.monster.Slime.createAttributes().build()),
                    Map.entry(EntityType.SNOW_GOLEM, net.minecraft.world.entity.animal.SnowGolem.createAttributes().build()),
                    Map.entry(EntityType.SPIDER, net.minecraft.world.entity.monster.Spider.createAttributes().build()),
                    Map.entry(EntityType.VILLAGER, net.minecraft.world.entity.npc.Villager.createAttributes().build()),
                    Map.entry(EntityType.WOLF, net.minecraft.world.entity.animal.Wolf.createAttributes().build()),
                    Map.entry(EntityType.ZOMBIE, net.minecraft.world.entity.monster.Zombie.createAttributes().build()),
                    Map.entry(EntityType.SKELETON, net.minecraft.world.entity.monster.AbstractSkeleton.createAttributes().build()),
                    Map.entry(EntityType.STRAY, net.minecraft.world.entity.monster.AbstractSkeleton.createAttributes().build()),
                    Map.entry(EntityType.PILLAGER, net.minecraft.world.entity.raid.Raider.createAttributes().build()),
                    Map.entry(EntityType.VINDICATOR, net.minecraft.world.entity.raid.Raider.createAttributes().build())));

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        // An unlisted type gets a new default living-entity supplier here, built again on every
        // call, while the game returns null for a type with no registered supplier.
        return SUPPLIERS.getOrDefault(type, LivingEntity.createLivingAttributes().build());
    }

    /** Host side: stores the supplier a mod gave for its type. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}

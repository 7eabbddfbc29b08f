// Stand-in for the game API: the game's attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Registers twenty attributes in the attribute registry, while the game registers more, such as
 * fall damage multiplier and block break speed.
 */
public class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", new RangedAttribute("attribute.name.generic.armor", 0.0D, 0.0D, 30.0D));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", new RangedAttribute("attribute.name.generic.armor_toughness", 0.0D, 0.0D, 20.0D));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", new RangedAttribute("attribute.name.generic.attack_knockback", 0.0D, 0.0D, 5.0D));
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", new RangedAttribute("attribute.name.generic.attack_speed", 4.0D, 0.0D, 1024.0D));
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", new RangedAttribute("attribute.name.generic.follow_range", 32.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> GRAVITY = register("gravity", new RangedAttribute("attribute.name.generic.gravity", 0.08D, -1.0D, 1.0D));
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", new RangedAttribute("attribute.name.generic.jump_strength", 0.42D, 0.0D, 32.0D));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0D, 0.0D, 1.0D));
    public static final Holder<Attribute> LUCK = register("luck", new RangedAttribute("attribute.name.generic.luck", 0.0D, -1024.0D, 1024.0D));
    public static final Holder<Attribute> MAX_ABSORPTION = register("max_absorption", new RangedAttribute("attribute.name.generic.max_absorption", 0.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", new RangedAttribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new RangedAttribute("attribute.name.generic.movement_speed", 0.7D, 0.0D, 1024.0D));
    public static final Holder<Attribute> FLYING_SPEED = register("flying_speed", new RangedAttribute("attribute.name.generic.flying_speed", 0.4D, 0.0D, 1024.0D));
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", new RangedAttribute("attribute.name.generic.safe_fall_distance", 3.0D, -1024.0D, 1024.0D));
    public static final Holder<Attribute> SCALE = register("scale", new RangedAttribute("attribute.name.generic.scale", 1.0D, 0.0625D, 16.0D));
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", new RangedAttribute("attribute.name.generic.step_height", 0.6D, 0.0D, 10.0D));
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("water_movement_efficiency", new RangedAttribute("attribute.name.generic.water_movement_efficiency", 0.0D, 0.0D, 1.0D));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", new RangedAttribute("attribute.name.player.block_interaction_range", 4.5D, 0.0D, 64.0D));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", new RangedAttribute("attribute.name.player.entity_interaction_range", 3.0D, 0.0D, 64.0D));

    private static Holder<Attribute> register(String name, Attribute attribute) {
        return net.minecraft.core.Registry.registerForHolder(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), attribute);
    }
}

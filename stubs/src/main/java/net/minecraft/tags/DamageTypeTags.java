// Stand-in for the game API: vanilla damage_type tag keys (members are bound from data files or by the host).
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = create("bypasses_cooldown");
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");
    public static final TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield");
    public static final TagKey<DamageType> IS_FALL = create("is_fall");

    private DamageTypeTags() {}

    public static TagKey<DamageType> create(String name) { return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}

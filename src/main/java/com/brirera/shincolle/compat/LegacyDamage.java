/*
 * Builds vanilla DamageSource values through static helpers, each of which first picks a
 * DamageSources factory and then calls the matching factory method. Helpers that take an entity
 * use that entity's own factory when it is non-null. The no-attacker helpers all go through the
 * server-then-client lookup. No state is kept between calls, so the order of calls does not
 * matter.
 */
package com.brirera.shincolle.compat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

/**
 * {@code DamageSource} compatibility shim.
 *
 * <p>Damage sources are created through a {@link DamageSources} factory bound
 * to a level. This shim takes the factory from the given entity, or else from
 * the running server's overworld, or else from the client level, and exposes
 * the legacy-style static accessors.</p>
 */
public final class LegacyDamage {
    private LegacyDamage() {}

    /**
     * Resolve a {@link DamageSources} factory: the running server's overworld
     * if there is one, otherwise the client level.
     */
    private static DamageSources sources() {
        // The server is checked first, so in a single-player game, where both sides run in one
        // process, the overworld's factory wins over the client level's.
        MinecraftServer srv = ServerHolder.server();
        if (srv != null) return srv.overworld().damageSources();
        return ClientSide.sources();
    }

    /**
     * Keeps the client-only Minecraft reference in its own nested class, which the JVM loads only
     * when this method is first called, that is, only when no server is running.
     */
    private static final class ClientSide {
        static DamageSources sources() {
            // With no client level loaded, level is null and this call throws a
            // NullPointerException.
            return net.minecraft.client.Minecraft.getInstance().level.damageSources();
        }
    }

    /**
     * A null owner falls back to the lookup above, so mob(null) still gets a factory from the
     * overworld and passes null on as the attacker.
     */
    private static DamageSources sources(Entity owner) {
        return (owner != null) ? owner.damageSources() : sources();
    }

    public static DamageSource mob(LivingEntity attacker) {
        return sources(attacker).mobAttack(attacker);
    }

    public static DamageSource player(Player attacker) {
        return sources(attacker).playerAttack(attacker);
    }

    /**
     * The factory comes from the direct entity, not from the reflector.
     */
    public static DamageSource indirectMagic(Entity direct, Entity reflector) {
        return sources(direct).indirectMagic(direct, reflector);
    }

    /** Explosion caused by {@code attacker} itself. */
    public static DamageSource explosion(LivingEntity attacker) {
        // The casts select the two-Entity overload, making the attacker both the direct cause and
        // the owner of the explosion.
        return sources(attacker).explosion((Entity) attacker, (Entity) attacker);
    }

    public static DamageSource explosion(Entity direct, Entity owner) {
        return sources(direct).explosion(direct, owner);
    }

    public static DamageSource thrown(Entity direct, Entity attacker) {
        return sources(direct).thrown(direct, attacker);
    }

    public static DamageSource arrow(AbstractArrow direct, Entity attacker) {
        return sources(direct).arrow(direct, attacker);
    }

    public static DamageSource thorns(Entity attacker) {
        return sources(attacker).thorns(attacker);
    }

    // ---- sources without an attacker ----

    public static DamageSource magic()       { return sources().magic(); }

    public static DamageSource inWall()      { return sources().inWall(); }

    public static DamageSource fall()        { return sources().fall(); }

    public static DamageSource starve()      { return sources().starve(); }

    public static DamageSource cactus()      { return sources().cactus(); }

    public static DamageSource dragonBreath() { return sources().dragonBreath(); }

    public static DamageSource outOfWorld()   { return sources().fellOutOfWorld(); }

    public static DamageSource generic()     { return sources().generic(); }

    public static DamageSource inFire()      { return sources().inFire(); }

    public static DamageSource onFire()      { return sources().onFire(); }

    public static DamageSource lava()        { return sources().lava(); }

    public static DamageSource drown()       { return sources().drown(); }

    public static DamageSource wither()      { return sources().wither(); }

    /**
     * Passes null as the falling entity, so this source carries no causing entity; fallingBlock
     * below does the same.
     */
    public static DamageSource anvil()       { return sources().anvil(null); }

    public static DamageSource fallingBlock() { return sources().fallingBlock(null); }

    public static DamageSource hotFloor()    { return sources().hotFloor(); }

    public static DamageSource lightning()   { return sources().lightningBolt(); }

    public static DamageSource flyIntoWall() { return sources().flyIntoWall(); }
}

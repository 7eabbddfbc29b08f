package com.brirera.shincolle.proxy;

import com.brirera.shincolle.client.render.RenderCompanion;
import com.brirera.shincolle.client.render.RenderSoldier;
import com.brirera.shincolle.client.render.boss.RenderBoss;
import com.brirera.shincolle.client.render.boss.RenderBoss.Gait;
import com.brirera.shincolle.client.render.boss.RenderBoss.Look;
import com.brirera.shincolle.entity.boss.EntityAdmiralHare;
import com.brirera.shincolle.entity.boss.EntityAstralMimic;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.boss.EntityBossShell;
import com.brirera.shincolle.entity.boss.EntityCrimsonHare;
import com.brirera.shincolle.entity.boss.EntityNavalDreadnought;
import com.brirera.shincolle.entity.boss.EntityThornDevourer;
import com.brirera.shincolle.entity.boss.EntityVerdantMaw;
import com.brirera.shincolle.entity.companion.EntityBeastCompanion;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.item.BasicEntityItem;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Fabric client side: the client tick hook, the renderers of the entities only the legacy registry
 * has (soldiers, companions, bosses, boss shells, legacy item drops), the client player and the debug/view state.
 */
@Environment(EnvType.CLIENT)
public final class ClientProxy {

    /** Ticks until the debug keys edit again. */
    public static int debugCooldown;
    /** Debug model-tuning values, edited by the arrow keys in debug mode. */
    public static float field1, field2, field4, field5;
    /** Riding a mount: view from the player (true) or from the mount's host. */
    public static boolean isViewPlayer;
    /** The camera was switched to the mount's host. */
    public static boolean isViewChanged;

    private ClientProxy() {}

    public static void initHooks() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (debugCooldown > 0) debugCooldown--;
        });
    }

    @SuppressWarnings("unchecked")
    public static void registerRender() {
        for (Map.Entry<Class<?>, EntityType<?>> e : ModEntity.types().entrySet()) {
            Class<?> c = e.getKey();
            EntityType<Mob> type = (EntityType<Mob>) e.getValue();
            if (ISoldier.class.isAssignableFrom(c)) {
                EntityRendererRegistry.register(type, RenderSoldier::new);
            } else if (c == EntityBeastCompanion.Rensouhou.class || c == EntityBeastCompanion.RensouhouS.class) {
                EntityRendererRegistry.register(type, RenderCompanion.Summon::new);
            } else if (EntityBeastCompanion.class.isAssignableFrom(c)) {
                EntityRendererRegistry.register(type, RenderCompanion.Mount::new);
            }
        }
        // Boss models are bbmodel/<name>.json; shadows are half the hitbox width.
        boss(EntityCrimsonHare.class, "crimsonhare", 2.4F);
        boss(EntityAdmiralHare.class, "admiralhare", 2.25F);
        boss(EntityNavalDreadnought.class, "navaldreadnought", 2.7F);
        boss(EntityVerdantMaw.class, "verdantmaw", 2.25F);
        boss(EntityAstralMimic.class, "astralmimic", 2.25F);
        boss(EntityThornDevourer.class, "thorndevourer", 2.25F);
        EntityRendererRegistry.register(ModEntity.type(EntityBossShell.class), ThrownItemRenderer::new);
        EntityRendererRegistry.register(ModEntity.type(BasicEntityItem.class), ItemEntityRenderer::new);
    }

    private static <T extends EntityBoss> void boss(Class<T> cls, String model, float shadow) {
        Look look = Look.of(model, shadow, Gait.ANIM, null);
        EntityRendererRegistry.register(ModEntity.type(cls), ctx -> new RenderBoss<T>(ctx, look));
    }

    public static Player getClientPlayer() {
        return Minecraft.getInstance().player;
    }
}

/*
 * Shows sinking reactions on the server for any living death, including deaths another listener
 * has cancelled. The dying ship shows the crying emote. Every other live ship whose Enemy status
 * matches the dead one gets a shock emote from LegacyEmoteChoice, within 48 blocks for hostile
 * ships and 16 otherwise.
 */
package com.brirera.shincolle.entity.interaction;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.particle.LegacyEmoteChoice;
import com.brirera.shincolle.particle.ShipEmotion;

import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * 沉没反应：舰船死亡时自己显示哭泣表情，周围同阵营（敌对或非敌对）还活着的舰船显示震惊表情。
 * 范围按沉没单位分：敌对 48 格，其余 16 格。
 */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class ShipDeathReactions {

    private static final double OWNED_RADIUS = 16.0D;
    private static final double HOSTILE_RADIUS = 48.0D; // 3 chunks

    private static final int CRY_EMOTE = 8;

    private ShipDeathReactions() {}

    @SubscribeEvent(receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        // Client-side events and non-ship deaths return early, so emotes are only driven from the
        // server.
        if (!(event.getEntity() instanceof PlayableShipEntity dead) || dead.level().isClientSide()) {
            return;
        }

        boolean hostileKill = dead instanceof Enemy;
        dead.showEmote(ShipEmotion.legacy(CRY_EMOTE));
        // witnesses: living ships on the same side as the dead one
        double radius = hostileKill ? HOSTILE_RADIUS : OWNED_RADIUS;
        for (PlayableShipEntity witness : dead.level().getEntitiesOfClass(PlayableShipEntity.class,
                dead.getBoundingBox().inflate(radius),
                ship -> ship != dead && ship.isAlive() && ship instanceof Enemy == hostileKill)) {
            witness.showEmote(LegacyEmoteChoice.shock(hostileKill, witness.getRandom()::nextInt));
        }
    }
}

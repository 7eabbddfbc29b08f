/*
 * Builds a resident that always dresses as a leader and, each time its look is set on either spawn
 * path, renames itself with a gold, always-visible leader title.
 */
package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.init.ModEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The base leader: a resident whose leadership is shown by a gold, always visible
 * "{@code entity.shincolle:baseleader.title}" display name.
 */
public class EntityBaseLeader extends EntityResident {
    public static final String TAG = "sc_baseleader_";

    public EntityBaseLeader(EntityType<? extends EntityBaseLeader> type, Level world) {
        super(type, world);
    }

    public EntityBaseLeader(Level world) {
        this(ModEntity.type(EntityBaseLeader.class), world);
    }

    /** Force the leader's clothes onto the dressed look. */
    @Override
    protected long dressed(final long look) {
        // Overwrites the role and gear fields of the incoming look, whatever they held, leaving
        // its other fields as they were.
        return SoldierLook.set(SoldierLook.set(look, SoldierLook.ROLE, SoldierLook.ROLE_LEADER), SoldierLook.GEAR, SoldierLook.GEAR_OFFICER);
    }

    @Override
    public void setLookWorldgen(final long look) {
        super.setLookWorldgen(look);
        // Runs after the super call because title() reads the stored look through getLook(), not
        // the parameter; the same holds in setLook below.
        this.title();
    }

    @Override
    public void setLook(final long look) {
        super.setLook(look);
        this.title();
    }

    private void title() {
        this.setCustomName(Component.translatable(
                "entity.shincolle:baseleader.title", SoldierNames.get(this.getLook()))
                .withStyle(ChatFormatting.GOLD));
        // Shows the name even when the player is not looking straight at the leader.
        this.setCustomNameVisible(true);
    }
}

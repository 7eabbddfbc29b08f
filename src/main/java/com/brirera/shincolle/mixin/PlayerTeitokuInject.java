/*
 * Adds a CapaTeitoku field to every Player through a mixin and hooks the player's save and load.
 * After addAdditionalSaveData, a non-null record is written through LegacyNbt. After
 * readAdditionalSaveData, the record obtained from getTeitokuCapability is loaded from the saved
 * values.
 */
package com.brirera.shincolle.mixin;

import com.brirera.shincolle.capability.CapaTeitoku;
import com.brirera.shincolle.capability.IPlayerTeitoku;
import com.brirera.shincolle.compat.LegacyNbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the commander record on the player and keeps it in the player's save data.
 */
@Mixin(Player.class)
public abstract class PlayerTeitokuInject implements IPlayerTeitoku {

    /**
     * Null until set; saving skips a player whose record is still null.
     */
    @Unique
    private CapaTeitoku shincolle$capa;

    @Override
    public CapaTeitoku shincolle$getCapa() {
        return shincolle$capa;
    }

    @Override
    public void shincolle$setCapa(CapaTeitoku capa) {
        shincolle$capa = capa;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void shincolle$save(ValueOutput out, CallbackInfo ci) {
        // The record fills a fresh compound, which is then passed to LegacyNbt.writeAll with the
        // output.
        if (shincolle$capa != null) LegacyNbt.writeAll(out, shincolle$capa.saveNBTData(new CompoundTag()));
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void shincolle$load(ValueInput in, CallbackInfo ci) {
        // Unlike saving, loading does not check the field for null; it asks getTeitokuCapability
        // for the player's record and loads into that.
        CapaTeitoku.getTeitokuCapability((Player) (Object) this).loadNBTData(LegacyNbt.readAll(in));
    }
}

/*
 * Vetoes tree, huge fungus and huge mushroom placement during world generation. A placement is
 * vetoed if its origin lies within 4.5 blocks of a road, or if its chunk references a site or
 * citadel structure. The HEAD hook hands the callback to a helper. The helper either sets the
 * return value to false or leaves it alone, which lets vanilla placement run.
 */
package com.brirera.shincolle.mixin;

import com.brirera.shincolle.worldgen.CitadelStructure;
import com.brirera.shincolle.worldgen.SiteStructure;
import com.brirera.shincolle.worldgen.road.RoadFeature;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// 在 ConfiguredFeature.place 开头拦截：部分特征不得生成在道路旁或据点、要塞所在区块。
// 检查中出现任何异常都放行，按原版流程生成。
@Mixin(ConfiguredFeature.class)
public abstract class ConfiguredFeatureMixin {

	/**
	 * The feature of the ConfiguredFeature this mixin targets. Its runtime type decides whether
	 * any check runs at all.
	 */
	@Shadow @Final private Feature<?> feature;

	@Inject(method = "place", at = @At("HEAD"), cancellable = true)
	private void shincolle$notBesideRoads(WorldGenLevel level, ChunkGenerator generator, net.minecraft.util.RandomSource rand, net.minecraft.core.BlockPos origin, CallbackInfoReturnable<Boolean> cir) {
		// The catch block covers the road lookup and the chunk fetch as well as the type tests.
		try {
			shincolle$check(level, origin, cir);
		} catch (Throwable ignored) {}
	}

	@Unique
	private void shincolle$check(WorldGenLevel level, net.minecraft.core.BlockPos origin, CallbackInfoReturnable<Boolean> cir) {
		if (!(level instanceof WorldGenRegion)) return; //只管世界生成区域
		if (!((Object) feature instanceof net.minecraft.world.level.levelgen.feature.TreeFeature)
				&& !((Object) feature instanceof net.minecraft.world.level.levelgen.feature.HugeFungusFeature)
				&& !((Object) feature instanceof net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature)) return; //只管这几类特征
		//距道路 4.5 格以内不生成
		if (RoadFeature.nearRoad(level, origin, 4.5D)) {
			// Setting a return value on this cancellable callback makes place return false without
			// placing anything. The early return skips the chunk lookup.
			cir.setReturnValue(false); return;
		}
		//区块内有据点或要塞的结构引用时不生成
		boolean hasSite = level.getChunk(origin).getAllReferences().keySet().stream().anyMatch(s -> s instanceof SiteStructure || s instanceof CitadelStructure);
		if (hasSite) cir.setReturnValue(false);
	}
}

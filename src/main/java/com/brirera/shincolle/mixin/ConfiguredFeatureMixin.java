package com.brirera.shincolle.mixin;

import com.brirera.shincolle.worldgen.CitadelStructure;
import com.brirera.shincolle.worldgen.SiteStructure;
import com.brirera.shincolle.worldgen.road.RoadFeature;

import net.minecraft.class_2794;
import net.minecraft.class_2975;
import net.minecraft.class_3031;
import net.minecraft.class_3233;
import net.minecraft.class_5281;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// 在 ConfiguredFeature.place 开头拦截：部分特征不得生成在道路旁或据点、要塞所在区块。
// 检查中出现任何异常都放行，按原版流程生成。
@Mixin(class_2975.class)
public abstract class ConfiguredFeatureMixin {

	/**
	 * The runtime type of this feature decides whether the checks below run.
	 */
	@Shadow @Final private class_3031<?> comp_332;

	@Inject(method = "place", at = @At("HEAD"), cancellable = true)
	private void shincolle$notBesideRoads(class_5281 level, class_2794 generator, net.minecraft.class_5819 rand, net.minecraft.class_2338 origin, CallbackInfoReturnable<Boolean> cir) {
		// cir is only set as the last step of a branch, so a throw partway leaves place
		// uncancelled.
		try {
			shincolle$check(level, origin, cir);
		} catch (Throwable ignored) {}
	}

	@Unique
	private void shincolle$check(class_5281 level, net.minecraft.class_2338 origin, CallbackInfoReturnable<Boolean> cir) {
		if (!(level instanceof class_3233)) return; //只管世界生成区域
		if (!((Object) comp_332 instanceof net.minecraft.class_2944)
				&& !((Object) comp_332 instanceof net.minecraft.class_4781)
				&& !((Object) comp_332 instanceof net.minecraft.class_4625)) return; //只管这几类特征
		//距道路 4.5 格以内不生成
		if (RoadFeature.nearRoad(level, origin, 4.5D)) {
			// Setting a return value cancels place, so the feature reports it was not placed.
			cir.setReturnValue(false); return;
		}
		//区块内有据点或要塞的结构引用时不生成
		boolean hasSite = level.method_22350(origin).method_12179().keySet().stream().anyMatch(s -> s instanceof SiteStructure || s instanceof CitadelStructure);
		// Only the keys of the reference map are tested, so any reference to a matching structure
		// blocks placement.
		if (hasSite) cir.setReturnValue(false);
	}
}

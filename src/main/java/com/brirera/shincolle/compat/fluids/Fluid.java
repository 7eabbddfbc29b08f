/*
 * Immutable description of one fluid kind: a name, its world block, the matching vanilla fluid and
 * three integer properties, all fixed at construction. The name also serves as the translation key
 * suffix and the string form. Because FluidRegistry hands out a single instance per fluid,
 * instances can be compared by reference.
 */
package com.brirera.shincolle.compat.fluids;

import net.minecraft.locale.Language;
import net.minecraft.world.level.block.Block;

/**
 * 简化的流体定义：名字 + 关联方块 + 对应原版流体 + 温度/亮度/密度。
 * 实例由 {@link FluidRegistry} 以单例常量登记，调用方可直接用
 * {@code ==} 做身份比较。
 */
public class Fluid {

    protected final String fluidName;
    protected final Block block;
    protected final net.minecraft.world.level.material.Fluid vanilla;
    protected final int temperature;
    protected final int luminosity;
    protected final int density;

    public Fluid(String name, Block block, net.minecraft.world.level.material.Fluid vanilla,
                 int temperature, int luminosity, int density) {
        this.fluidName = name;
        this.block = block;
        this.vanilla = vanilla;
        this.temperature = temperature;
        this.luminosity = luminosity;
        this.density = density;
    }

    public String getName() {
        return fluidName;
    }

    public Block getBlock() {
        return block;
    }

    public net.minecraft.world.level.material.Fluid getVanilla() {
        return vanilla;
    }

    /**
     * 本地化键名，形如 {@code "block.minecraft.water"}，可直接在原版翻译表中查到。
     */
    public String getUnlocalizedName() {
        // The name is appended as is, so "lava" gives "block.minecraft.lava", a key the vanilla
        // language table already contains.
        return "block.minecraft." + fluidName;
    }

    public String getLocalizedName(FluidStack stack) {
        // The stack argument is not consulted; the text comes only from the current language, and
        // getOrDefault returns the key itself when no translation exists.
        return Language.getInstance().getOrDefault(getUnlocalizedName());
    }

    public int getTemperature() {
        return temperature;
    }

    public int getLuminosity() {
        return luminosity;
    }

    public int getDensity() {
        return density;
    }

    /**
     * 是否为气体，恒返回 false。
     */
    public boolean isGaseous() {
        return false;
    }

    @Override
    public String toString() {
        return fluidName;
    }
}

package com.brirera.shincolle.capability;

import net.minecraft.nbt.CompoundTag;

/**
 * 水手档案接口。
 */
public interface ICapaTeitoku
{
    /** 保存到 NBT */
    CompoundTag saveNBTData(CompoundTag nbt);

    /** 从 NBT 读取 */
    void loadNBTData(CompoundTag nbt);
}

/*
 * Gives every ItemStack an NBT-style view over its custom data and custom name components.
 * shincolle$getTag hands out a live compound that callers can edit in place. It does this by
 * replacing whatever CustomData the stack holds with a private copy, and it records that copy in
 * shincolle$own so later calls recognise it and skip copying again. setTag installs or removes the
 * component directly and updates the record, and getOrCreateTag builds on both methods.
 */
package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ItemStackExt;
import com.brirera.shincolle.mixin.CustomDataAccessor;

import net.minecraft.world.item.ItemStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackInject implements ItemStackExt
{
    /**
     * This stack's own copy of its custom data component, so that
     * {@link #shincolle$getTag()} keeps returning the same compound and
     * in-place edits to it stay on the stack.
     */
    @Unique
    private CustomData shincolle$own;

    @Inject(method = "copy", at = @At("RETURN"))
    private void shincolle$copied(CallbackInfoReturnable<ItemStack> cir)
    {
        // After copy returns, this runs on the source stack. If the new stack holds the same
        // CustomData instance, the source's next getTag sees a mismatch and copies again, so its
        // edits never reach the copy.
        this.shincolle$own = null;
    }

    @Unique
    private ItemStack shincolle$self()
    {
        return (ItemStack) (Object) this;
    }

    @Override
    public CompoundTag shincolle$getTag()
    {
        final ItemStack s = this.shincolle$self();
        final CustomData d = s.get(DataComponents.CUSTOM_DATA);
        if (d == null)
        {
            return null;
        }
        // A component this stack did not install, such as one set elsewhere or shared with another
        // stack, is swapped for a fresh copy before its compound is exposed.
        if (d != this.shincolle$own)
        {
            this.shincolle$own = CustomDataAccessor.shincolle$create(d.copyTag());
            s.set(DataComponents.CUSTOM_DATA, this.shincolle$own);
        }
        // getUnsafe exposes the component's own compound, which is why edits to the result land on
        // the stack.
        return this.shincolle$own.getUnsafe();
    }

    @Override
    public boolean shincolle$hasTag()
    {
        final CustomData d = this.shincolle$self().get(DataComponents.CUSTOM_DATA);
        // An empty compound counts as no tag here, even though getTag would still return it.
        return d != null && !d.isEmpty();
    }

    @Override
    public void shincolle$setTag(final CompoundTag tag)
    {
        final ItemStack s = this.shincolle$self();
        // Null clears both the record and the component, so a later getTag returns null.
        if (tag == null)
        {
            this.shincolle$own = null;
            s.remove(DataComponents.CUSTOM_DATA);
            return;
        }
        // The caller's compound goes into a new CustomData that is recorded as this stack's own,
        // so the next getTag does not re-copy it.
        this.shincolle$own = CustomDataAccessor.shincolle$create(tag);
        s.set(DataComponents.CUSTOM_DATA, this.shincolle$own);
    }

    @Override
    public CompoundTag shincolle$getOrCreateTag()
    {
        CompoundTag t = this.shincolle$getTag();
        if (t != null)
        {
            return t;
        }
        t = new CompoundTag();
        this.shincolle$setTag(t);
        return t;
    }

    @Override
    public boolean shincolle$hasCustomHoverName()
    {
        return this.shincolle$self().has(DataComponents.CUSTOM_NAME);
    }

    @Override
    public void shincolle$setHoverName(final Component name)
    {
        // Null removes the custom name instead of storing one.
        if (name == null)
        {
            this.shincolle$self().remove(DataComponents.CUSTOM_NAME);
        }
        else
        {
            this.shincolle$self().set(DataComponents.CUSTOM_NAME, name);
        }
    }
}

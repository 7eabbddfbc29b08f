package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ItemStackExt;
import com.brirera.shincolle.mixin.CustomDataAccessor;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class ItemStackInject implements ItemStackExt
{
    /**
     * This stack's own copy of its custom data component, so that
     * {@link #shincolle$getTag()} keeps returning the same compound and
     * in-place edits to it stay on the stack.
     */
    @Unique
    private class_9279 shincolle$own;

    /**
     * This runs on the source stack, not the copy. Clearing its cache makes its next getTag
     * install a fresh component, so it stops editing one the copy may still share.
     */
    @Inject(method = "copy", at = @At("RETURN"))
    private void shincolle$copied(CallbackInfoReturnable<class_1799> cir)
    {
        this.shincolle$own = null;
    }

    @Unique
    private class_1799 shincolle$self()
    {
        return (class_1799) (Object) this;
    }

    @Override
    public class_2487 shincolle$getTag()
    {
        final class_1799 s = this.shincolle$self();
        final class_9279 d = s.method_57824(class_9334.field_49628);
        if (d == null)
        {
            return null;
        }
        // The component was replaced elsewhere or was never cached. Wrap its compound in a new
        // component owned by this stack, so later calls see the same instance.
        if (d != this.shincolle$own)
        {
            this.shincolle$own = CustomDataAccessor.shincolle$create(d.method_57461());
            s.method_57379(class_9334.field_49628, this.shincolle$own);
        }
        // The returned compound is live: edits to it change this stack's data without a setTag
        // call.
        return this.shincolle$own.method_57463();
    }

    @Override
    public boolean shincolle$hasTag()
    {
        final class_9279 d = this.shincolle$self().method_57824(class_9334.field_49628);
        // A component that is present but empty counts as no tag.
        return d != null && !d.method_57458();
    }

    @Override
    public void shincolle$setTag(final class_2487 tag)
    {
        final class_1799 s = this.shincolle$self();
        if (tag == null)
        {
            // Null removes the component entirely and drops the cache with it.
            this.shincolle$own = null;
            s.method_57381(class_9334.field_49628);
            return;
        }
        this.shincolle$own = CustomDataAccessor.shincolle$create(tag);
        s.method_57379(class_9334.field_49628, this.shincolle$own);
    }

    @Override
    public class_2487 shincolle$getOrCreateTag()
    {
        class_2487 t = this.shincolle$getTag();
        if (t != null)
        {
            return t;
        }
        // Stored through setTag, so the cache points at the new component.
        t = new class_2487();
        this.shincolle$setTag(t);
        return t;
    }

    @Override
    public boolean shincolle$hasCustomHoverName()
    {
        return this.shincolle$self().method_57826(class_9334.field_49631);
    }

    @Override
    public void shincolle$setHoverName(final class_2561 name)
    {
        if (name == null)
        {
            // Null removes the custom name instead of storing an empty one.
            this.shincolle$self().method_57381(class_9334.field_49631);
        }
        else
        {
            this.shincolle$self().method_57379(class_9334.field_49631, name);
        }
    }
}

// Stand-in for the game API: the attributes of one living entity, made from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // The change callback does nothing here, so no change is recorded; the game's map records
        // modified attributes so they can be synced to clients.
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(i -> {}, a));
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    /** The attributes this entity has touched (base values and permanent modifiers), as the game saves them. */
    public net.minecraft.nbt.ListTag save() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (AttributeInstance instance : attributes.values()) if (instance != null) list.add(instance.save());
        return list;
    }

    public void load(net.minecraft.nbt.ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(attribute -> {
                AttributeInstance instance = getInstance(attribute);
                if (instance != null) instance.load(tag);
            });
        }
    }
}

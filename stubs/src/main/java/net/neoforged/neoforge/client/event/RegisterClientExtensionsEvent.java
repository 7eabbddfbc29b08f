// Stand-in for the NeoForge API: mod-bus event that registers the client extensions of items.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) IClientItemExtensions.REGISTERED.put(item, extensions);
    }
}

// Stand-in for the game API: the trades a profession offers at one level, as data names them (newer API).
package net.minecraft.world.item.trading;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TradeSet(List<MerchantOffer> offers) {
    public static final ResourceKey<Registry<TradeSet>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("trade_set"));
}

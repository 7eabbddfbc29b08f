// Stand-in for the game API (newer era): why and how a saved entity is brought back into a level.
package net.minecraft.world.entity;

public record EntitySpawnRequest(MobSpawnType reason, boolean checkPosition) {
}

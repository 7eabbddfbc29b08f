/*
 * Reorders the GameTest server's batches, and the tests within each batch, from a seed given by a
 * system property. Each list is sorted by name and then shuffled with one Random created from that
 * seed. The result therefore depends only on the seed and the set of names, not on the order in
 * which tests were registered. The server's private batch list is reached by reflection and
 * refilled in place. Each batch's setup hook is wrapped so that it first logs the batch's position
 * and its scheduled test order.
 */
package com.brirera.shincolle.gametest;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.gametest.framework.GameTestBatch;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Replaces the GameTest server's batches and their tests with a seeded shuffle of
 * their name-sorted order when the order seed property is set.
 */
final class SeededGameTestOrder {
	static void apply(final MinecraftServer server) {
		final String configured = System.getProperty("shincolle.gameTestOrderSeed");
		// Without the property this does nothing; when it is set, a non-development environment, a
		// missing isolated flag or a non-GameTest server throws instead of running in the default
		// order.
		if (configured == null) return;
		if (FMLEnvironment.production || !Boolean.getBoolean("shincolle.isolatedGameTest")
			|| !(server instanceof GameTestServer testServer)) {
			throw new IllegalStateException("Seeded ordering requires a development isolated GameTest server");
		}

		// A non-numeric seed throws NumberFormatException here, before anything is changed.
		final long seed = Long.parseLong(configured);
		try {
			Field field = GameTestServer.class.getDeclaredField("testBatches");
			field.setAccessible(true);
			Object value = field.get(testServer);
			if (!(value instanceof List<?> rawBatches)) {
				throw new IllegalStateException("Unexpected batch collection");
			}

			List<GameTestBatch> original = new ArrayList<>();
			for (Object rawBatch : rawBatches) {
				if (!(rawBatch instanceof GameTestBatch batch)) {
					throw new IllegalStateException("Unexpected batch entry");
				}
				original.add(batch);
			}
			// Sorting first removes any dependence on registration order before the shuffle.
			original.sort(Comparator.comparing(GameTestBatch::name));
			Random random = new Random(seed);
			// The same Random is reused for every batch's tests, so the whole schedule follows one
			// seed, and changing the batch set changes the test order as well.
			Collections.shuffle(original, random);

			List<GameTestBatch> ordered = new ArrayList<>();
			int index = 0;
			for (GameTestBatch batch : original) {
				List<GameTestInfo> tests = new ArrayList<>(batch.gameTestInfos());
				tests.sort(Comparator.comparing(GameTestInfo::getTestName));
				// Any test allowed more than one attempt aborts the reordering.
				if (tests.stream().anyMatch(test -> test.maxAttempts() != 1)) {
					throw new IllegalStateException("Seeded acceptance forbids automatic test retries");
				}
				Collections.shuffle(tests, random);
				final String names = tests.stream().map(GameTestInfo::getTestName).toList().toString();
				// ordinal is the batch's position after the shuffle, 0 for the first batch run; it
				// is logged when that batch starts.
				final int ordinal = index++;
				ordered.add(new GameTestBatch(batch.name(), tests, level -> {
					LogUtils.getLogger().info("GAMETEST_ORDER_START seed={} index={} batch={} scheduledTests={}",
						seed, ordinal, batch.name(), names);
					batch.beforeBatchFunction().accept(level);
				}, batch.afterBatchFunction()));
			}

			@SuppressWarnings("unchecked")
			List<GameTestBatch> destination = (List<GameTestBatch>) rawBatches;
			// Clearing and refilling the same list object keeps the server's own reference valid.
			destination.clear();
			destination.addAll(ordered);
			LogUtils.getLogger().info("GAMETEST_ORDER_READY seed={} batches={} tests={} attempts=1",
				seed, ordered.size(), ordered.stream().mapToInt(batch -> batch.gameTestInfos().size()).sum());
		} catch (ReflectiveOperationException exception) {
			// A renamed field or a failed access is reported as an incompatible runner rather than
			// silently skipped.
			throw new IllegalStateException("Pinned GameTest runner ordering adapter is incompatible", exception);
		}
	}

	private SeededGameTestOrder() {}
}

/*
 * Reaches into the GameTest server's private batch list by reflection and attaches one shared
 * listener to every test queued in it at that moment. The listener clears barrier blocks from each
 * loaded structure, force-loads the chunks around it and logs failures that are not assertion
 * failures.
 */
package com.brirera.shincolle.gametest;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestBatch;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.gametest.framework.StructureUtils;
import net.minecraft.server.MinecraftServer;

/**
 * Adds a listener to every queued GameTest that removes the structure barriers
 * and force-loads the chunks around each test, and logs unexpected failures.
 */
final class GameTestBarriers
{
	private static final int SURROUNDING_CHUNKS = 4;

	private GameTestBarriers() { }

	static void apply(final MinecraftServer server)
	{
		if (!(server instanceof final GameTestServer testServer))
		{
			return;
		}
		try
		{
			final Field field = GameTestServer.class.getDeclaredField("testBatches");
			field.setAccessible(true);
			if (!(field.get(testServer) instanceof final List<?> batches))
			{
				throw new IllegalStateException("Unexpected batch collection");
			}
			final GameTestListener listener = new GameTestListener()
			{
				@Override
				public void testStructureLoaded(final GameTestInfo info)
				{
					StructureUtils.removeBarriers(info.getStructureBounds(), info.getLevel());
					// The centre chunk comes from shifting block coordinates right by 4, which
					// floors toward negative infinity: block x = -1 lands in chunk -1, not 0. The
					// loops then force a 9 by 9 square of chunks, 4 on each side of the centre.
					final BlockPos center = BlockPos.containing(info.getStructureBounds().getCenter());
					final int chunkX = center.getX() >> 4;
					final int chunkZ = center.getZ() >> 4;
					for (int dx = -SURROUNDING_CHUNKS; dx <= SURROUNDING_CHUNKS; ++dx)
					{
						for (int dz = -SURROUNDING_CHUNKS; dz <= SURROUNDING_CHUNKS; ++dz)
						{
							info.getLevel().setChunkForced(chunkX + dx, chunkZ + dz, true);
						}
					}
				}

				@Override
				public void testPassed(final GameTestInfo info, final GameTestRunner runner) { }

				@Override
				public void testFailed(final GameTestInfo info, final GameTestRunner runner)
				{
					final Throwable error = info.getError();
					// Assertion failures are skipped; only other exceptions are logged, with their
					// stack trace.
					if (error != null && !(error instanceof GameTestAssertException))
					{
						LogUtils.getLogger().error("GAMETEST_FAILURE_TRACE {}", info.getTestName(), error);
					}
				}

				@Override
				public void testAddedForRerun(final GameTestInfo original, final GameTestInfo rerun,
					final GameTestRunner runner)
				{
					// A rerun is a fresh GameTestInfo, so the listener is added again to keep
					// barrier removal, chunk loading and failure logging on retries.
					rerun.addListener(this);
				}
			};
			for (final Object entry : batches)
			{
				if (entry instanceof final GameTestBatch batch)
				{
					batch.gameTestInfos().forEach(info -> info.addListener(listener));
				}
			}
		}
		catch (ReflectiveOperationException exception)
		{
			// Any reflective failure, such as the field not being found, reaches the caller as an
			// unchecked IllegalStateException.
			throw new IllegalStateException("Pinned GameTest runner layout is incompatible", exception);
		}
	}
}

/*
 * Caches one value per scope and resamples it from a supplier once the interval has passed. It
 * also resamples when the scope or interval changes, when time goes backwards, or after clear().
 */
package com.brirera.shincolle.client;

import java.util.Objects;
import java.util.function.Supplier;

public final class TickSnapshotCache<T> {
   private Object context;
   private T snapshot;
   private long sampledAt;
   private int interval;

   public T get(Object scope, long now, int intervalTicks, Supplier<T> sample) {
      // Intervals below one tick are rejected.
      if (intervalTicks < 1) {
         throw new IllegalArgumentException("interval");
      } else {
         // Sampled at 100 with interval 20, the value is reused through 119 and resampled at 120;
         // a call at 90 resamples at once.
         if (this.snapshot == null
            || !Objects.equals(this.context, scope)
            || now < this.sampledAt
            || now - this.sampledAt >= intervalTicks
            || this.interval != intervalTicks) {
            // The supplier must not return null, because a null snapshot marks the cache as empty.
            T next = Objects.requireNonNull(sample.get());
            this.context = scope;
            this.sampledAt = now;
            this.interval = intervalTicks;
            this.snapshot = next;
         }

         return this.snapshot;
      }
   }

   /**
    * The next get() resamples whatever scope and time it is given.
    */
   public void clear() {
      this.context = null;
      this.snapshot = null;
   }
}

/*
 * Counts a carrier's aircraft as ready or airborne within a fixed capacity, with a countdown that
 * returns missing planes to ready one at a time. Launch moves a plane from ready to airborne.
 * Recover removes one from airborne and either readies it at once or starts the countdown, which
 * tick advances. Lost planes leave the count and come back only through the countdown or
 * restore(int). Ready plus airborne stays within capacity.
 */
package com.brirera.shincolle.entity.combat;

/** 艦載機庫存狀態機：待命、出擊與回收計時。 */
public final class AircraftWing {

    public enum Kind { FIGHTER, TORPEDO_BOMBER, DIVE_BOMBER }

    private final int capacity;
    private int ready;
    private int airborne;
    private int recoveryTicks;
    /**
     * Ticks between successive returns; recover and tick(int) overwrite it, always with at least
     * 1.
     */
    private int recoveryInterval = 100;

    public AircraftWing(int capacity) {
        if (capacity < 0) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
        this.ready = capacity;
    }

    public boolean launch() {
        if (ready == 0) return false;
        ready--;
        airborne++;
        return true;
    }

    /** 參數為 0 時立即回到待命；否則以該值為間隔開始回收計時。 */
    public boolean recover(int loiterTimeoutTicks) {
        if (airborne == 0 || loiterTimeoutTicks < 0) return false;
        airborne--;
        // Example: with capacity 4, ready 2 and airborne 2, recover(0) leaves 3 ready and 1
        // airborne.
        if (loiterTimeoutTicks == 0 && ready + airborne < capacity) {
            ready++;
        } else {
            recoveryInterval = Math.max(1, loiterTimeoutTicks);
            // The countdown can only lengthen: 30 ticks left with recover(100) becomes 100, while
            // 150 left stays 150.
            recoveryTicks = Math.max(recoveryTicks, recoveryInterval);
        }
        return true;
    }

    public int restore(int amount) {
        int space = Math.max(0, capacity - ready - airborne);
        int accepted = Math.min(space, Math.max(0, amount));
        ready += accepted;
        return accepted;
    }

    public boolean loseAircraft() {
        if (airborne == 0) return false;
        airborne--;
        return true;
    }

    public void tick(int recoveryIntervalTicks) {
        this.recoveryInterval = Math.max(1, recoveryIntervalTicks);
        tick();
    }

    public void tick() {
        // One plane is readied each time the countdown hits zero. The countdown restarts only
        // while room remains and otherwise stays at 0.
        if (recoveryTicks > 0 && --recoveryTicks == 0 && ready + airborne < capacity) {
            ready++;
            if (ready + airborne < capacity) recoveryTicks = recoveryInterval;
        }
    }

    public int capacity() { return capacity; }

    public int ready() { return ready; }

    public int airborne() { return airborne; }

    public int recoveryTicks() { return recoveryTicks; }

    public AircraftWing resized(int newCapacity) {
        if (newCapacity < airborne) throw new IllegalArgumentException("capacity below airborne aircraft");
        // Shrinking drops ready planes first: capacity 6 with ready 4 and airborne 2, resized to
        // 5, keeps 3 ready.
        int newReady = Math.min(newCapacity - airborne, ready);
        AircraftWing resized = restore(newCapacity, newReady, airborne, recoveryTicks);
        resized.recoveryInterval = recoveryInterval;
        return resized;
    }

    /** 由快照重建；數值不一致時拋出例外。 */
    public static AircraftWing restore(int capacity, int ready, int airborne, int recoveryTicks) {
        if (capacity < 0 || ready < 0 || airborne < 0 || ready + airborne > capacity || recoveryTicks < 0) {
            throw new IllegalArgumentException("invalid aircraft snapshot");
        }
        // The constructor starts the wing full, so the snapshot counts overwrite it.
        AircraftWing wing = new AircraftWing(capacity);
        wing.ready = ready;
        wing.airborne = airborne;
        wing.recoveryTicks = recoveryTicks;
        return wing;
    }
}

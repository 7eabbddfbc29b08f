/*
 * Tracks an emotion code from 0 to 9 and the tick it started, and on each render emits face
 * Actions to a model consumer. advanced selects the richer action set over the basic one. timed
 * and blink record the start tick lazily, choose an action from the elapsed ticks, and reset
 * emotion to 0 and startedAt to -1 when finished, so later renders see the neutral state.
 */
package com.brirera.shincolle.entity.state;

import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

/**
 * Pure face-expression timing state.  Callers provide the tick and a roll
 * operator; the resulting semantic actions are passed to the model consumer.
 */
public final class ShipFaceState {
	private int emotion;
	private int startedAt;

	public enum Action { NORMAL, BLINK_OPEN, BLINK_CLOSED, CRY, STARE_SCORN, STARE_DAMAGED, BORED, HUNGRY, ANGRY, SHY, HAPPY, DESK, BASIC_NORMAL, BASIC_CLOSED, BASIC_DAMAGED }

	public int emotion() { return emotion; }
	public int startedAt() { return startedAt; }

	public void receive(int value) {
		if (value < 0 || value > 9) throw new IllegalArgumentException("Invalid primary emotion");
		// -1 marks "not started"; timed and blink treat any value of 0 or less as unset and take
		// the current render tick as the start.
		if (value != emotion) startedAt = -1;
		emotion = value;
	}

	public void render(boolean advanced, int tick, IntUnaryOperator random, Consumer<Action> model) {
		if (!advanced) {
			switch (emotion) {
				case 1 -> blink(false, tick, model);
				// Basic mode has no cry, stare or hunger faces; these codes show the damaged face
				// instead.
				case 2, 3, 5 -> { if (startedAt <= 0) model.accept(Action.BASIC_DAMAGED); }
				case 4 -> { if (startedAt <= 0) model.accept(Action.BASIC_CLOSED); }
				// On every 120th tick, a roll result above 7 with bound 10 adds an extra blink
				// step.
				default -> { if (startedAt <= 0) model.accept(Action.BASIC_NORMAL); else blink(false, tick, model); if (tick % 120 == 0 && random.applyAsInt(10) > 7) blink(false, tick, model); }
			}
			return;
		}
		switch (emotion) {
			case 1 -> blink(true, tick, model);
			case 2 -> timed(tick, 80, Action.CRY, model);
			// Picks the stare variant from the low 11 bits of the tick; tick 1500 gives
			// STARE_DAMAGED, while tick 3000 (low bits 952) gives STARE_SCORN.
			case 3 -> timed(tick, 45, (tick & 0x7FF) > 1_024 ? Action.STARE_DAMAGED : Action.STARE_SCORN, model);
			// Hunger has no timeout; startedAt stays reset so a later emotion starts timing fresh.
			case 5 -> { model.accept(Action.HUNGRY); startedAt = -1; }
			case 6 -> timed(tick, 40, Action.ANGRY, model);
			case 7 -> timed(tick, 80, Action.SHY, model);
			case 8 -> timed(tick, 60, Action.HAPPY, model);
			case 9 -> model.accept(Action.DESK);
			default -> {
				if (emotion == 4) model.accept(Action.BORED);
				if (startedAt <= 0) { if (emotion != 4) model.accept(Action.NORMAL); }
				else blink(true, tick, model);
				if ((tick & 127) == 0 && random.applyAsInt(10) > 7) blink(true, tick, model);
			}
		}
	}

	private void timed(int tick, int maximum, Action action, Consumer<Action> model) {
		if (startedAt <= 0) startedAt = tick;
		// Example: ANGRY started at tick 100 shows through tick 140; at tick 141 elapsed is 41, so
		// it returns to NORMAL with emotion 0.
		if (tick - startedAt > maximum) { model.accept(Action.NORMAL); emotion = 0; startedAt = -1; }
		else model.accept(action);
	}

	private void blink(boolean advanced, int tick, Consumer<Action> model) {
		Action open = advanced ? Action.BLINK_OPEN : Action.BASIC_NORMAL;
		Action closed = advanced ? Action.BLINK_CLOSED : Action.BASIC_CLOSED;
		// From neutral, a blink switches the code to 1, so later renders continue it through case
		// 1.
		if (emotion == 0) { startedAt = tick; emotion = 1; model.accept(closed); }
		int elapsed = tick - startedAt;
		// Elapsed 0–10 is closed, 11–20 open, 21–25 closed, and above 25 open and finished; the
		// code returns to 0 only when it was 1.
		if (elapsed > 25) { model.accept(open); if (emotion == 1) emotion = 0; startedAt = -1; }
		else if (elapsed > 20) model.accept(closed);
		else if (elapsed > 10) model.accept(open);
		else if (elapsed > -1) model.accept(closed);
	}
}

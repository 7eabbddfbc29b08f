/*
 * Checks and applies roster edits on behalf of an acting admiral, returning a Result rather than
 * throwing for rule violations. Callers first capture a ship as a ShipIdentity. assign then checks
 * slot range, then availability and ownership, then occupancy, before moving the ship. remove
 * checks availability and ownership, then clears the ship wherever it sits.
 */
package com.brirera.shincolle.player;

import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.Objects;
import java.util.UUID;

/**
 * Pure ownership/slot transaction for roster mutations.
 * Both assignment and removal require a loaded, living playable ship owned by
 * the acting admiral.
 */
public final class FleetRosterTransaction {
  private FleetRosterTransaction() {}

  public enum Result {
    SUCCESS,
    INVALID_SLOT,
    SLOT_OCCUPIED,
    SHIP_UNAVAILABLE,
    NOT_OWNER,
    NOT_ASSIGNED
  }

  public record ShipIdentity(
      UUID shipId, UUID ownerId, boolean loadedAndAlive) {
    public ShipIdentity {
      Objects.requireNonNull(shipId, "shipId");
    }

    public static ShipIdentity of(PlayableShipEntity ship) {
      Objects.requireNonNull(ship, "ship");
      // isAlive fills loadedAndAlive, and a null owner is kept here and later rejected by
      // authorize.
      return new ShipIdentity(ship.getUUID(), ship.getOwnerUUID(), ship.isAlive());
    }
  }

  public static Result assign(
      AdmiralFleetRoster roster,
      UUID actorId,
      ShipIdentity ship,
      int fleet,
      int slot) {
    Objects.requireNonNull(roster, "roster");
    if (!AdmiralFleetRoster.isValidSlot(fleet, slot)) {
      return Result.INVALID_SLOT;
    }
    Result authorization = authorize(actorId, ship);
    if (authorization != Result.SUCCESS) {
      return authorization;
    }
    UUID occupant = roster.member(fleet, slot).orElse(null);
    // Assigning a ship to the slot it already holds passes this check, and assignUnique clears
    // that slot before placing the ship in it again.
    if (occupant != null && !occupant.equals(ship.shipId())) {
      return Result.SLOT_OCCUPIED;
    }
    roster.assignUnique(fleet, slot, ship.shipId());
    return Result.SUCCESS;
  }

  public static Result remove(
      AdmiralFleetRoster roster, UUID actorId, ShipIdentity ship) {
    Objects.requireNonNull(roster, "roster");
    Result authorization = authorize(actorId, ship);
    if (authorization != Result.SUCCESS) {
      return authorization;
    }
    // Clears every slot holding the ship; NOT_ASSIGNED means no slot held it.
    return roster.clear(ship.shipId()) ? Result.SUCCESS : Result.NOT_ASSIGNED;
  }

  private static Result authorize(UUID actorId, ShipIdentity ship) {
    // Checking ship for null here guards the ship.shipId() calls in both callers, which run only
    // after SUCCESS.
    if (actorId == null || ship == null || !ship.loadedAndAlive()) {
      return Result.SHIP_UNAVAILABLE;
    }
    if (ship.ownerId() == null || !actorId.equals(ship.ownerId())) {
      return Result.NOT_OWNER;
    }
    return Result.SUCCESS;
  }
}

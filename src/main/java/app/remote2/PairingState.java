/*
 * Names four pairing states as plain constants with no behaviour.
 */
package app.remote2;

public enum PairingState {
    PINNED,
    PAIR_CANDIDATE,
    NEEDS_PAIRING,
    IDENTITY_CHANGED
}

/*
 * Client state entered when discovery answers 410; it adds only its name to the default behaviour.
 */
package com.evriza.capptain;

final class KilledState extends DefaultState {
    KilledState(CapptainClient owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "Killed";
    }

    final private CapptainClient owner;
}

/*
 * When run, passes a ping event to the client's current state and stores whichever state it
 * returns.
 */
package com.evriza.capptain;

final class AdvanceStateTask extends DelayedTask {
    AdvanceStateTask(CapptainClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.state = owner.state.onPing();
    }

    final private CapptainClient owner;
}

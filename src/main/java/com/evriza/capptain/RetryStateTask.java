/*
 * When run, passes a server-timeout event to the client's current state and stores the state it
 * returns.
 */
package com.evriza.capptain;

final class RetryStateTask extends DelayedTask {
    RetryStateTask(CapptainClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.state = owner.state.onServerTimeout();
    }

    private CapptainClient owner;
}

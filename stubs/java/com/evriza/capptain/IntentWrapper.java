// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.content.Intent;

/** Lets an Intent be kept in a set: equal when the intents match as filters (action, data, component...). */
final class IntentWrapper {
    private final Intent intent;

    IntentWrapper(Intent intent) {
	this.intent = intent;
    }

    public boolean equals(Object o) {
	return o instanceof IntentWrapper && intent.filterEquals(((IntentWrapper) o).intent);
    }

    public int hashCode() {
	return intent.filterHashCode();
    }
}

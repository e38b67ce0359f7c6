// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A chainable step builder; the sender's states are built on it (each step gives the next one). */
public interface EventBuilder {
    EventBuilder returnSelf();

    EventBuilder withTimestamp(Event topic, long luid);

    EventBuilder withPayload(Payload payload);

    EventBuilder withThreeStrings(String first, String second, String third);

    EventBuilder withOtherThreeStrings(String first, String second, String third);

    EventBuilder withString(String s);

    EventBuilder mark();

    EventBuilder begin();

    EventBuilder open();

    EventBuilder close();

    EventBuilder flush();

    EventBuilder end();

    EventBuilder withStringAndInt(String s1, int s2);

    EventBuilder reset();

    EventBuilder clear();

    EventBuilder skip();
}

package com.evriza.capptain;

/**
 * An abstract base implementation for a message builder, where each method
 * does nothing and returns a reference to itself, so subclasses only
 * override the steps they need.
 */
abstract class BaseChainableBuilder implements EventBuilder {

	/**
	 * Every step returns this, so calls can be chained, and a step a subclass does not override
	 * leaves the message unchanged.
	 */
	@Override
	public EventBuilder returnSelf() { return this; }

	@Override
	public EventBuilder withTimestamp(final Event topic, final long luid) { return this; }

	@Override
	public EventBuilder withPayload(final Payload payload) { return this; }

	@Override
	public EventBuilder withThreeStrings(String first, String second, String third) { return this; }

	@Override
	public EventBuilder withOtherThreeStrings(String first, String second, String third) { return this; }

	@Override
	public EventBuilder withString(String s) { return this; }

	@Override
	public EventBuilder mark() { return this; }

	@Override
	public EventBuilder begin() { return this; }

	@Override
	public EventBuilder open() { return this; }

	@Override
	public EventBuilder close() { return this; }

	@Override
	public EventBuilder flush() { return this; }

	@Override
	public EventBuilder end() { return this; }
	
	@Override
	public EventBuilder withStringAndInt(String s1, int s2) { return this; }

	@Override
	public EventBuilder reset() { return this; }

	@Override
	public EventBuilder clear() { return this; }

	@Override
	public EventBuilder skip() { return this; }

}

package com.ebay.redlaser.utils;

/**
 * Command is a trivial helper interface for callbacks that take no arguments
 * and return no value.
 */
public interface Command {
	
	/**
	 * This is a shared do-nothing instance for callers that need a Command.
	 */
	public static final Command NO_OP = new Command() {
		public void execute() { /* no operation */}};

	/**
	 * Basically a no-argument, no-return-value void function
	 */
	public void execute();
		

}

/*
 * Holds one queued step as a command word and its argument, both public and mutable. Because
 * equals and hashCode read these fields, changing them while the item sits in a hash-based
 * collection would leave it filed under its old hash.
 */
package com.welnelin.flashify;

/**
 * Equality and hashCode both use argument and command, and both treat null fields as equal to
 * each other.
 */
class QueueItem {
	
	public QueueItem(String command, String argument) {
		this.command = command;
		this.argument = argument;
	}
	
	public String command;
	public String argument;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueueItem other = (QueueItem) obj;
		if (argument == null) {
			if (other.argument != null)
				return false;
		} else if (!argument.equals(other.argument))
			return false;
		if (command == null) {
			if (other.command != null)
				return false;
		} else if (!command.equals(other.command))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses a 31-based mix. For example, with both fields null the result is 31 * (31 * 1 + 0)
		// + 0 = 961.
		result = prime * result + ((argument == null) ? 0 : argument.hashCode());
		result = prime * result + ((command == null) ? 0 : command.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// A null field prints as "null", for example "install null".
		return command + " " + argument;
	}

}

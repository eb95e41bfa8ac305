/*
 * Declares one parameterless callback that returns a Boolean result.
 */
package com.solvovex.rsmc;

public interface ReviewJs{
	Boolean returnJs();
}

/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

public interface ParentalInterface
{
	ParentalInterface getParent();
}

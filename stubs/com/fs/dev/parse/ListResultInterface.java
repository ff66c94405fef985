/*
 * Stand-in for the maker's rule library (com.fs.dev.parse): a small working replacement with the
 * members the monitors call.
 */
package com.fs.dev.parse;

import java.util.List;

public interface ListResultInterface
{
	List getListResults(String card);
}

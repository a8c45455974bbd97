/* Stand-in for the host platform: the comparators that criteria use. */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int IN = 8;
}

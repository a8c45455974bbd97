/* Stand-in for the host platform: a data object built up by the caller before it is written. */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}

/* Small stand-in for the persistence framework's class Criteria. */
package com.adventnet.ds.query;

public class Criteria {
}

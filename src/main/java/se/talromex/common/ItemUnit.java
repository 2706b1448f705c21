/*
 * Fixed set of units in which an item quantity is expressed.
 */
package se.talromex.common;

public enum ItemUnit {
	HOURS,
	KM,
	ITEMS,
	MONEY,
	DAY,
	MONTH,
	KG,
	GRAM,
	TON,
	METER,
	MM,
	M2,
	M3,
	LITRE,
	ROLL,
	LOAD,
	PKT,
	HA,
	BBL
}

/*
 * Fuel kinds, each paired with a lowercase key that toString returns, so DIESEL prints as "diesel"
 * rather than as its constant name.
 */
package it.fenbetra.mycars.Models;

public enum FuelType {
	
	GASOLINE("gasoline"),
	GASOLINE_GPL("gasoline_gpl"),
	GASOLINE_METHANE("gasoline_methane"),
    GASOLINE_ELECTRIC("gasoline_electric"),
	DIESEL("diesel"),
    ELECTRIC("electric"),
	OTHER("other");
	
	private final String name;       

	FuelType(String s) {
	    name = s;
	}

	@Override
	public final String toString() {
	   return this.name;
	}
	
}

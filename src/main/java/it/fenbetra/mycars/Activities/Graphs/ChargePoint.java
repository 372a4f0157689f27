package it.fenbetra.mycars.Activities.Graphs;

/**
 * Class representing one refuel point, used for graph calculations.
 */
public final class ChargePoint {
	/**
	 * Creation date
	 */
	long date;
	/**
	 * Price of fuel
	 */
	float price;
	/**
	 * Tank the refuel went into
	 */
	int tank;
}

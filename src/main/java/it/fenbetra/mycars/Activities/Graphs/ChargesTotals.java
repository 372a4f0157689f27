package it.fenbetra.mycars.Activities.Graphs;

import java.util.HashMap;
import java.util.Map;

/**
 * Charge totals of one month, one per charge type 1 to 12 (the order of R.array.charges and
 * GraphsCharges.colors), plus the type 12 amounts summed by description.
 */
public final class ChargesTotals {
	/**
	 * First millisecond of the month
	 */
	long monthStart;
	float refuelTotal, type2Total, type3Total, type4Total, type5Total, type6Total, type7Total,
			type8Total, type9Total, type10Total, type11Total, otherTotal;
	/**
	 * Type 12 totals by description
	 */
	Map<String, Float> otherByDescription = new HashMap<>();
}

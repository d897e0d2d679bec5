/*
 * Location criteria preset asking for fine accuracy and low power, with no altitude or bearing
 * needed and cost allowed, and holding the owner passed in.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.location.Criteria;

class MapItem$2 extends Criteria {
	final MapOwner owner;

	MapItem$2(final MapOwner owner) {
		super();
		this.owner = owner;

		setAccuracy(Criteria.ACCURACY_FINE);
		setAltitudeRequired(false);
		setBearingRequired(false);
		setCostAllowed(true);
		setPowerRequirement(Criteria.POWER_LOW);
	}
}

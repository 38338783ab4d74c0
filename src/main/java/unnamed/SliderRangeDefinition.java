/*
 * Holds one slider range's value, step, limit and texts; equals compares only value and step, and
 * greaterThan compares only value.
 */
package unnamed;

public class SliderRangeDefinition {

	double rangeValue;
	double rangeStep;
	double rangeLimit;
	String label;
	String description;

	public SliderRangeDefinition() {
	}

	public boolean equals(SliderRangeDefinition def) {
		if ((def.rangeValue == rangeValue) && (def.rangeStep == rangeStep)) {
			return true;
		}
		return false;
	}

	public boolean greaterThan(SliderRangeDefinition def) {
		if (rangeValue > def.rangeValue)
			return true;
		return false;
	}
}

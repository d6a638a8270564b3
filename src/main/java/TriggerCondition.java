/**
 * Tests one quest condition by type and returns 1 when met, else 0: counters against threshold or
 * target, the clock, the item count for x2, or current against longValue.
 */
final class TriggerCondition {

	int type;
	int threshold;
	int target;
	int current;
	int x0;
	int x1;
	int x2 = 0;
	String key;
	long longValue;

	TriggerCondition(Sequence quest) {
	}

	public final int isSatisfied() {

		int ok = 0;
		if (type == 0) {
			if (current >= threshold) {
				ok = 1;
			}
		} else if (type == 1) {
			if (current == target) {
				ok = 1;
			}
		} else if (type == 3) {
			if (current == target) {
				ok = 1;
			}
		} else if (type == 4) {
			// E.g. threshold 5 passes current 4999 but not 5000.
			if (current / 1000 < threshold) {
				ok = 1;
			}
		} else if (type == 5) {
			// threshold is in seconds.
			if (System.currentTimeMillis() > threshold * 1000L) {
				ok = 1;
			}
		} else if (type == 2) {
			if (GameCanvas.getItemCount(x2) >= threshold) {
				ok = 1;
			}
		} else if (type == 6) {
			if (current > longValue) {
				ok = 1;
			}
		}
		return ok;
	}
}

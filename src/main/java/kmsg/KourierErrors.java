/*
 * Queues KourierError objects in a KList; hasErrors is true whenever that queue holds at least one
 * entry.
 */
package kmsg;

public class KourierErrors extends KList {

	public void addError(KourierError err) {
		super.add(err);
	}

	public KourierError pullError() {
		return (KourierError) super.pull();
	}

	public boolean hasErrors() {
		if (super.empty() == true) {
			return false;
		}

		return true;
	}
}

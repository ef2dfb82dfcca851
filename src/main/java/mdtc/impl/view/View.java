/*
 * Immutable view record holding an id plus the start and end values given at construction,
 * returned unchanged through IView.
 */
package mdtc.impl.view;

import mdtc.api.transaction.core.IView;

public class View implements IView {

	private final long start;
	private final long end;
	private final int id;

	public View(long start, long end, int id) {
		this.start = start;
		this.end = end;
		this.id = id;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public long getViewStart() {
		return start;
	}

	@Override
	public long getViewEnd() {
		return end;
	}
}

package mdtc.api.transaction.core;

/**
 * A view is a numbered time window bounded by start and end timestamps.
 */
public interface IView {

	/**
	 * return the ID of the view
	 */
	public int getID();

	/**
	 * return the start timestamp of the view
	 */
	long getViewStart();
	
	/**
	 * return the end timestamp of the view
	 */
	long getViewEnd();
}

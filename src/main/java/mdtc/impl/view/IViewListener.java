package mdtc.impl.view;

import mdtc.api.transaction.core.IView;

/**
 * Execute method when view becomes expired
 */
public interface IViewListener {
	
	public void onViewChanged(IView newView);

    /**
     * Called once per view period on the manager thread with getCurrentView().
     */
    public void onGCDependency(IView expiredView);
}

/*
 * Tracks one search at a time across threads. The search announces batches with prepareResults,
 * delivers them with showResults, and ends with finishSearch or stopSearch; every state method is
 * synchronized. Hit batches reach the Swing event thread through AddHitsTask. Once the search goes
 * idle, a SearchResultsUpdater carrying the options and hit total is queued.
 */
package com.xk72.charles.gui.find;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Responsible for listening to search events for a SearchTask and forwarding on any discovered hits to the display.
 */
final class SearchResultListener implements SearchCallback {
    private FindOptions options;
    /**
     * The search ends normally only after finishSearch has run and the delivered batch count
     * equals the announced count.
     */
    private int pendingBatches;
	private int completedBatches;
	private int totalHits;
	/**
	 * True while no search runs; isCancelled returns it too, so an idle listener reads as
	 * cancelled.
	 */
	private boolean idle;
	private boolean phasesComplete;
    final AdvancedFindDialog dialog;
    
    SearchResultListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
        pendingBatches = 0;
        completedBatches = 0;
        totalHits = 0;
        idle = true;
    }

    @Override
	public final synchronized void startSearch(FindOptions options) {
    	// A new search may start only after the previous one has gone idle.
    	if (!idle) throw new IllegalStateException("Already searching.");
		this.options = options;
		pendingBatches = 0;
		completedBatches = 0;
		totalHits = 0;
		idle = false;
		phasesComplete = false;
	}
    
    @Override
    public final synchronized void stopSearch() {
		idle = true;
		phasesComplete = true;
		notifyFinished();
    }

    @Override
	public final synchronized boolean isCancelled() {
    	return idle;
    }
    
    @Override
	public final synchronized void finishSearch() {
    	if (phasesComplete) throw new IllegalStateException("Search phases already complete");
    	phasesComplete = true;
		// If batches are still outstanding, the showResults call that delivers the last one ends
		// the search instead.
		if (completedBatches == pendingBatches) {
			idle = true;
			notifyFinished();
		}
	}

    @Override
	public final synchronized void prepareResults() {
    	if (phasesComplete) throw new IllegalStateException("Search phases already complete");
		pendingBatches++;
	}
    
    @Override
    public final synchronized void showResults(List<ModelNodeHit> hits) {
    	if (idle) return;
        
    	// The limit is checked against the total before each batch, so the total can pass 100000;
    	// the next batch after that is dropped and the search ends.
    	if (totalHits < 100000) {
	        totalHits += hits.size();
	        SwingUtilities.invokeLater(new AddHitsTask(this, hits));
	        completedBatches++;
	        if (phasesComplete && completedBatches == pendingBatches) idle = true;
    	} else {
    		// End early.
    		idle = true;
    	}
    	if (idle) notifyFinished();
    }
    
    private void notifyFinished() {
		final FindOptions currentOptions = options;
		final int count = totalHits;
		SwingUtilities.invokeLater(new SearchResultsUpdater(this, currentOptions, count));
	}
}

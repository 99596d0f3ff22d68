/*
 * Callbacks a search uses: start, stop, cancellation polling, result preparation, delivery of hit
 * lists and finish.
 */
package com.xk72.charles.gui.find;

import java.util.List;

public interface SearchCallback {
   public void startSearch(FindOptions options);

   public void stopSearch();

   public boolean isCancelled();

   public void prepareResults();

   public void showResults(List<ModelNodeHit> results);

   public void finishSearch();
}

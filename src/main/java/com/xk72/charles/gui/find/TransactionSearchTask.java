/*
 * Searches one transaction node for the shared pattern and reports the hits. run checks, in a
 * fixed order, each part the search flags select: the transaction's string form (16), request
 * header (1), request body (2), response header (4) and response body (8). addMatches adds a
 * ModelNodeHit for each non-empty match. The outer finally calls showResults once per run, with an
 * empty list when nothing matched, the task was cancelled or it was interrupted while waiting for
 * a permit.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

final class TransactionSearchTask implements Runnable {
   private SearchNodeVisitor search;
   /**
    * One Matcher per task, built from the shared pattern and reset for each part, since a Matcher
    * holds match state.
    */
   private final Matcher matcher;
   private Transaction transaction;
   /**
    * Stays null until the first non-empty match, so a transaction with no hits allocates no list.
    */
   private List<ModelNodeHit> hits;
   private ModelNode node;

   TransactionSearchTask(SearchNodeVisitor search, Transaction transaction, ModelNode node) {
      this.search = search;
      this.transaction = transaction;
      this.node = node;
      this.matcher = search.pattern.matcher("");
      this.hits = null;
   }

   @Override
   public final void run() {
      try {
         if (!this.search.callback.isCancelled()) {
            boolean isConnect = "CONNECT".equals(this.transaction.getMethod());
            // large transactions are searched under a limited number of permits
            boolean permitted = this.transaction.getTotalSize() > 1048576L;
            // The threshold 1048576 is 1024 × 1024; smaller transactions run without a permit.
            if (permitted) {
               try {
                  SearchTask.SEARCH_SEMAPHORE.acquire();
               } catch (InterruptedException e) {
                  return;
               }
            }

            try {
               // Checked again after the permit because waiting for one can outlast a
               // cancellation.
               if (this.search.callback.isCancelled()) {
                  return;
               }

               if ((this.search.flags & 16) != 0) {
                  this.addMatches(this.node, 16, this.transaction.toString());
               }

               if (this.transaction.getRequestHeader() != null && (this.search.flags & 1) != 0) {
                  this.addMatches(this.node, 1, this.transaction.getRequestHeader().toString());
               }

               boolean decoded;
               // CONNECT tunnels are never body-searched. A body is searched unless isSkippable is
               // true for its content type, that is null, binary or not text. Decode failures are
               // ignored and that body adds no hits.
               if (this.transaction.hasRequestBody() && (this.search.flags & 2) != 0 && !isConnect) {
                  decoded = !isSkippable(BodyDecoder.resolveContentType(this.transaction.getRequestHeader(), true, this.transaction.getPath()));
                  if (decoded) {
                     try {
                        this.addMatches(
                           this.node, 2, BodyDecoder.decodeText(this.transaction.getRequestHeader(), this.transaction.getDecodedRequestBody())
                        );
                     } catch (IOException e) {
                     }
                  }
               }

               if (this.transaction.getResponseHeader() != null && (this.search.flags & 4) != 0) {
                  this.addMatches(this.node, 4, this.transaction.getResponseHeader().toString());
               }

               if (this.transaction.hasResponseBody() && (this.search.flags & 8) != 0 && !isConnect) {
                  decoded = !isSkippable(BodyDecoder.resolveContentType(this.transaction.getResponseHeader(), false, this.transaction.getPath()));
                  if (decoded) {
                     try {
                        this.addMatches(
                           this.node, 8, BodyDecoder.decodeText(this.transaction.getResponseHeader(), this.transaction.getDecodedResponseBody())
                        );
                     } catch (IOException e) {
                     }
                  }
               }
            } finally {
               // Released only when acquired. Doing it in finally means an exception during
               // matching still frees the permit.
               if (permitted) {
                  SearchTask.SEARCH_SEMAPHORE.release();
               }
            }
         }
      } finally {
         if (this.hits == null) {
            this.search.callback.showResults(Collections.emptyList());
         } else {
            this.search.callback.showResults(this.hits);
         }
      }
   }

   private static boolean isSkippable(String contentType) {
      if (contentType == null) {
         return true;
      } else {
         return BodyDecoder.isBinary(contentType)
            ? true
            : (!BodyDecoder.isTextual(contentType) ? true : false);
      }
   }

   private void addMatches(ModelNode node, int where, String text) {
      // reset binds the matcher to this part's text and clears the previous part's position.
      this.matcher.reset(text);

      while (this.matcher.find()) {
         int start = this.matcher.start();
         int end = this.matcher.end();
         // Zero-length matches are dropped. For example, x* against "ab" matches empty at 0, 1 and
         // 2 and adds no hit, while against "axb" only the 1..2 match is kept.
         if (end > start) {
            if (this.hits == null) {
               this.hits = new ArrayList<>();
            }

            this.hits.add(new ModelNodeHit(node, where, start, end, text));
         }
      }
   }
}

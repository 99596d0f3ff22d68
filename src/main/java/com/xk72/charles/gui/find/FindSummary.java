/*
 * Describes one finished find as a line of Swing HTML: the search text, then the scope in italics,
 * then the searched parts in parentheses, then the result count in bold. The where value is read
 * as a bit mask: 1 request header, 2 request body, 4 response header, 8 response body and 16 urls.
 * TransactionSearchTask tests these same bits. Each optional part goes through wrapText, so an
 * empty description adds nothing, not even its spacing or tags.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.NumberFormatter;

public final class FindSummary {
   private final FindOptions options;
   private final int resultCount;

   public FindSummary(FindOptions options, int resultCount) {
      this.options = options;
      this.resultCount = resultCount;
   }

   /**
    * Returns only the text, without scope, mask or count. A history entry therefore compares equal
    * to the same typed text whatever options it was found with, as SearchActionListener relies on.
    */
   public final String getSearchText() {
      return options.getText();
   }

   public final FindOptions getOptions() {
      return options;
   }

   @Override
   public final String toString() {
      StringBuilder text = new StringBuilder("<html>").append(options.getText());
      String scopeDesc;
      // SESSION gives an empty string, so a whole-session search shows no scope. PATH keeps its
      // leading space, so a path p renders as "&nbsp;<i> in p</i>".
      switch (options.getScope()) {
         case SESSION:
            scopeDesc = "";
            break;
         case PATH:
            scopeDesc = " in " + options.getPath();
            break;
         case SELECTION:
            scopeDesc = " in current selection";
            break;
         default:
            scopeDesc = "recognised scope";
      }

      text.append(wrapText("<i>", scopeDesc, "</i>"));
      String whereDesc;
      // Each case names the bits set in the mask, merging pairs: 3 (1|2) is "requests", 5 (1|4)
      // "headers", 10 (2|8) "bodies" and 12 (4|8) "responses". So 22 (16|4|2) reads "urls, req
      // body, resp header". 31 sets all five bits and gives an empty string, so a search of
      // everything shows no parentheses. 0 and anything above 31 fall to the default.
      switch (options.getWhere()) {
         case 1:
            whereDesc = "req header";
            break;
         case 2:
            whereDesc = "req body";
            break;
         case 3:
            whereDesc = "requests";
            break;
         case 4:
            whereDesc = "resp header";
            break;
         case 5:
            whereDesc = "headers";
            break;
         case 6:
            whereDesc = "req body, resp header";
            break;
         case 7:
            whereDesc = "requests, resp header";
            break;
         case 8:
            whereDesc = "resp body";
            break;
         case 9:
            whereDesc = "req header, resp body";
            break;
         case 10:
            whereDesc = "bodies";
            break;
         case 11:
            whereDesc = "requests, resp body";
            break;
         case 12:
            whereDesc = "responses";
            break;
         case 13:
            whereDesc = "req header, responses";
            break;
         case 14:
            whereDesc = "req body, responses";
            break;
         case 15:
            whereDesc = "requests, responses";
            break;
         case 16:
            whereDesc = "urls";
            break;
         case 17:
            whereDesc = "urls, req header";
            break;
         case 18:
            whereDesc = "urls, req body";
            break;
         case 19:
            whereDesc = "urls, requests";
            break;
         case 20:
            whereDesc = "urls, resp header";
            break;
         case 21:
            whereDesc = "urls, headers";
            break;
         case 22:
            whereDesc = "urls, req body, resp header";
            break;
         case 23:
            whereDesc = "urls, requests, resp header";
            break;
         case 24:
            whereDesc = "urls, resp body";
            break;
         case 25:
            whereDesc = "urls, req header, resp body";
            break;
         case 26:
            whereDesc = "urls, bodies";
            break;
         case 27:
            whereDesc = "urls, requests, resp body";
            break;
         case 28:
            whereDesc = "urls, responses";
            break;
         case 29:
            whereDesc = "urls, req header, responses";
            break;
         case 30:
            whereDesc = "urls, req body, responses";
            break;
         case 31:
            whereDesc = "";
            break;
         default:
            whereDesc = "unrecognised where mask";
      }

      text.append(wrapText("(", whereDesc, ")"));
      // Counts above 100000 show the formatted cap after "more than" instead of the real number,
      // matching the status text in SearchResultsUpdater. For example, 250000 becomes "more than "
      // + format(100000) + " results".
      text.append(
         wrapText(
            "<b>",
            this.resultCount > 100000
               ? new StringBuilder("more than ").append(NumberFormatter.getInstance().format(100000L)).append(" results").toString()
               : NumberFormatter.getInstance().format(this.resultCount) + " results",
            "</b>"
         )
      );
      return text.append("</html>").toString();
   }

   private static String describeCount(int count) {
      return count > 100000
         ? new StringBuilder("more than ").append(NumberFormatter.getInstance().format(100000L)).append(" results").toString()
         : NumberFormatter.getInstance().format(count) + " results";
   }

   /**
    * An empty input is returned unchanged, so that part disappears. Otherwise a non-breaking space
    * separates it from the previous part, e.g. ("(", "urls", ")") gives "&nbsp;(urls)".
    */
   private static String wrapText(String htmlOn, String text, String htmlOff) {
      return text.isEmpty() ? text : "&nbsp;" + htmlOn + text + htmlOff;
   }

   private static String describeScope(FindOptions.Scope scope, String path) {
      switch (scope) {
         case SESSION:
            return "";
         case PATH:
            return " in " + path;
         case SELECTION:
            return " in current selection";
         default:
            return "recognised scope";
      }
   }

   private static String describeWhere(int where) {
      switch (where) {
         case 1:
            return "req header";
         case 2:
            return "req body";
         case 3:
            return "requests";
         case 4:
            return "resp header";
         case 5:
            return "headers";
         case 6:
            return "req body, resp header";
         case 7:
            return "requests, resp header";
         case 8:
            return "resp body";
         case 9:
            return "req header, resp body";
         case 10:
            return "bodies";
         case 11:
            return "requests, resp body";
         case 12:
            return "responses";
         case 13:
            return "req header, responses";
         case 14:
            return "req body, responses";
         case 15:
            return "requests, responses";
         case 16:
            return "urls";
         case 17:
            return "urls, req header";
         case 18:
            return "urls, req body";
         case 19:
            return "urls, requests";
         case 20:
            return "urls, resp header";
         case 21:
            return "urls, headers";
         case 22:
            return "urls, req body, resp header";
         case 23:
            return "urls, requests, resp header";
         case 24:
            return "urls, resp body";
         case 25:
            return "urls, req header, resp body";
         case 26:
            return "urls, bodies";
         case 27:
            return "urls, requests, resp body";
         case 28:
            return "urls, responses";
         case 29:
            return "urls, req header, responses";
         case 30:
            return "urls, req body, responses";
         case 31:
            return "";
         default:
            return "unrecognised where mask";
      }
   }
}

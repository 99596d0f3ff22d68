/*
 * Runs one search over a node tree on the calling thread. It starts the callback, compiles the
 * options into one regex, and walks the tree with a SearchNodeVisitor that reports hits to the
 * callback. A null root or an empty query stops the search at once. Any RuntimeException stops the
 * search before it is rethrown.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Responsible for searching a tree of nodes for hits and reporting them back to a SearchCallback.
 */
public final class SearchTask {
	private static int MAX_HITS = 100000;

    /**
     * The pool has 8 core threads, up to 16 threads, 60 seconds of idle time for extra threads,
     * and a queue of 8 tasks; when the queue and threads are all full, the submitting thread runs
     * the task itself.
     */
    static final ExecutorService SEARCH_EXECUTOR = new ThreadPoolExecutor(
			8, 16, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(8),
			new FindThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy()
		);
	/**
	 * Two permits, handed out in arrival order.
	 */
	static final Semaphore SEARCH_SEMAPHORE = new Semaphore(2, true);

	private final SearchCallback listener;
    private final FindOptions options;
    private final ModelNode rootNode;
    
    public SearchTask(SearchCallback listener, FindOptions options, ModelNode rootNode) {
    	this.listener = listener;
        this.options = options;
        this.rootNode = rootNode;
    }
    
    /**
     * Perform the search on the root node and its children.
     */
    public final void execute() {
    	// startSearch comes first even for an empty query, so the stopSearch below pairs with it.
    	listener.startSearch(options);

    	String text = options.getText();
        if(this.rootNode == null || text == null || text.isEmpty()) {
        	listener.stopSearch();
    		return;
        } 
        
        try {
	        boolean regex = options.isRegex();
	        boolean caseSensitive = options.getCaseSensitive();
	        boolean wholeWord = options.isWholeWord();
	
	        Pattern pattern = compilePattern(text, regex, caseSensitive, wholeWord);
	        // The path filter applies only in PATH scope; every other scope passes null.
	        SearchNodeVisitor visitor = new SearchNodeVisitor(
	        		options.getScope() == FindOptions.Scope.PATH ? options.getPath() : null, 
	        		pattern, options.getWhere(), this.listener);
	        visitor.accept(this.rootNode);
	        
	        // Marks that no more batches will be announced.
	        listener.finishSearch();
        } catch(final RuntimeException ex) {
            listener.stopSearch();
           throw ex;
        }
    }
    
    /**
     * For example, text a.b that is not a regex, with whole word on and case ignored, becomes
     * \b\Qa.b\E\b with MULTILINE, CASE_INSENSITIVE and UNICODE_CASE set.
     */
    private static Pattern compilePattern(String text, boolean regex, boolean caseSensitive, boolean wholeWord) {
    	StringBuffer buf = new StringBuffer(text.length() + 8);
        
        if(wholeWord) {
        	buf.append('\\').append('b');
        }
        
        if(regex) {
            // The non-capturing group keeps the word boundaries around every alternative; for
            // example, a|b becomes (?:a|b).
            buf.append("(?:").append(text).append(')');
        } else {
            buf.append(Pattern.quote(text));
        }
        
        if(wholeWord) {
        	buf.append('\\').append('b');
        }
        
        // MULTILINE is always set, so ^ and $ match at each line.
        int flags = caseSensitive ? Pattern.MULTILINE : Pattern.MULTILINE | Pattern.CASE_INSENSITIVE |
            Pattern.UNICODE_CASE;
        
        return Pattern.compile(buf.toString(), flags);
    }

}

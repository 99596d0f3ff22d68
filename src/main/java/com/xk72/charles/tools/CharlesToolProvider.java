package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.CharlesTool;

import java.util.List;

/**
 * Service provider through which plugins supply tools. A null entry in the list separates groups
 * of tools.
 */
public interface CharlesToolProvider {

    /**
     * The list order is kept, and a null entry marks a break between groups.
     */
    List<CharlesTool> getTools();
}

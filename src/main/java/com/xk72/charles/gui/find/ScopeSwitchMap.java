/*
 * Lookup table from each FindOptions.Scope ordinal to a case number: PATH 1, SELECTION 2, SESSION
 * 3. Any slot that is not set stays 0.
 */
package com.xk72.charles.gui.find;

// Maps scope constants to the case indices used when switching on a scope.
final class ScopeSwitchMap {
    static final int[] $SwitchMap$com$xk72$charles$gui$find$FindOptions$Scope = new int[FindOptions.Scope.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for one constant leaves only that slot
        // at 0.
        try {
            $SwitchMap$com$xk72$charles$gui$find$FindOptions$Scope[FindOptions.Scope.PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$xk72$charles$gui$find$FindOptions$Scope[FindOptions.Scope.SELECTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$xk72$charles$gui$find$FindOptions$Scope[FindOptions.Scope.SESSION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}

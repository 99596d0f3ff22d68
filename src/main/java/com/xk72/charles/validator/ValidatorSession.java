package com.xk72.charles.validator;

import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;

/**
 * Session holding the validator results, each filed under the host and path of its source
 * transaction.
 */
public class ValidatorSession extends Session {
    private static final long serialVersionUID = 1L;

    public void addValidatorTransaction(ValidatorTransaction transaction) {
        Path path = makePathFor(transaction.getSource());
        path.addChild(transaction);
        // Marks the session as changed, so the added result counts as unsaved.
        setDirty(true);
    }
}

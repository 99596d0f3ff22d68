package com.xk72.charles.validator;

import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List of transactions in which no two have the same response body, so identical content is
 * validated once.
 */
final class UniqueTransactionResponseList extends ArrayList<Transaction> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(Transaction transaction) {
        for (Transaction existing : this) {
            // Arrays.equals treats two null bodies as equal, so only the first transaction without
            // a body is kept. A false return leaves the list unchanged.
            if (existing == transaction || Arrays.equals(existing.getResponseBody(), transaction.getResponseBody())) {
                return false;
            }
        }
        return super.add(transaction);
    }
}

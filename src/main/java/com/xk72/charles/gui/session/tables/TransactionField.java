package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.session.TransactionSummary;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.SourceAware;
import com.xk72.charles.model.Transaction;

import java.util.Date;

/**
 * The columns of the sequence table, in column order: a short name for the header, a full name for
 * the column menu, the value class that picks the renderer, and how the value is read from a
 * transaction. Only the notes can be edited.
 */
public enum TransactionField {
  /**
   * ICON's value is the transaction itself. getDecoratedTransactionValue returns the row's own
   * node for it instead.
   */
  ICON("", "Icon", Transaction.class) {
    @Override
    public Object get(Transaction transaction) {
      return transaction;
    }
  },
  HTTP_STATUS("Code", "Response Code", Integer.class) {
    @Override
    public Object get(Transaction transaction) {
      // A status of 0 or less gives null, so the cell is empty rather than showing 0.
      return transaction.getResponseStatus() > 0 ? Integer.valueOf(transaction.getResponseStatus()) : null;
    }
  },
  HTTP_METHOD("Method", "Method", String.class) {
    @Override
    public Object get(Transaction transaction) {
      return transaction.getMethod();
    }
  },
  HOST("Host", "Host", String.class) {
    @Override
    public Object get(Transaction transaction) {
      return transaction.getHost();
    }
  },
  PATH("Path", "Path", String.class) {
    @Override
    public Object get(Transaction transaction) {
      return transaction.getFile();
    }
  },
  REQUEST_TIME("Start", "Start Time", Date.class) {
    @Override
    public Object get(Transaction transaction) {
      return transaction.getStartTime();
    }
  },
  DURATION("Duration", "Duration", Long.class) {
    @Override
    public Object get(Transaction transaction) {
      // Boxed as Long to match the declared Long type, which the Duration renderer renders.
      return Long.valueOf(transaction.getDuration());
    }
  },
  TOTAL_SIZE("Size", "Size", SizeValue.class) {
    @Override
    public Object get(Transaction transaction) {
      // A new SizeValue wraps the total size on each read.
      return new SizeValue(transaction.getTotalSize());
    }
  },
  STATUS("Status", "Status", String.class) {
    @Override
    public Object get(Transaction transaction) {
      return Transaction.describeStatus(transaction.getStatus());
    }
  },
  INFO("Info", "Info", Object.class) {
    @Override
    public Object get(Transaction transaction) {
      return TransactionSummary.getSummary(transaction);
    }
  },
  NOTES("Notes", "Notes", String.class) {
    @Override
    public Object get(Transaction transaction) {
      return transaction.getNotes();
    }

    @Override
    public boolean isEditable(ModelNode node) {
      // Only Transaction rows accept notes. Other nodes stay read-only even in this column.
      return node instanceof Transaction;
    }

    @Override
    public void setValue(Object value, ModelNode node) {
      // A null value clears the notes. Any other value is stored as its toString.
      if (node instanceof Transaction) {
        ((Transaction) node).setNotes(value != null ? value.toString() : null);
      }
    }
  };

  private final String name;
  private final String fullName;
  private final Class<?> type;

  /**
   * The order of the constants is the column order, so reordering them reorders the table.
   */
  private TransactionField(String name, String fullName, Class<?> type) {
    this.name = name;
    this.fullName = fullName;
    this.type = type;
  }

  public abstract Object get(Transaction transaction);

  public final String getName() {
    return name;
  }

  public final String getFullName() {
    return fullName;
  }

  public final Class<?> getType() {
    return type;
  }

  /**
   * Columns are read-only by default, and the default setValue does nothing.
   */
  public boolean isEditable(ModelNode node) {
    return false;
  }

  public void setValue(Object value, ModelNode node) {
  }

  /**
   * A row that stands for another transaction (such as an edited copy) shows that transaction's
   * values, but its own icon.
   */
  public final Object getDecoratedTransactionValue(SourceAware node) {
    if (this == ICON) {
      return node;
    }
    // A row without a source shows null in every column except ICON.
    return node.getSource() != null ? get(node.getSource()) : null;
  }
}

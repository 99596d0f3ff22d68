/*
 * Tree viewer for JSON carried in an X-JSON header instead of the body. acceptsTransaction and
 * buildView both read that header, trim it and drop one enclosing pair of parentheses.
 * acceptsTransaction also test-parses the result with logError, so the tab is offered only for
 * headers that parse.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import org.json.JSONException;

public final class JsonHeaderViewer extends AbstractJSONTreeViewer
{
  private static final String headerName = "X-JSON";

  @Override
  public final int getTabOrder()
  {
    return 70;
  }

  private static String stripComments(String result)
  {
    // Trims the value and removes one outer pair of parentheses, so " ({\"a\":1}) " becomes
    // {"a":1}. Any inner pairs stay.
    result = result.trim();
    if (result.startsWith("(") && result.endsWith(")"))
    {
      result = result.substring(1, result.length() - 1);
    }
    return result;
  }

  @Override
  public final boolean acceptsTransaction(Transaction transaction, final int messageType)
  {
    Fields header;
    if ((header = FieldsProvider.getHeaders(transaction, messageType)) != null)
    {
      if (header.getField(headerName) != null)
      {
        String output;
        try
        {
          output = header.getField(headerName);
          // The parse result is discarded; only whether the parse throws matters.
          logError(stripComments(output));
          return true;
        } catch (JSONException e)
        {
          return false;
        }
      } else
        return false;
    } else
      return false;
  }

  @Override
  public final String getTitle()
  {
    return "JSON Header";
  }

  @Override
  public final int getCapabilities()
  {
    return 4;
  }

  @Override
  public final ViewResult buildView(Transaction transaction, final int messageType)
  {
    Fields header;
    if ((header = FieldsProvider.getHeaders(transaction, messageType)) != null)
    {
      return buildViewer(transaction, messageType, stripComments(header.getField(headerName)));
    } else
      return null;
  }

}

/*
 * Shows a JSON-RPC exchange as a tree table of its method call. acceptsTransaction requires the
 * request to pass the JSON check and to parse as an object with a method member. buildView parses
 * both bodies, gathers method, params, result and error into one RpcMethod in an RPCMethodList,
 * and shows it through RpcTreeModel in a JTreeTable. A response that fails to parse still yields a
 * view with result and error absent. A request that fails to parse, or an IOException, produces an
 * error view instead.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;
import com.xk72.charles.gui.transaction.viewers.rpc.RpcMethod;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.xk72.json.OrderedJsonObject;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRpcViewer extends AbstractJSONTreeViewer
{
  @Override
  public final String getTitle()
  {
    return "JSON-RPC";
  }

  @Override
  public final boolean acceptsTransaction(Transaction transaction, final int messageType)
  {
    try
    {
      final byte[] content = transaction.getDecodedRequestBody();
      // The JSON check always runs on the request (message type 1), whatever messageType is asked
      // for. So both tabs depend on the request.
      if (super.acceptsTransaction(transaction, 1) && content != null)
      {
        try
        {
          JSONObject parsed = new OrderedJsonObject(BodyDecoder.decodeText(transaction.getRequestHeader(), content));
          // getString throws JSONException when there is no method member, which rejects the
          // transaction.
          parsed.getString("method");
          return true;
        } catch (JSONException e)
        {
          return false;
        }
      } else
        return false;
    } catch (IOException e)
    {
      return false;
    }
  }

  @Override
  public final ViewResult buildView(Transaction transaction, final int messageType)
  {
    try
    {
      final byte[] requestContent = transaction.getDecodedRequestBody();
      final byte[] responseContent = transaction.getDecodedResponseBody();
      JSONObject requestParsed, responseParsed = null;
      // Both bodies and both headers are required, so a missing response gives no view at all,
      // even for the request tab.
      if (requestContent == null || transaction.getRequestHeader() == null)
        return null;
      else
        requestParsed = new OrderedJsonObject(BodyDecoder.decodeText(transaction.getRequestHeader(), requestContent));
      if (responseContent == null || transaction.getResponseHeader() == null)
      {
        return null;
      } else
      {
        try
        {
          responseParsed = new OrderedJsonObject(BodyDecoder.decodeText(transaction.getResponseHeader(), responseContent));
        } catch (JSONException e)
        {
          // This should only be non-null if it has value
          responseParsed = null;
        }
      }

      // Absent params, result or error become null; RpcTreeModel uses these nulls to decide which
      // sections exist.
      final String method = requestParsed.getString("method");
      final Object params;
      if (requestParsed.has("params"))
      {
        params = requestParsed.get("params");
      } else
      {
        params = null;
      }

      final Object result;
      final Object error;
      if (responseParsed != null)
      {
        if (responseParsed.has("result"))
        {
          result = responseParsed.get("result");
        } else
        {
          result = null;
        }
        if (responseParsed.has("error"))
        {
          error = responseParsed.get("error");
        } else
        {
          error = null;
        }
      } else
      {
        result = null;
        error = null;
      }

      RpcMethod rpcMethod = new RpcMethod();
      rpcMethod.setName(method);
      rpcMethod.setParameters(params);
      rpcMethod.setResult(result);
      rpcMethod.setFault(error);
      RPCMethodList methods = new RPCMethodList();
      methods.add(rpcMethod);

      final RpcTreeModel treeModel = new RpcTreeModel(methods);

      JTreeTable table = new JTreeTable(treeModel)
      {
        // Scroll requests are ignored, so the table does not scroll itself.
        @Override
        public final void scrollRectToVisible(Rectangle aRect)
        {
        }

        @Override
        public void doLayout()
        {
          // Column 0 is widened and column 2 takes the remaining width, both before the normal
          // layout runs.
          ContainerUtils.growColumnWidth(this, 0, 5);
          ContainerUtils.fitColumnToRemaining(this, 2);
          super.doLayout();
        }
      };
      // The Methods root is hidden, so the method appears as the top-level row.
      table.getTree().setRootVisible(false);
      table.getTree().setShowsRootHandles(true);
      table.getTree().addTreeExpansionListener(new TreeExpansionHandler());
      table.getTree().setCellRenderer(new CharlesTreeCellRenderer());
      ContainerUtils.applyTableStyleOptions(table, EnumSet.noneOf(TableUtils.TableOptions.class));
      // Rows are expanded from the bottom up, so expanding a row only shifts rows below it and the
      // lower indices still to visit stay valid. The extra calls for i+1 to i+3 also open rows
      // that appear just under a newly expanded row.
      for (int i = table.getTree().getRowCount() - 1; i >= 0; i--)
      {
        table.getTree().expandRow(i);
        table.getTree().expandRow(i + 3);
        table.getTree().expandRow(i + 2);
        table.getTree().expandRow(i + 1);
      }

      table.addMouseListener(new TableClickListener(2));

      return new ViewResult(table);
    } catch (IOException e)
    {
      return createErrorView(transaction, messageType, e);
    } catch (JSONException e)
    {
      return createErrorView(transaction, messageType, e);
    }
  }

}

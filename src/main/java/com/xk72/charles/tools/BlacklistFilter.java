/*
 * Proxy filter that stops requests whose destination is one of the locations selected in its
 * owning blacklist tool. For each request header it asks the tool whether the location is
 * selected. If it is, the filter reads the tool's current configuration and throws: a deny
 * exception for action 1, or an abort exception for any other action.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.app.proxy.ProxyAbortException;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyDenyException;
import com.app.proxy.ProxyEvent;

import lombok.SneakyThrows;

final class BlacklistFilter extends ProxyAdapter implements CharlesToolFilter
{
   BlacklistFilter(BlacklistTool tool)
   {
      this.tool = tool;
   }

   @Override
   public final void update(Configuration config)
   {
      // Doesn't need doing since we get to the config through the tool
   }
   
   @Override
   @SneakyThrows
   public final void receivedRequestHeader(ProxyEvent event)
   {
      if (tool.isSelectedLocation(event.toLocation()))
      {
         int action = ((BlacklistTool.BlacklistConfiguration)tool.getConfiguration()).getAction();
         
         // Only the value 1 selects the error-response path; every other code, including 0, falls
         // through to dropping the connection.
         if (action == 1)
         {
            throw new ProxyDenyException("Blacklisted " + event.toString() + " - returned error response");
         }
          
         throw new ProxyAbortException("Blacklisted " + event.toString() + " - connection dropped");
      }
   }
   
   @Override
   public final int getOrder()
   {
      return 50;
   }
   
   private BlacklistTool tool;
}

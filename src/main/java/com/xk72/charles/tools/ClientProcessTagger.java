/*
 * Event listener that adds a note naming the client process to a proxy event, using an attribute
 * marker so that each event is noted at most once.
 */
package com.xk72.charles.tools;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http2.ProxyEventListener;

class ClientProcessTagger implements ProxyEventListener
{
   public ClientProcessTagger(String name)
   {
      clientProcess = name;
   }
   
   @Override
   public void handle(ProxyEvent event)
   {
      // A null name disables the listener entirely, and the MATCHED_KEY check stops a repeat call
      // on the same event from adding a second note.
      if (clientProcess != null && event.getAttribute(MATCHED_KEY) == null)
      {
         event.setAttribute(MATCHED_KEY, Boolean.TRUE);
         
         event.addToListAttribute("com.xk72.charles.NOTES", "Client Process: " + clientProcess);
      }
   }

   private final static String MATCHED_KEY = "ClientProcessFilter.MATCHED";
   
   final String clientProcess;
}

package com.evtavia.amf;

/**
 * Header with a name and a must-understand flag.
 */
public interface AmfNamedPart 
{

     /**
      * Header name as sent on the wire.
      */
     public String getName();
     
     /**
      * Renames the part; the new name is the one written.
      */
     public void setName(String name);
     /**
      * When true, a receiver that cannot process this header should reject the message.
      */
     public boolean isMustUnderstand();
}

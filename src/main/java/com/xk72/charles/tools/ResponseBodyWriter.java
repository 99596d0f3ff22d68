package com.xk72.charles.tools;

/**
 * ResponseBodyWriter is a generic interface for writing
 * a response body.
 */
abstract class ResponseBodyWriter
{
   /**
    * Writes the first len bytes of the array.
    * 
    * @param bytes the array of bytes to write
    * @param len the length of bytes to write
    *
    * @throws java.io.IOException if the data could not be written
    */
   public abstract void write(byte bytes[], int len) throws java.io.IOException;
   
   /**
    * Closes the writer, releasing system resources.
    *
    * @throws java.io.IOException if the writer could not be closed
    */
   public abstract void close() throws java.io.IOException;
}

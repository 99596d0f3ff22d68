/*
 * Groups a stream session with two stream controllers, all set once in the constructor. The
 * session is reachable only through a private getter, while callers read the two controllers.
 */
package com.xk72.proxy.http2;

final class StreamPair
{
   public StreamPair(final StreamSession connection,
                     final StreamController streamOne, final StreamController streamTwo)
   {
      this.connection = connection;
      this.streamOne = streamOne;
      this.streamTwo = streamTwo;
   }

   private StreamSession getConnection()
   {
      return connection;
   }

   public final StreamController getStreamOne()
   {
      return streamOne;
   }

   public final StreamController getStreamTwo()
   {
      return streamTwo;
   }

   private final StreamSession connection;
   private final StreamController streamOne;
   private final StreamController streamTwo;
}

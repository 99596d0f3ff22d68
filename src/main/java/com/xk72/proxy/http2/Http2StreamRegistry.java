package com.xk72.proxy.http2;

/**
 * Provides access to the stream registry on the holding class for the ability to view the total number of
 * active streams, and get a stream by id.
 *
 */
final class Http2StreamRegistry implements StreamProvider
{
   Http2StreamRegistry(final Http2ProxyHandler handler)
   {
      this.handler = handler;
   }

   @Override
   public final int getActiveCount()
   {
      return handler.streamRegistry.size();
   }

   @Override
   public final StreamController getStream(final int streamId)
   {
      // Only looks up the stream; unlike getInput it never creates one.
      return handler.streamRegistry.getClientController(streamId);
   }

   @Override
   public final StreamController getOutput(final int streamId)
   {
      return handler.streamRegistry.getServerController(streamId);
   }

   @Override
   public final StreamController getInput(final int streamId)
   {
      // An unknown id creates and registers a new stream, then looks the controller up again.
      StreamController controller = handler.streamRegistry.getClientController(streamId);
      if (controller == null)
      {
         final StreamSession session = handler.newStream(streamId);
         handler.streamRegistry.addStream(session);
         controller = handler.streamRegistry.getClientController(streamId);
      }
      return controller;
   }

   @Override
   public final StreamController getStreamPair(final int streamId, final int promisedStreamId)
   {
      // Always throws; clients cannot open promised streams.
      throw new IllegalStateException("Clients cannot create promise streams");
   }

   private Http2ProxyHandler handler;
}

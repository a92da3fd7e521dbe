package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class TransportRuntimeComponent implements Closeable {

  abstract EventStore getEventStore();
  abstract TransportRuntime getTransportRuntime();

  /**
   * Closes the shared event store from getEventStore(); later users of the component get that
   * closed store.
   */
  @Override
  public void close() throws IOException {
    getEventStore().close();
  }

  interface Builder {
    TransportRuntimeComponent build();

    Builder setApplicationContext(Context context);
  }
}

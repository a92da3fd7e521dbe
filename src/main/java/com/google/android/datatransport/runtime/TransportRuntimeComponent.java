package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class TransportRuntimeComponent implements Closeable {

  abstract EventStore a();
  abstract TransportRuntime b();

  /**
   * Closes the shared event store from a(); later users of the component get that closed store.
   */
  @Override
  public void close() throws IOException {
    a().close();
  }

  interface a_2 {
    TransportRuntimeComponent a();

    a_2 b(Context context);
  }
}

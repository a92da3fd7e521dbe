/*
 * Checks the generated component: it hands out one event store and one runtime per component, and
 * close shuts the store's database. The store's private getDb is reached by reflection so the
 * database itself can be seen. A second test shows the builder rejects a null context at once and
 * refuses to build when none was set.
 */
package com.google.android.datatransport.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaggerTransportRuntimeComponentTest {
    @Test
    public void componentSharesOneRuntimeAndOneStoreUntilClosed() throws Exception {
        TransportRuntimeComponent component =
                DaggerTransportRuntimeComponent.builder().setApplicationContext(RuntimeEnvironment.getApplication()).build();
        EventStore store = component.getEventStore();
        assertSame(store, component.getEventStore());
        // getDeclaredMethod finds only methods declared on the concrete store class, and
        // setAccessible lets a private one be called.
        Method getDb = store.getClass().getDeclaredMethod("getDb");
        getDb.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) getDb.invoke(store);
        assertTrue(db.isOpen());
        // Closed before the runtime exists, so its start-up work holds no reference to the database.
        component.close();
        assertFalse(db.isOpen());

        // Asked for after close: the runtime is still made, and each call returns the same
        // instance.
        TransportRuntime runtime = component.getTransportRuntime();
        assertSame(runtime, component.getTransportRuntime());
    }

    @Test
    public void builderNeedsAContext() {
        assertThrows(NullPointerException.class, () -> DaggerTransportRuntimeComponent.builder().setApplicationContext(null));
        assertThrows(IllegalStateException.class, () -> DaggerTransportRuntimeComponent.builder().build());
    }
}

/*
 * Wires the transport runtime's object graph from one application context. The builder checks that
 * a context was given, the constructor runs initialize once, and initialize chains provider
 * factories so that each later provider receives the earlier ones it depends on. The executor,
 * backend registry, package name, event store and runtime providers are wrapped to cache one
 * instance per component, while the others build a fresh object on each get(). No service object
 * is constructed until getEventStore() or getTransportRuntime() first calls get(), which then
 * builds the dependencies it needs on demand.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import javax.inject.Provider;

/** Dagger component for {@link TransportRuntimeComponent}. */
@SuppressWarnings({"unchecked", "rawtypes"})
final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {
  // Raw Provider fields; each is assigned once in initialize and read only through get(), so the
  // getters below must cast the Object it returns.
  private Provider executorProvider;

  private Provider contextInstance;

  private Provider creationContextFactoryProvider;

  private Provider metadataBackendRegistryProvider;

  private Provider schemaManagerProvider;

  private Provider packageNameProvider;

  private Provider sQLiteEventStoreProvider;

  private Provider configProvider;

  private Provider workSchedulerProvider;

  private Provider defaultSchedulerProvider;

  private Provider uploaderProvider;

  private Provider workInitializerProvider;

  private Provider transportRuntimeProvider;

  // Private, so the only way in is Builder.build(), which has already checked the context.
  private DaggerTransportRuntimeComponent(Context contextParam) {

    initialize(contextParam);
  }

  // Call setApplicationContext on the returned builder, then build().
  public static TransportRuntimeComponent.Builder builder() {
    return new Builder();
  }

  // Order matters: each factory's create() takes the provider fields as they stand at that moment,
  // so a provider must be assigned before any line that passes it on; moving such a line earlier
  // would hand a null field to a factory.
  private void initialize(final Context contextParam) {
    this.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    // Wraps the given context so it can be passed where a Provider is expected; every get()
    // returns that same context.
    this.contextInstance = InstanceFactory.create(contextParam);
    // Not wrapped in DoubleCheck, so each get() builds a new instance; its one consumer below is
    // cached.
    this.creationContextFactoryProvider =
        CreationContextFactory_Factory.create(
            contextInstance, TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create());
    this.metadataBackendRegistryProvider =
        DoubleCheck.provider(
            MetadataBackendRegistry_Factory.create(
                contextInstance, creationContextFactoryProvider));
    this.schemaManagerProvider =
        SchemaManager_Factory.create(
            contextInstance,
            EventStoreModule_DbNameFactory.create(),
            EventStoreModule_SchemaVersionFactory.create());

    this.packageNameProvider =
        DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(contextInstance));

    // The event store is a component-wide singleton, so every parameter receiving it below shares
    // the same instance, also returned by getEventStore().
    this.sQLiteEventStoreProvider =
        DoubleCheck.provider(
            SQLiteEventStore_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                EventStoreModule_StoreConfigFactory.create(),
                schemaManagerProvider,
                packageNameProvider));
    // This and the scheduler, uploader and work-initializer providers below are unscoped, so each
    // get() builds a new object, and separate consumers may end up holding their own work
    // scheduler and config.
    this.configProvider = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    this.workSchedulerProvider =
        SchedulingModule_WorkSchedulerFactory.create(
            contextInstance,
            sQLiteEventStoreProvider,
            configProvider,
            TimeModule_UptimeClockFactory.create());

    this.defaultSchedulerProvider =
        DefaultScheduler_Factory.create(
            executorProvider,
            metadataBackendRegistryProvider,
            workSchedulerProvider,
            sQLiteEventStoreProvider,
            sQLiteEventStoreProvider);
    this.uploaderProvider =
        Uploader_Factory.create(
            contextInstance,
            metadataBackendRegistryProvider,
            sQLiteEventStoreProvider,
            workSchedulerProvider,
            executorProvider,
            sQLiteEventStoreProvider,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            sQLiteEventStoreProvider);
    this.workInitializerProvider =
        WorkInitializer_Factory.create(
            executorProvider, sQLiteEventStoreProvider, workSchedulerProvider, sQLiteEventStoreProvider);

    // Cached runtime; getTransportRuntime() returns this same instance on each call.
    this.transportRuntimeProvider =
        DoubleCheck.provider(
            TransportRuntime_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                defaultSchedulerProvider,
                uploaderProvider,
                workInitializerProvider));
  }

  @Override
  EventStore getEventStore() {
    // The cast is needed because the field is a raw Provider; the first call builds the store, and
    // later calls return that same instance.
    return (EventStore) sQLiteEventStoreProvider.get();
  }

  @Override
  TransportRuntime getTransportRuntime() {
    // The first call also builds the scheduler, uploader and work initializer through their
    // providers.
    return (TransportRuntime) transportRuntimeProvider.get();
  }

  private static final class Builder implements TransportRuntimeComponent.Builder {
    private Context context;

    @Override
    public TransportRuntimeComponent build() {
      // Throws if setApplicationContext was never called, so a component never starts without a
      // context.
      Preconditions.checkBuilderRequirement(context, Context.class);
      // Each build() makes a new component with its own cached store and runtime, so two builds
      // never share them.
      return new DaggerTransportRuntimeComponent(context);
    }

    @Override
    public Builder setApplicationContext(Context context) {
      // A null context fails here at once rather than at build(); calling this again replaces the
      // earlier context.
      this.context = Preconditions.checkNotNull(context);
      // Returns this builder so the call can be chained into build().
      return this;
    }
  }
}

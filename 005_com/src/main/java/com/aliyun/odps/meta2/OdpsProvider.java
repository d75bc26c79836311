/*
 * Builds a Guice injector that binds the compiler's metadata interfaces (Odps, Project, Table,
 * Partition and the rest) to model classes, binds the named loader, updater and deleter operations
 * to their implementations, and binds the backend client interfaces to concrete clients. The
 * injector is then wrapped in an OdpsWrapperImpl. provide(Properties) reads meta.mode and picks
 * one of five modules. Each subclass of MetaModule only swaps entries of the client table, or
 * optionally the operation table, and reuses MetaModule.configure for everything else. Every
 * setting in the Properties becomes a named string constant that injected classes can read.
 */
package com.aliyun.odps.meta2;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.meta2.aop.Delete;
import com.aliyun.odps.meta2.aop.DeleteInterceptor;
import com.aliyun.odps.meta2.aop.Load;
import com.aliyun.odps.meta2.aop.LoadInterceptor;
import com.aliyun.odps.meta2.aop.Update;
import com.aliyun.odps.meta2.aop.UpdateInterceptor;
import com.aliyun.odps.meta2.client.LocalClient;
import com.aliyun.odps.meta2.client.RestMockClient;
import com.aliyun.odps.meta2.client.meta.CacheClient;
import com.aliyun.odps.meta2.client.meta.ClusterMetaClient;
import com.aliyun.odps.meta2.client.meta.CupidClient;
import com.aliyun.odps.meta2.client.meta.JniCacheClient;
import com.aliyun.odps.meta2.client.meta.JniClusterMetaClient;
import com.aliyun.odps.meta2.client.meta.JniPanguClient;
import com.aliyun.odps.meta2.client.meta.JniResourceScriptClient;
import com.aliyun.odps.meta2.client.meta.MetaDataClientWrapper;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.client.meta.OfflineClient;
import com.aliyun.odps.meta2.client.meta.PanguClient;
import com.aliyun.odps.meta2.client.meta.ResourceScriptClient;
import com.aliyun.odps.meta2.id.IdentityProvider;
import com.aliyun.odps.meta2.id.OdpsIdentityProvider;
import com.aliyun.odps.meta2.model.CacheModel;
import com.aliyun.odps.meta2.model.ClusterModel;
import com.aliyun.odps.meta2.model.ColumnMetaDataModel;
import com.aliyun.odps.meta2.model.ColumnModel;
import com.aliyun.odps.meta2.model.FunctionModel;
import com.aliyun.odps.meta2.model.HboPlanModel;
import com.aliyun.odps.meta2.model.KeyModel;
import com.aliyun.odps.meta2.model.MetaDataModel;
import com.aliyun.odps.meta2.model.OdpsModel;
import com.aliyun.odps.meta2.model.OrderModel;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.meta2.model.ProjectModel;
import com.aliyun.odps.meta2.model.ResourceModel;
import com.aliyun.odps.meta2.model.SerDeInfoModel;
import com.aliyun.odps.meta2.model.ShardModel;
import com.aliyun.odps.meta2.model.StatisticCounterModel;
import com.aliyun.odps.meta2.model.StorageDescriptorModel;
import com.aliyun.odps.meta2.model.TableModel;
import com.aliyun.odps.meta2.model.TableSchemaModel;
import com.aliyun.odps.meta2.operation.Deleter;
import com.aliyun.odps.meta2.operation.DeleterProvider;
import com.aliyun.odps.meta2.operation.Loader;
import com.aliyun.odps.meta2.operation.LoaderProvider;
import com.aliyun.odps.meta2.operation.MetaAlignedBoundaryLoader;
import com.aliyun.odps.meta2.operation.MetaCacheDeleter;
import com.aliyun.odps.meta2.operation.MetaCacheLoader;
import com.aliyun.odps.meta2.operation.MetaClusterLoader;
import com.aliyun.odps.meta2.operation.MetaDataHasDataLoader;
import com.aliyun.odps.meta2.operation.MetaFunctionLoader;
import com.aliyun.odps.meta2.operation.MetaHboPlanLoader;
import com.aliyun.odps.meta2.operation.MetaMetaDataByteLoader;
import com.aliyun.odps.meta2.operation.MetaMetaDataColumnLoader;
import com.aliyun.odps.meta2.operation.MetaPartitionDataLoader;
import com.aliyun.odps.meta2.operation.MetaPartitionInnerLoader;
import com.aliyun.odps.meta2.operation.MetaPartitionLoader;
import com.aliyun.odps.meta2.operation.MetaPartitionLocationLoader;
import com.aliyun.odps.meta2.operation.MetaPartitionStatSizeLoader;
import com.aliyun.odps.meta2.operation.MetaPartitionsCheckVersion;
import com.aliyun.odps.meta2.operation.MetaProjectLoader;
import com.aliyun.odps.meta2.operation.MetaProjectSettingLoader;
import com.aliyun.odps.meta2.operation.MetaResourceLoader;
import com.aliyun.odps.meta2.operation.MetaResourceScriptLoader;
import com.aliyun.odps.meta2.operation.MetaShardLoader;
import com.aliyun.odps.meta2.operation.MetaTableDataLoader;
import com.aliyun.odps.meta2.operation.MetaTableInnerLoader;
import com.aliyun.odps.meta2.operation.MetaTableLoader;
import com.aliyun.odps.meta2.operation.MetaTableLocationLoader;
import com.aliyun.odps.meta2.operation.MetaTableStatSizeLoader;
import com.aliyun.odps.meta2.operation.MetaTableUserStatValueUpdater;
import com.aliyun.odps.meta2.operation.OdpsDeleterProvider;
import com.aliyun.odps.meta2.operation.OdpsLoaderProvider;
import com.aliyun.odps.meta2.operation.OdpsUpdaterProvider;
import com.aliyun.odps.meta2.operation.TableSinkPathLoader;
import com.aliyun.odps.meta2.operation.UpdateProvider;
import com.aliyun.odps.meta2.operation.Updater;
import com.aliyun.odps.meta2.predicate.PartitionParameterPredicate;
import com.aliyun.odps.meta2.predicate.PartitionParameterPredicateImpl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import java.util.Map;
import java.util.Properties;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static factory for the wrapper; it holds no state besides the logger.
 */
public class OdpsProvider {

  private static final Logger LOG = LoggerFactory.getLogger(OdpsProvider.class);

  /**
   * Default module, used directly for SERVER mode without REST. Its two override maps are checked
   * key by key against the static defaults, so a caller can replace single entries and leave the
   * rest at their defaults.
   */
  static class MetaModule extends AbstractModule {
    /**
     * Maps each operation name to the generic Loader, Updater or Deleter type it is bound under.
     * TypeLiteral is needed because a generic key such as Loader<Table, Project> cannot be written
     * as a plain Class. Its key set is what configure iterates, so a name is bound only if it
     * appears here.
     */
    protected static Map<String, TypeLiteral> name2Type =
        ImmutableMap.<String, TypeLiteral>builder()
            .put("aop.project.loader", new TypeLiteral<Loader<Project, com.aliyun.odps.compiler.meta.Odps>>() {})
            .put("aop.table.loader", new TypeLiteral<Loader<Table, Project>>() {})
            .put("aop.partition.loader", new TypeLiteral<Loader<Partition, Table>>(){})
            .put("aop.hboplan.loader", new TypeLiteral<Loader<HboPlan, Project>>(){})
            .put("aop.resource.loader", new TypeLiteral<Loader<Resource, Project>>(){})
            .put("aop.resource.script.loader", new TypeLiteral<Loader<String, Resource>>(){})
            .put("aop.function.loader", new TypeLiteral<Loader<Function, Project>>(){})
            .put("aop.shard.loader", new TypeLiteral<Loader<Shard, Table>>(){})
            .put("aop.metadata.column.loader", new TypeLiteral<Loader<ColumnMetaData, MetaData>>(){})
            .put("aop.cluster.loader", new TypeLiteral<Loader<Boolean, Cluster>>(){})
            .put("aop.project.setting.loader", new TypeLiteral<Loader<String, Project>>() {})
            .put("aop.metadata.byte.loader", new TypeLiteral<Loader<Long, MetaData>>() {})
            .put("aop.metadata.has.data.loader", new TypeLiteral<Loader<Boolean, MetaData>>() {})
            .put("aop.table.location.loader", new TypeLiteral<Loader<String, Table>>() {})
            .put("aop.partition.location.loader", new TypeLiteral<Loader<String, Partition>>() {})
            .put("aop.table.data.loader", new TypeLiteral<Loader<Boolean, Table>>() {})
            .put("aop.partition.data.loader", new TypeLiteral<Loader<Boolean, Partition>>() {})
            .put("aop.cache.loader", new TypeLiteral<Loader<Cache, Odps>>(){})
            .put("aop.partition.inner.loader", new TypeLiteral<Loader<org.apache.hadoop.hive.metastore.api.Partition, Partition>>() {})
            .put("aop.table.inner.loader", new TypeLiteral<Loader<org.apache.hadoop.hive.metastore.api.Table, Table>>() {})
            .put("aop.table.userstat.value.updater", new TypeLiteral<Updater<Table, String>>() {})
            .put("aop.cache.deleter", new TypeLiteral<Deleter<Odps>>(){})
            .put("aop.partition.check.loader", new TypeLiteral<Loader<Object, Table>>(){})
            .put("aop.table.sinkpath.loader", new TypeLiteral<Loader<String, Project>>(){})
            .put("aop.table.statsize.loader", new TypeLiteral<Loader<Long, Table>>(){})
            .put("aop.partition.statsize.loader", new TypeLiteral<Loader<Long, Partition>>(){})
            .put("aop.aligned.boundary.loader", new TypeLiteral<Loader<Cluster.BucketBoundaryList, Cluster>>(){})
            .build();

    /**
     * Default implementation class for each operation name. configure reads it only for names in
     * name2Type, and every name2Type key has an entry here, so the fallback lookup never yields
     * null.
     */
    protected static Map<String, Class> name2Clz =
        ImmutableMap.<String, Class>builder()
          .put("aop.project.loader", MetaProjectLoader.class)
          .put("aop.table.loader", MetaTableLoader.class)
          .put("aop.partition.loader", MetaPartitionLoader.class)
          .put("aop.hboplan.loader", MetaHboPlanLoader.class)
          .put("aop.resource.loader", MetaResourceLoader.class)
          .put("aop.resource.script.loader", MetaResourceScriptLoader.class)
          .put("aop.function.loader", MetaFunctionLoader.class)
          .put("aop.shard.loader", MetaShardLoader.class)
          .put("aop.metadata.column.loader", MetaMetaDataColumnLoader.class)
          .put("aop.cluster.loader", MetaClusterLoader.class)
          .put("aop.project.setting.loader", MetaProjectSettingLoader.class)
          .put("aop.cache.loader", MetaCacheLoader.class)
          .put("aop.metadata.byte.loader", MetaMetaDataByteLoader.class)
          .put("aop.metadata.has.data.loader", MetaDataHasDataLoader.class)
          .put("aop.table.location.loader", MetaTableLocationLoader.class)
          .put("aop.partition.location.loader", MetaPartitionLocationLoader.class)
          .put("aop.table.data.loader", MetaTableDataLoader.class)
          .put("aop.partition.data.loader", MetaPartitionDataLoader.class)
          .put("apo.cache.loader", MetaCacheLoader.class)
          .put("aop.partition.inner.loader", MetaPartitionInnerLoader.class)
          .put("aop.table.inner.loader", MetaTableInnerLoader.class)
          .put("aop.table.userstat.value.updater", MetaTableUserStatValueUpdater.class)
          .put("aop.cache.deleter", MetaCacheDeleter.class)
          .put("aop.partition.check.loader", MetaPartitionsCheckVersion.class)
          .put("aop.table.sinkpath.loader", TableSinkPathLoader.class)
          .put("aop.table.statsize.loader", MetaTableStatSizeLoader.class)
          .put("aop.partition.statsize.loader", MetaPartitionStatSizeLoader.class)
          .put("aop.aligned.boundary.loader", MetaAlignedBoundaryLoader.class)
          .build();

    /**
     * Default concrete class for each client interface. Its key set fixes which client interfaces
     * get bound, so an override map can replace an implementation but cannot add a new interface.
     */
    protected static Map<Class, Class> client2Impl =
        ImmutableMap.<Class, Class>builder()
          .put(MetaHiveClient.class, MetaDataClientWrapper.class)
          .put(PanguClient.class, JniPanguClient.class)
          .put(ClusterMetaClient.class, JniClusterMetaClient.class)
          .put(CacheClient.class, JniCacheClient.class)
          .put(ResourceScriptClient.class, JniResourceScriptClient.class)
          .build();

    private Properties properties;
    /**
     * Per-instance overrides of name2Clz, keyed by operation name; empty when none were given.
     */
    private Map<String, Class> name2clz;
    /**
     * Per-instance overrides of client2Impl, keyed by client interface; subclasses pass their
     * mode-specific table here.
     */
    private Map<Class, Class> client2impl;

    /**
     * Uses the defaults for every operation and every client.
     */
    public MetaModule(Properties properties) {
      this(properties, null, null);
    }

    public MetaModule(Properties properties, Map<String, Class> name2clz,
                      Map<Class, Class> client2impl) {
      // Null arguments are replaced by empty containers, so configure can call get and
      // bindProperties without null checks.
      this.properties = (properties == null) ? new Properties() : properties;
      this.name2clz = (name2clz == null) ? Maps.<String, Class>newHashMap() : name2clz;
      this.client2impl = (client2impl == null) ? Maps.<Class, Class>newHashMap() : client2impl;
    }

    @Override
    protected void configure() {
      // Binds each property as a constant, so an injected String annotated @Named("meta.mode"),
      // for example, receives that property's value.
      Names.bindProperties(binder(), properties);
      bind(Properties.class).annotatedWith(Names.named("metaSettings"))
          .toInstance(properties);

      // Only Odps is scoped as a singleton here, so every injection point and the wrapper share
      // one OdpsModel; the other model bindings carry no scope in this module.
      bind(com.aliyun.odps.compiler.meta.Odps.class).to(OdpsModel.class).in(Singleton.class);
      bind(com.aliyun.odps.compiler.meta.Project.class).to(ProjectModel.class);
      bind(com.aliyun.odps.compiler.meta.Table.class).to(TableModel.class);
      bind(com.aliyun.odps.compiler.meta.Column.class).to(ColumnModel.class);
      bind(com.aliyun.odps.compiler.meta.TableSchema.class).to(TableSchemaModel.class);
      bind(com.aliyun.odps.compiler.meta.Partition.class).to(PartitionModel.class);
      bind(com.aliyun.odps.compiler.meta.MetaData.class).to(MetaDataModel.class);
      bind(com.aliyun.odps.compiler.meta.ColumnMetaData.class).to(ColumnMetaDataModel.class);
      bind(com.aliyun.odps.compiler.meta.Resource.class).to(ResourceModel.class);
      bind(com.aliyun.odps.compiler.meta.Function.class).to(FunctionModel.class);
      bind(com.aliyun.odps.compiler.meta.StatisticCounter.class).to(StatisticCounterModel.class);
      bind(com.aliyun.odps.compiler.meta.StorageDescriptor.class).to(StorageDescriptorModel.class);
      bind(com.aliyun.odps.compiler.meta.Order.class).to(OrderModel.class);
      bind(com.aliyun.odps.compiler.meta.SerDeInfo.class).to(SerDeInfoModel.class);
      bind(com.aliyun.odps.compiler.meta.Shard.class).to(ShardModel.class);
      bind(com.aliyun.odps.compiler.meta.HboPlan.class).to(HboPlanModel.class);
      bind(com.aliyun.odps.compiler.meta.Cluster.class).to(ClusterModel.class);
      bind(com.aliyun.odps.compiler.meta.Cluster.Bucket.class).to(ClusterModel.BucketModel.class);
      bind(com.aliyun.odps.compiler.meta.Cache.class).to(CacheModel.class);
      bind(com.aliyun.odps.compiler.meta.Cluster.Key.class).to(KeyModel.class);

      // The operation providers and the partition predicate are shared singletons.
      bind(LoaderProvider.class).to(OdpsLoaderProvider.class).in(Singleton.class);
      bind(UpdateProvider.class).to(OdpsUpdaterProvider.class).in(Singleton.class);
      bind(DeleterProvider.class).to(OdpsDeleterProvider.class).in(Singleton.class);
      bind(PartitionParameterPredicate.class).to(PartitionParameterPredicateImpl.class).in(Singleton.class);

      // The interceptor is built with new, so requestInjection is needed for Guice to fill its
      // injected members. bindInterceptor then wraps every method annotated @Load in any class,
      // but only on instances that Guice itself constructs.
      LoadInterceptor loadInterceptor = new LoadInterceptor();
      requestInjection(loadInterceptor);
      bindInterceptor(Matchers.any(), Matchers.annotatedWith(Load.class),
          new MethodInterceptor[]{loadInterceptor});

      // Same pattern for methods annotated @Update.
      UpdateInterceptor updateInterceptor = new UpdateInterceptor();
      requestInjection(updateInterceptor);
      bindInterceptor(Matchers.any(), Matchers.annotatedWith(Update.class),
          new MethodInterceptor[]{updateInterceptor});

      // Same pattern for methods annotated @Delete.
      DeleteInterceptor deleteInterceptor = new DeleteInterceptor();
      requestInjection(deleteInterceptor);
      bindInterceptor(Matchers.any(), Matchers.annotatedWith(Delete.class),
          new MethodInterceptor[]{deleteInterceptor});

      // Bindings passed to the constructor take precedence over the defaults
      for (String name : name2Type.keySet()) {
        // Example: with an override map that sends "aop.table.loader" to some class X, the key
        // Loader<Table, Project> named "aop.table.loader" binds to X, while "aop.partition.loader"
        // still binds to MetaPartitionLoader.
        Class clz = (name2clz.get(name) == null) ? name2Clz.get(name) : name2clz.get(name);
        // Each binding is qualified by its name, so consumers inject, for example,
        // @Named("aop.table.loader") Loader<Table, Project>. Some names share a type, such as
        // Loader<String, Project> for the project setting loader and the sink path loader, and
        // only the name tells them apart.
        bind(name2Type.get(name)).annotatedWith(Names.named(name)).to(clz);
      }

      bind(IdentityProvider.class).to(OdpsIdentityProvider.class);

      for (Class client : client2Impl.keySet()) {
        // The override wins per interface. For example, OfflineModule maps PanguClient to
        // OfflineClient, while ClusterMetaClient, absent from its map, keeps JniClusterMetaClient.
        Class impl = (client2impl.get(client) == null) ? client2Impl.get(client) :
            client2impl.get(client);
        // Singleton scope makes each client shared, which is what lets OdpsWrapperImpl.close fetch
        // and close the same MetaHiveClient and PanguClient instances that were injected
        // elsewhere.
        bind(client).to(impl).in(Singleton.class);
      }
    }
  }

  /**
   * OFFLINE mode routes the metastore, resource script, cache and Pangu clients to OfflineClient;
   * the cluster meta client keeps its JNI default.
   */
  static class OfflineModule extends MetaModule {
    /**
     * Filled once in the static block and shared by all instances.
     */
    private static Map<Class, Class> offlineClient2Impl = Maps.newHashMap();

    static {
      offlineClient2Impl.put(MetaHiveClient.class, OfflineClient.class);
      offlineClient2Impl.put(ResourceScriptClient.class, OfflineClient.class);
      offlineClient2Impl.put(CacheClient.class, OfflineClient.class);
      offlineClient2Impl.put(PanguClient.class, OfflineClient.class);
    }


    /**
     * Holds the constructor's properties reference exactly as passed, for the "metaconf" binding.
     */
    @Deprecated
    Properties metaConf;

    public OfflineModule(Properties properties) {
      super(properties, null, offlineClient2Impl);
      this.metaConf = properties;
    }

    @Override
    protected void configure() {
      // Calls the base configure first so that all default bindings exist, then adds two more
      // bindings.
      super.configure();

      // Scoping OfflineClient itself as a singleton makes the four client interfaces linked to it
      // resolve to one shared OfflineClient instance rather than one per interface.
      bind(OfflineClient.class).in(Singleton.class);
      // The same properties object becomes injectable a second time, under the name "metaconf".
      bind(Properties.class).annotatedWith(Names.named("metaconf")).toInstance(metaConf);
    }
  }

  /**
   * LOCAL mode replaces the Pangu, cluster meta, resource script and cache clients with
   * LocalClient. It keeps MetaDataClientWrapper for the metastore client, which matches the
   * default. provide passes this table in through c2i; the module does not read it on its own.
   */
  static class LocalModule extends MetaModule {
    private static Map<Class, Class> localClient2Impl = Maps.newHashMap();

    static {
      localClient2Impl.put(PanguClient.class, LocalClient.class);
      localClient2Impl.put(ClusterMetaClient.class, LocalClient.class);
      localClient2Impl.put(ResourceScriptClient.class, LocalClient.class);
      localClient2Impl.put(CacheClient.class, LocalClient.class);
      localClient2Impl.put(MetaHiveClient.class, MetaDataClientWrapper.class);
    }

    /**
     * c2i is the client override map; operation bindings stay at their defaults.
     */
    public LocalModule(Properties properties, Map<Class, Class> c2i) {
      super(properties, null, c2i);
    }
  }

  /**
   * Used when SERVER mode has odps.meta.rest.enable set. It swaps the metastore and Pangu clients
   * for RestMockClient and leaves the others at their defaults.
   */
  public static class RestModule extends MetaModule {

    private static Map<Class, Class> restClient2Impl = Maps.newHashMap();

    static {
      restClient2Impl.put(MetaHiveClient.class, RestMockClient.class);
      restClient2Impl.put(PanguClient.class, RestMockClient.class);
    }

    /**
     * Applies the REST client table together with the default operations.
     */
    public RestModule(Properties properties) {
      super(properties, null, restClient2Impl);
    }

    /**
     * Lets a caller give both override maps. With this constructor the REST client table is
     * applied only if the caller passes it in.
     */
    public RestModule(Properties properties,
                      Map<String, Class> name2clz,
                      Map<Class, Class> client2impl) {
      super(properties, name2clz, client2impl);
    }
  }

  /**
   * CUPID mode changes only the resource script client, to CupidClient.
   */
  public static class CupidModule extends MetaModule {
    private static Map<Class, Class> cupidClient2Impl = Maps.newHashMap();

    static {
      cupidClient2Impl.put(ResourceScriptClient.class, CupidClient.class);
    }

    public CupidModule(Properties properties) {
      super(properties, null, cupidClient2Impl);
    }

    /**
     * Lets a caller give both override maps; the CUPID table applies only if passed in.
     */
    public CupidModule(Properties properties,
                       Map<String, Class> name2clz,
                       Map<Class, Class> client2impl) {
      super(properties, name2clz, client2impl);
    }
  }

  /**
   * Chooses the module from meta.mode. properties must not be null, since it is read before any
   * module is built.
   */
  public static OdpsWrapper provide(Properties properties) {
    LOG.info("Load the Meta Manager 2.");

    try {
      // Defaults to OFFLINE and upper-cases the value, so "local" and "LOCAL" select the same
      // case.
      String metaMode = properties.getProperty("meta.mode", "OFFLINE")
          .toUpperCase();

      switch (metaMode) {
        case "OFFLINE":
          return provide(new OfflineModule(properties));
        case "LOCAL":
          // All four metaservice keys must be present; if any is missing, LOCAL mode fails with
          // the RuntimeException below.
          if (properties.containsKey("metaservice.metastore.host")
              && properties.containsKey("metaservice.metastore.port")
              && properties.containsKey("metaservice.running.cluster")
              && properties.containsKey("metaservice.nuwa.addr")) {
            // The caller's properties become the defaults of a new Properties, so the puts below
            // shadow them without changing the caller's object.
            Properties localProperties = new Properties(properties);
            // These four settings are forced for local runs, whatever the caller supplied.
            localProperties.put("metaservice.auto.address.enable", "false");
            localProperties.put("com.aliyun.odps.metastore.header.trace.instanceid", "");
            localProperties.put("com.aliyun.odps.user.name", "");
            localProperties.put("odps.instance.priority", "");
            return provide(new LocalModule(localProperties, LocalModule.localClient2Impl));
          }
          throw new RuntimeException("Please specify the metastore host and port.");
        case "SERVER":
          // REST is used only when odps.meta.rest.enable equals "true", ignoring case. If the key
          // is absent or holds any other value, the plain MetaModule is used.
          if ("true".equalsIgnoreCase(properties.getProperty("odps.meta.rest.enable", "false"))) {
            // This put writes into the caller's own Properties object, so the running cluster
            // setting stays changed after provide returns.
            properties.put("metaservice.running.cluster", "mock_running_cluster");
            return provide(new RestModule(properties));
          }
          return provide(new MetaModule(properties));
        case "CUPID":
          return provide(new CupidModule(properties));
        default:
          // Any other mode, after upper-casing, is rejected.
          throw new UnsupportedOperationException(String.format("Unknown meta.mode: %s", metaMode));
      }
    } finally {
      // Runs on success and on exception, so the finished message is logged even when choosing the
      // module throws.
      LOG.info("Load the Meta Manager 2 finished.");
    }
  }

  /**
   * Creating the injector runs the module's configure at once, so binding errors surface here. The
   * Odps model itself is fetched only later, on the wrapper's first use.
   */
  public static OdpsWrapper provide(Module model) {
    return new OdpsWrapperImpl(Guice.createInjector(model));
  }
}

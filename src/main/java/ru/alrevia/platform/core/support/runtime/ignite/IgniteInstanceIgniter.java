/*
 * Configures and starts one Ignite node with persistent storage, then publishes it as an OSGi
 * service. Bean setters must supply the bundle context, work directory, cache names and mode
 * strings before start() runs. start() builds the node configuration with createConfig(), declares
 * two caches built by createCacheConfig(), activates the cluster and registers the service.
 * IgniteCacheCreator calls createCacheConfig() later, so caches made through it share the same
 * rebalance, cache, atomicity and backup settings. stop() closes the node if one was started.
 */
package ru.alrevia.platform.core.support.runtime.ignite;

import java.io.File;
import java.util.Arrays;

import org.apache.camel.util.ObjectHelper;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheRebalanceMode;
import org.apache.ignite.cluster.ClusterState;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.configuration.TransactionConfiguration;
import org.apache.ignite.logger.jcl.JclLogger;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgniteInstanceIgniter {

    private static final Logger LOG = LoggerFactory.getLogger(IgniteInstanceIgniter.class);
    
    private BundleContext bundleContext;
    
    private String workDirectory;
    
    private long metricsLogFrequency;
    
    private String platformCacheName;
    
    private String commonCacheName;
    
    private String rebalanceMode;
    
    private String cacheMode;
    
    private String addresses;
    
    private String atomicityMode;
    
    private int backups;
    
    private Ignite ignite;
    
    /**
     * Starts the Ignite instance and publishes it as an OSGi service.
     *
     * @throws Exception In case of an error.
     */
    public void start() throws Exception {
        // Only these two values are checked up front; a null mode string fails later inside
        // createCacheConfig, where Enum.valueOf throws on a null name.
        ObjectHelper.notNull(bundleContext, "bundleContext");
        ObjectHelper.notNull(workDirectory, "workDirectory");
    
    
        IgniteConfiguration cfg = createConfig();
        LOG.info("IgniteConfiguration created for workDirectory {}", workDirectory);
        
        // Ignite cache configuration
        CacheConfiguration<Object, Object> platformCacheCfg = createCacheConfig(platformCacheName);
        CacheConfiguration<Object, Object> commonCacheCfg = createCacheConfig(commonCacheName);
    
        // Declaring both caches in the node configuration makes them start together with the node.
        cfg.setCacheConfiguration(
            platformCacheCfg,
            commonCacheCfg
        );
    
        LOG.info("Common CacheConfiguration inited for cacheName {}", platformCacheName);
    
        LOG.info("Common CacheConfiguration inited for cacheName {}", commonCacheName);
        
        System.setProperty("IGNITE_QUIET", "false");
        // Ignition.getOrStart returns an already running node with the same instance name instead
        // of starting a second one.
        ignite = Ignition.getOrStart(cfg);
        // With persistence enabled in createConfig, the node starts inactive and cache operations
        // fail until the cluster is activated, so activation has to come before the
        // getOrCreateCache calls below.
        ignite.cluster().state(ClusterState.ACTIVE);
        ignite.getOrCreateCache(platformCacheCfg);
        ignite.getOrCreateCache(commonCacheCfg);
        // Auto-adjust lets the baseline topology of the persistent cluster follow nodes joining or
        // leaving without a manual baseline change.
        ignite.cluster().baselineAutoAdjustEnabled(true);
        LOG.info("Ignite instance initialized");
    
        // Registered with no service properties, so other bundles find it by the Ignite interface
        // alone.
        bundleContext.registerService(Ignite.class, ignite, null);
        LOG.info("Ignite service published");
    }
    
    public void stop() throws Exception {
        // A call to stop() before start(), or after a start that failed before the node was
        // assigned, does nothing.
        if (ignite != null) {
            ignite.close();
        }
    }
    
    /**
     * Базовый метод создания конфигурации кэша Ignite.
     *
     * @param cacheName Имя кэша, данные которого хранятся
     *
     * @return Конфигурационные данные настройки кэша Ignite
     */
    public CacheConfiguration<Object, Object> createCacheConfig(String cacheName) {
        CacheConfiguration<Object, Object> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(cacheName);
        // Each mode string must be the exact enum constant name, for example "ASYNC" here or
        // "PARTITIONED" for the cache mode; any other spelling or case makes valueOf throw
        // IllegalArgumentException.
        cacheCfg.setRebalanceMode(CacheRebalanceMode.valueOf(this.rebalanceMode));
        cacheCfg.setCacheMode(CacheMode.valueOf(this.cacheMode));
        cacheCfg.setAtomicityMode(CacheAtomicityMode.valueOf(this.atomicityMode));
        // Number of extra copies of each partition kept on other nodes.
        cacheCfg.setBackups(this.backups);
        return cacheCfg;
    }
    
    /**
     * Creates the Ignite instance configuration.
     *
     * @return Created ignite instance configuration.
     */
    protected IgniteConfiguration createConfig() {
        IgniteConfiguration cfg = new IgniteConfiguration();
        TcpDiscoverySpi spi = new TcpDiscoverySpi();
        // The string is split on ';', so "host1;host2" gives two static discovery entries; a null
        // or empty value falls back to multicast discovery instead.
        if (this.addresses != null && !this.addresses.isEmpty()) {
            TcpDiscoveryVmIpFinder vmIpFinder = new TcpDiscoveryVmIpFinder();
            vmIpFinder.setAddresses(Arrays.asList(this.addresses.split(";")));
            spi.setIpFinder(vmIpFinder);
        } else {
            spi.setIpFinder(new TcpDiscoveryMulticastIpFinder());
        }
    
        cfg.setDiscoverySpi(spi);
        cfg.setGridLogger(new JclLogger());
        cfg.setTransactionConfiguration(new TransactionConfiguration());
    
        DataStorageConfiguration storageCfg = new DataStorageConfiguration();
        // Persistence in the default data region keeps cache data on disk under the work directory
        // across restarts, which is also why start() must activate the cluster.
        storageCfg.getDefaultDataRegionConfiguration().setPersistenceEnabled(true);

        cfg.setWorkDirectory(workDirectory);
        // The same path serves as both the work directory and the Ignite home.
        cfg.setIgniteHome(workDirectory);
        cfg.setDataStorageConfiguration(storageCfg);
        // The value is in milliseconds; Ignite treats 0 as turning metrics logging off.
        cfg.setMetricsLogFrequency(metricsLogFrequency);
        return cfg;
    }
    
    public BundleContext getBundleContext() {
        return bundleContext;
    }
    
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }
    
    /**
     * Getter.
     *
     * @return Ignite instance work directory path.
     */
    public String getWorkDirectory() {
        return workDirectory;
    }
    
    /**
     * Setter.
     *
     * @param workDirectory Ignite instance work directory path.
     */
    public void setWorkDirectory(String workDirectory) {
        if(workDirectory != null) {
            // A path is treated as relative when it neither starts with the file separator nor
            // contains ':' (a drive letter). For example, "ignite/work" with karaf.home unset
            // becomes "/opt/karaf/ignite/work" on Unix, while "C:\data" is kept as given.
            if(!workDirectory.startsWith(File.separator) && !workDirectory.contains(":"))
                workDirectory = System.getProperty("karaf.home", "/opt/karaf") + File.separator + workDirectory;
        }
        this.workDirectory = workDirectory;
    }
    
    /**
     * Getter.
     *
     * @return Metrics log output frequency in millis.
     */
    public long getMetricsLogFrequency() {
        return metricsLogFrequency;
    }
    
    /**
     * Setter.
     *
     * @param metricsLogFrequency Metrics log output frequency in millis.
     */
    public void setMetricsLogFrequency(long metricsLogFrequency) {
        this.metricsLogFrequency = metricsLogFrequency;
    }
    
    /**
     * Getter.
     *
     * @return Platform cache name.
     */
    public String getPlatformCacheName() {
        return platformCacheName;
    }
    
    /**
     * Setter.
     *
     * @param platformCacheName Platform cache name.
     */
    public void setPlatformCacheName(String platformCacheName) {
        this.platformCacheName = platformCacheName;
    }
    
    /**
     * Getter.
     *
     * @return Common cache name.
     */
    public String getCommonCacheName() {
        return commonCacheName;
    }
    
    /**
     * Setter.
     *
     * @param commonCacheName Common cache name.
     */
    public void setCommonCacheName(String commonCacheName) {
        this.commonCacheName = commonCacheName;
    }
    
    /**
     * Getter.
     *
     * @return Rebalance mode.
     */
    public String getRebalanceMode() {
        return rebalanceMode;
    }

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }
    
    /**
     * Setter.
     *
     * @param rebalanceMode Rebalance mode.
     */
    public void setRebalanceMode(String rebalanceMode) {
        this.rebalanceMode = rebalanceMode;
    }
    
    /**
     * Getter.
     *
     * @return Cache mode.
     */
    public String getCacheMode() {
        return cacheMode;
    }
    
    /**
     * Setter.
     *
     * @param cacheMode Cache mode.
     */
    public void setCacheMode(String cacheMode) {
        this.cacheMode = cacheMode;
    }
    
    /**
     * Getter.
     *
     * @return Atomicity mode.
     */
    public String getAtomicityMode() {
        return atomicityMode;
    }
    
    /**
     * Setter.
     *
     * @param atomicityMode Atomicity mode.
     */
    public void setAtomicityMode(String atomicityMode) {
        this.atomicityMode = atomicityMode;
    }
    
    /**
     * Getter.
     *
     * @return Backups count.
     */
    public int getBackups() {
        return backups;
    }
    
    /**
     * Setter.
     *
     * @param backups Backups count.
     */
    public void setBackups(int backups) {
        this.backups = backups;
    }
    
    /**
     * Getter.
     *
     * @return Bound ignite instance.
     */
    public Ignite getIgnite() {
        // Returns null until start() has assigned the node, which is what IgniteCacheCreator
        // relies on when it fetches the node lazily.
        return ignite;
    }
}

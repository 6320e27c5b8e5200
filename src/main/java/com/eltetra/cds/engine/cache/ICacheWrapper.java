package com.eltetra.cds.engine.cache;

/**
 * Interface to set up a cache wrapper to store objects (Filters/Transforms) during processing.
 */
public interface ICacheWrapper<K, V>
{
  /**
   * Places the specified filter into the cache using the specified key
   * 
   * @param key The key to store the filter under
   * @param filter The filter to store in the cache
   */
  void put(K key, V filter);

  /**
   * Retrieves a filter from the cache using the specified key
   * 
   * @param key The key the filter is stored under
   * @return The filter stored under the specified key
   */
  V get(K key);

  /**
   * Determines if a filter exists in the cache or not.
   * 
   * @param key The key of the filter to determine whether it is in the cache or not
   * @return <code>true</code> if the filter is in the cache.
   */
  boolean exists(K key);

  /**
   * Shuts down the filter cache and cache manager
   */
  void shutdown();
}

package com.eltetra.cds.engine.cache;

import java.io.InputStream;
import java.net.URL;

import net.sf.ehcache.CacheManager;

/**
 * Manages the Ehcache cache in order to store/retrieve filters that have already been parsed.
 */
public class FilterCacheManager
{
  private static EhcacheWrapper<String, Object> filterCache = null;

  /**
   * Sets up the cache manager and filter cache
   */
  public static void initialize()
  {
    // The leading slash is tried first; when that lookup finds nothing, the name without the slash
    // is read as a stream instead.
    URL url = FilterCacheManager.class.getClassLoader().getResource("/ehcache.xml");
    CacheManager cacheManager;
    if (url == null)
    {
      InputStream is = FilterCacheManager.class.getClassLoader().getResourceAsStream("ehcache.xml");
      cacheManager = CacheManager.newInstance(is);
    }
    else
    {
      cacheManager = CacheManager.newInstance(url);
    }
    // A new CacheManager is built on every call, but the existing wrapper is kept if one is
    // already set.
    if (filterCache == null)
    {
      filterCache = new EhcacheWrapper<String, Object>("filters", cacheManager);
    }
  }

  /**
   * Shuts down the filter cache and cache manager
   */
  public static void cleanup()
  {
    // Calling this before initialize, or twice, fails because filterCache is null.
    filterCache.shutdown();
    filterCache = null;
  }

  /**
   * Determines if a filter exists in the cache or not.
   * 
   * @param key The key of the filter to determine whether it is in the cache or not
   * @return <code>true</code> if the filter is in the cache.
   */
  public static boolean isCached(String key)
  {
    return filterCache.exists(key);
  }

  /**
   * Places the specified filter into the cache using the specified key
   * 
   * @param key The key to store the filter under
   * @param filter The filter to store in the cache
   */
  public static void put(String key, Object filter)
  {
    filterCache.put(key, filter);
  }

  /**
   * Retrieves a filter from the cache using the specified key
   * 
   * @param key The key the filter is stored under
   * @return The filter stored under the specified key
   */
  public static Object get(String key)
  {
    return filterCache.get(key);
  }
}

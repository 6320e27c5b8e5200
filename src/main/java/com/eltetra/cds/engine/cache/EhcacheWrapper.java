/*
 * Adapts one named cache of an Ehcache CacheManager to ICacheWrapper, looking the cache up by name
 * on every call and storing each value in an Element; shutdown stops the whole manager, not only
 * this cache.
 */
package com.eltetra.cds.engine.cache;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * ICacheWrapper over one named cache of an Ehcache CacheManager.
 */
public class EhcacheWrapper<K, V> implements ICacheWrapper<K, V>
{
  private final String cacheName;
  private final CacheManager cacheManager;

  public EhcacheWrapper(String cacheName, CacheManager cacheManager)
  {
    this.cacheName = cacheName;
    this.cacheManager = cacheManager;
  }

  public void put(K key, V filter)
  {
    cacheManager.getCache(cacheName).put(new Element(key, filter));
  }

  @SuppressWarnings("unchecked")
  public V get(K key)
  {
    Element element = cacheManager.getCache(cacheName).get(key);
    return element == null ? null : (V) element.getObjectValue();
  }

  public boolean exists(K key)
  {
    // Goes through get, so a key stored with a null value counts as absent.
    return get(key) != null;
  }

  public void shutdown()
  {
    cacheManager.shutdown();
  }
}

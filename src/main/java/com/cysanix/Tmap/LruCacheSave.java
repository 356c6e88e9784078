package com.cysanix.Tmap;

import android.util.LruCache;

/**
 * LruCacheSave는 ResourceManager 의 타일 이미지 메모리 캐시 입니다.
 * 크기는 sizeOf 로 정해지며, 최대 크기를 넘으면 가장 오래 쓰이지 않은 항목부터 제거됩니다.
 */
public class LruCacheSave<K, V> extends LruCache<K, V> {

	/**
	 * maxSize is in sizeOf units; LruCache counts each entry as 1 unless sizeOf is overridden.
	 */
	public LruCacheSave(int maxSize) {
		super(maxSize);
	}

	public V getCache(K key) {
		return get(key);
	}

	public V putCache(K key, V value) {
		return put(key, value);
	}

	public int getSize() {
		return size();
	}

	public void allEvict() {
		evictAll();
	}
}

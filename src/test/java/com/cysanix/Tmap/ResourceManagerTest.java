/*
 * Robolectric tests of ResourceManager's tile ids, memory caches, background downloads and
 * saved-tile list, run against a local TileServer. setUp starts a fresh server on a free port and
 * sets the static base URL before building the manager. It also points TILES_PATH_HD at a
 * temporary folder before resetNameInFS(0) runs; tearDown stops the server. Downloads complete on
 * another thread, so checks poll with await, and megabytes builds bitmaps of a known byte size for
 * the size-bounded caches.
 */
package com.cysanix.Tmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TileServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TileServer server;
	private ResourceManager manager;

	@Before
	public void setUp() throws Exception {
		server = new TileServer(0);
		ResourceManager.setBaseUrl(server.url());
		manager = new ResourceManager(RuntimeEnvironment.getApplication(), "com.cysanix.Tmap", new MapTileDownloader());
		manager.TILES_PATH_HD = folder.getRoot() + "/skptiles_hd";
		manager.resetNameInFS(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds URLs the TileServer answers, ending /{zoom}/{x}/{y}.png, under the given path prefix.
	 */
	private ITileOrigin origin(final String path) {
		return new ITileOrigin() {
			public String getTileFormatData() {
				return ".png";
			}

			public String getUrlLoadData(int x, int y, int zoom) {
				return server.url() + path + zoom + "/" + x + "/" + y + ".png";
			}
		};
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 s, and returns the first result that is neither
	 * null nor Boolean.FALSE, so it can wait on a bitmap or on a contains check.
	 */
	private static <T> T await(Callable<T> value) throws Exception {
		for (int i = 0; i < 500; i++) {
			T result = value.call();
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * 512 × 512 × count pixels at 4 bytes each is count MiB: a count of 4 gives 4,194,304 bytes.
	 */
	private static Bitmap megabytes(int count) {
		return Bitmap.createBitmap(512, 512 * count, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void tileIdsAndTheCacheEvictByKilobytes() {
		// A null origin gives the ".jpg" suffix and an origin gives its own format; both ids read
		// zoom_x_y.
		assertEquals("3_1_2.jpg", manager.calculateTileId(null, 1, 2, 3));
		assertEquals("3_1_2.png", manager.calculateTileId(origin("/"), 1, 2, 3));

		// the display's cache holds 9 MB: the least recently used tile goes first
		manager.setTileImageFromCache("a", megabytes(4));
		// a, b and c add up to 9 MB, which fits.
		manager.setTileImageFromCache("b", megabytes(4));
		manager.setTileImageFromCache("c", megabytes(1));
		assertNotNull(manager.getTileImageFromCache("a"));
		// Reading a above left b as the least recently used, so adding d (10 MB in total) evicts b
		// alone.
		manager.setTileImageFromCache("d", megabytes(1));
		assertNull(manager.getTileImageFromCache("b"));
		assertNotNull(manager.getTileImageFromCache("a"));
		assertNotNull(manager.getTileImageFromCache("c"));
		assertNotNull(manager.getTileImageFromCache("d"));
	}

	@Test
	public void mapTileIsFetchedCachedAndKeptOnDisk() throws Exception {
		ITileOrigin map = origin("/map/");
		final String id = manager.calculateTileId(map, 3, 5, 4);
		// Nothing is cached yet, so the call returns null and queues the download.
		assertNull(manager.getTileImageForMapSync(null, map, 3, 5, 4, true));
		Bitmap tile = await(() -> manager.getTileImageFromCache(id));
		assertEquals(256, tile.getWidth());
		// Now served from memory as the same instance.
		assertSame(tile, manager.getTileImageForMapSync(null, map, 3, 5, 4, true));

		await(() -> manager.nameInFS.contains(id));
		// a tile saved twice at once is listed once
		manager.insertImage("twice.png", tile);
		manager.insertImage("twice.png", tile);
		await(() -> manager.nameInFS.contains("twice.png"));
		// Gives the second save time to finish before the count.
		Thread.sleep(200);
		assertEquals(1, Collections.frequency(manager.nameInFS, "twice.png"));
		// With the server stopped and memory cleared, only the saved copy can refill the cache;
		// the refilled bitmap is compared by pixel, not by identity.
		server.stop();
		manager.removeTileImageFromCache();
		assertNull(manager.getTileImageFromCache(id));
		manager.getTileImageForMapSync(null, map, 3, 5, 4, false);
		assertEquals(tile.getPixel(128, 128), manager.getTileImageFromCache(id).getPixel(128, 128));
	}

	@Test
	public void overlayTilesAreFetchedIntoTheirCaches() throws Exception {
		// Overlay keys use the null-origin ".jpg" id whatever the layer.
		manager.requestTrafficImage(3, 5, 17);
		manager.requestBicycleImage(3, 5, 16);
		manager.requestBicyclefacilityImage(3, 5, 15);
		assertEquals(256, await(() -> manager.getTrafficImageFromCache("17_3_5.jpg")).getWidth());
		assertEquals(256, await(() -> manager.getBicycleImageFromCache("16_3_5.jpg")).getWidth());
		assertEquals(256, await(() -> manager.getBicyclefacilityFromCache("15_3_5.jpg")).getWidth());
	}

	@Test
	public void overlayUrlsFollowTheZoom() {
		final List<String> urls = new ArrayList<String>();
		ResourceManager recorder = new ResourceManager(RuntimeEnvironment.getApplication(), "com.cysanix.Tmap",
				new MapTileDownloader() {
					// Records the path after the base URL instead of fetching, so no request
					// reaches the server.
					@Override
					public void downloadRequest(TileLoadDownloadRequest req) {
						urls.add(req.url.substring(server.url().length()));
					}
				});
		recorder.requestTrafficImage(1, 2, 18);
		recorder.requestTrafficImage(1, 2, 16);
		recorder.requestBicycleImage(1, 2, 17);
		recorder.requestBicycleImage(1, 2, 12);
		recorder.requestBicyclefacilityImage(1, 2, 19);
		recorder.requestBicyclefacilityImage(1, 2, 15);
		recorder.requestBicyclefacilityImage(1, 2, 14);
		// Seven requests give six URLs: the bicycle-facility request at zoom 14 produces none, and
		// the level segment in each path depends on the zoom.
		assertEquals(Arrays.asList("/tmap/rtti/1.0.0/LV17/18/1/2.png", "/tmap/rtti/1.0.0/LV16/16/1/2.png",
				"/tmap/tilecache.cgi/1.0.0/bicCompRoad_lv17/17/1/2.png",
				"/tmap/tilecache.cgi/1.0.0/bicCompRoad_lv12/12/1/2.png",
				"/tmap/tilecache.cgi/1.0.0/facility_LV17/19/1/2.png",
				"/tmap/tilecache.cgi/1.0.0/facility_LV15/15/1/2.png"), urls);
	}

	@Test
	public void trafficTilesExpireAndAreBounded() {
		Bitmap tile = megabytes(1);
		// Stamped five minutes ago; the getter returns null for it and removes the key.
		manager.cacheOfTrafficImages.put("old", manager.new Traffice(tile, System.currentTimeMillis() - 5 * 60 * 1000));
		assertNull(manager.getTrafficImageFromCache("old"));
		assertFalse(manager.cacheOfTrafficImages.containsKey("old"));

		// Eight puts into a cache that keeps six entries: t0 and t1 are dropped, and t2 to t7
		// stay.
		for (int i = 0; i < 8; i++)
			manager.setTafficFromCache("t" + i, tile);
		assertNull(manager.getTrafficImageFromCache("t1"));
		assertSame(tile, manager.getTrafficImageFromCache("t2"));
		assertEquals(6, manager.cacheOfTrafficImages.size());
	}

	@Test
	public void failedFetchLeavesTheCachesEmpty() throws Exception {
		ITileOrigin missing = new ITileOrigin() {
			public String getTileFormatData() {
				return ".png";
			}

			public String getUrlLoadData(int x, int y, int zoom) {
				return server.url() + "/missing";
			}
		};
		// This URL answers 404, so no bitmap is decoded and nothing is stored.
		manager.getTileImageForMapSync(null, missing, 3, 5, 4, true);
		// requests are served in order: once this one lands, the 404 has been handled
		manager.requestTrafficImage(3, 5, 17);
		await(() -> manager.getTrafficImageFromCache("17_3_5.jpg"));
		assertNull(manager.getTileImageFromCache("4_3_5.png"));
		// The failure also adds nothing to the saved-tile list.
		assertFalse(manager.nameInFS.contains("4_3_5.png"));
	}
}

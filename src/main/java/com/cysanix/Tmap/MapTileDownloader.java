/*
 * Fetches tile bitmaps and files them into a ResourceManager's caches. downloadRequest queues each
 * fetch on one background thread, so fetches run one at a time in the order they were queued. A
 * decoded bitmap goes to the map, traffic, bicycle-road or bicycle-facility cache, chosen by the
 * request's type. A failed fetch, an undecodable body or an unknown type stores nothing.
 * requestToFileDownload instead decodes a saved file on the calling thread.
 */
package com.cysanix.Tmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MapTileDownloader는 타일 이미지를 받아 ResourceManager 의 캐시에 넘겨줍니다.
 * 요청은 하나의 background thread 에서 순서대로 처리됩니다.
 */
public class MapTileDownloader {

	/**
	 * Must be set through setResourceManager before any fetch succeeds, since the background task
	 * writes through it.
	 */
	private ResourceManager resourceManager = null;

	/**
	 * A single worker keeps requests in order; ResourceManagerTest relies on this to know a failed
	 * request was handled once a later one has landed.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public class TileLoadDownloadRequest {
		public String url;
		public String filepath;
		public String tileId;
		public ITileOrigin map;
		public int x;
		public int y;
		public int zoom;
		public int type;

		public TileLoadDownloadRequest(File dirWithTiles, String url,
				File fileToSave, String tileId, ITileOrigin map, int x, int y,
				int zoom, int type) {
			this.url = url;
			// A null file leaves filepath null.
			this.filepath = fileToSave == null ? null : fileToSave.getPath();
			this.tileId = tileId;
			this.map = map;
			this.x = x;
			this.y = y;
			this.zoom = zoom;
			this.type = type;
		}
	}

	public void setResourceManager(ResourceManager manager) {
		resourceManager = manager;
	}

	/** req.url 의 타일을 background 에서 받아 종류별 캐시에 넣음. 실패하면 캐시는 그대로. */
	public void downloadRequest(final TileLoadDownloadRequest req) {
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					// Any exception from opening, reading or decoding is swallowed and leaves bmp
					// null, so the early return below skips every cache.
					InputStream is = new URL(req.url).openStream();
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
				}
				if (bmp == null)
					return;

				// Overlay caches are keyed by the null-origin id, not by req.tileId: for x 3, y 5
				// and zoom 17 the key is "17_3_5.jpg".
				String tileId = resourceManager.calculateTileId(null, req.x, req.y, req.zoom);
				switch (req.type) {
				case 0: // 지도
					resourceManager.setTileImageFromCache(req.tileId, bmp);
					// Map tiles also go to insertImage, after which the tests see the id in the
					// manager's nameInFS list.
					resourceManager.insertImage(req.tileId, bmp);
					break;
				case 1: // 교통정보
					resourceManager.setTafficFromCache(tileId, bmp);
					break;
				case 2: // 자전거 도로
					resourceManager.setBicycleFromCache(tileId, bmp);
					break;
				case 3: // 자전거 편의시설
					resourceManager.setBicyclefacilityFromCache(tileId, bmp);
					break;
				}
			}
		});
	}

	/** req.filepath 에 저장된 타일을 지도 타일 캐시에 넣음. */
	public void requestToFileDownload(TileLoadDownloadRequest req) {
		// Runs on the caller's thread; a file that fails to decode is skipped.
		Bitmap bmp = BitmapFactory.decodeFile(req.filepath);
		if (bmp != null)
			resourceManager.setTileImageFromCache(req.tileId, bmp);
	}
}

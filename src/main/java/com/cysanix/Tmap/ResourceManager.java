/*
 * Keeps map tile bitmaps for one package in three size-bounded LRU caches (base, bicycle road,
 * bicycle facility), a small map of traffic tiles that expire, and a disk directory whose file
 * names are mirrored in nameInFS. The constructor links itself to a MapTileDownloader, sizes the
 * caches from the display and empties both the base cache and the directory. A base-tile lookup
 * checks memory, then the known disk names, then hands a request to the downloader, and the
 * set...FromCache methods store bitmaps. setBaseUrl is static and must run before the traffic or
 * bicycle request methods, which build their URLs from the prefixes it sets.
 */
package com.cysanix.Tmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceManager {

	public String PackageName = "";
	public String TILES_PATH_HD = null;
	private static String baseUrl = null;
	private static String traffic_URL = null;
	private static String bicycle_URL_REAL = null;

	/**
	 * Prefixes are static, so every instance shares them; a base of B gives a traffic prefix of
	 * B/tmap/rtti/1.0.0/.
	 */
	public static void setBaseUrl(String url) {
		ResourceManager.baseUrl = url;
		traffic_URL = baseUrl + "/tmap/rtti/1.0.0/";
		bicycle_URL_REAL = baseUrl + "/tmap/tilecache.cgi/1.0.0/";
	}

	public ResourceManager(Context context, String packagename,
			MapTileDownloader loader) {

		this.downloader = loader;
		// The downloader gets this reference while the caches are still null; they are only
		// assigned further down this constructor.
		loader.setResourceManager(this);
		PackageName = packagename;

		// mRoot is a field initializer, so it is already set when this runs; a package name P
		// gives /data/data/P/skptiles_hd.
		TILES_PATH_HD = mRoot + PackageName + "/skptiles_hd";

		WindowManager wmgr = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		int cacheSize = 0;

		int tileSize = 1024;

		int w = wmgr.getDefaultDisplay().getWidth();
		int h = wmgr.getDefaultDisplay().getHeight();
		double viewWidth = (w < h) ? h : w;

		// cache size in KB, enough for a square of tiles covering the longer screen side
		double tmpTileCount = Math.ceil(viewWidth / tileSize);
		double tileCount = tmpTileCount + tmpTileCount + 1;
		// Worked example for a 1920-pixel long side: ceil(1920/1024) = 2, tileCount = 2+2+1 = 5,
		// cacheSize = 1024*5*5 = 25600 KB.
		cacheSize = (int) (tileSize * tileCount * tileCount);
		cacheOfImages = new LruCacheSave<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// sizeOf reports the bitmap's pixel memory in KB so it uses the same unit as
				// cacheSize.
				int byteCount = bitmap.getRowBytes() * bitmap.getHeight();
				return byteCount / 1024;
			}
			
		};
 
		// Each cache gets the full cacheSize budget, so the three caches together may hold three
		// times that amount.
		cacheOfBicycleImages = new LruCacheSave<String, Bitmap>(cacheSize){
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				int byteCount = bitmap.getRowBytes() * bitmap.getHeight();
				return byteCount / 1024;
			}
			
		};

		cacheOfBicyclefacilityImage = new LruCacheSave<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				int byteCount = bitmap.getRowBytes() * bitmap.getHeight();
				return byteCount / 1024;
			}
			
		};
		// The instance starts with an empty base cache, an emptied tile directory and no known
		// disk names.
		deleteCacheTile();
	}

	/**
	 * Only the base tile cache and the directory are cleared here; the bicycle, facility and
	 * traffic caches keep their entries.
	 */
	public void deleteCacheTile() {

		removeTileImageFromCache();

		File parent_hd = new File(TILES_PATH_HD);
		if (parent_hd.isDirectory()) {
			File[] list = null;
			// listFiles returns null on an I/O error or when the path is not a directory, and both
			// cases skip deletion.
			if (null == (list = parent_hd.listFiles())|| parent_hd.listFiles().length <= 0) {
			} else {
				for (File f : list) {
					f.delete();
				}
			}
			parent_hd = null;
		}
		nameInFS.clear();
	}

	/**
	 * Deletes the directory's files, creates the directory if missing, then relists it, so only
	 * files that failed to delete get their names back in nameInFS; flag is not read.
	 */
	public void resetNameInFS(final int flag) {
		nameInFS.clear();
		File parent = null;

		File parent_hd = new File(TILES_PATH_HD);
		if (parent_hd.isDirectory()) {
			File[] list = null;
			if (null == (list = parent_hd.listFiles())
					|| parent_hd.listFiles().length <= 0) {
			} else {
				for (File f : list) {
					f.delete();
				}
			}
			parent_hd = null;
		}

		parent = new File(TILES_PATH_HD);
		if (!parent.isDirectory()) {
			// Only this method creates the directory that insertImage writes into.
			parent.mkdirs();
		} else {
			File[] list = null;
			if (null == (list = parent.listFiles())
					|| parent.listFiles().length <= 0) {
			} else {
				for (File f : list)
					nameInFS.add(f.getName());
			}
			parent = null;
		}

	}

	protected StringBuilder builder = new StringBuilder(40);

	/**
	 * Synchronized because every call reuses the shared builder; for zoom 12, x 3, y 5 and a null
	 * map the id is 12_3_5.jpg.
	 */
	public synchronized String calculateTileId(ITileOrigin map, int x, int y,
			int zoom) {
		builder.setLength(0);
		builder.append(zoom);
		builder.append('_');
		builder.append(x);
		builder.append('_');
		builder.append(y);
		builder.append((map == null ? ".jpg" : map.getTileFormatData()));
		return builder.toString();
	}

	// 타일이미지 저장과 파일 디렉토리는 아래 변수
	// 타일이미지가 저장되어 있는 디렉토리의 파일 목록을 중복해서 읽지 않게 하기 위해
	private LruCacheSave<String, Bitmap> cacheOfImages = null;
	/**
	 * Insertion order makes the first keys the oldest, which setTafficFromCache relies on when
	 * trimming.
	 */
	protected Map<String, Traffice> cacheOfTrafficImages = new LinkedHashMap<String, Traffice>();
	private LruCacheSave<String, Bitmap> cacheOfBicycleImages = null;
	private LruCacheSave<String, Bitmap> cacheOfBicyclefacilityImage = null;
	/**
	 * Synchronized list whose order is oldest-first; insertImage locks on it and prunes from the
	 * front.
	 */
	protected List<String> nameInFS = Collections.synchronizedList(new ArrayList<String>());

	public Bitmap getTileImageForMapAsync(String file, ITileOrigin map, int x,
			int y, int zoom, boolean loadFromInternetIfNeeded) {
		// With sync false, a cache miss returns null and no disk or network request is issued.
		return getTileImageForMap(file, map, x, y, zoom,
				loadFromInternetIfNeeded, false, true);
	}

	protected Bitmap getTileImageForMap(String file, ITileOrigin map, int x,
			int y, int zoom, boolean loadFromInternetIfNeeded, boolean sync,
			boolean loadFromFs) {
		return getTileImageForMap(file, map, x, y, zoom,
				loadFromInternetIfNeeded, sync, loadFromFs, false);
	}

	/**
	 * Returns a bitmap only on a memory hit; on a miss the sync path starts a load through
	 * getRequestedImageTile, which returns null, so the loaded bitmap never comes back from this
	 * call.
	 */
	protected synchronized Bitmap getTileImageForMap(String tileId,
			ITileOrigin map, int x, int y, int zoom,
			boolean loadFromInternetIfNeeded, boolean sync,
			boolean loadFromFs, boolean deleteBefore) {

		if (tileId == null) {
			tileId = calculateTileId(map, x, y, zoom);
		}
		
		if ( cacheOfImages.getCache(tileId) == null) {
			String url = null;
			// map must be non-null when network loading is allowed, since it supplies the URL.
			if (loadFromInternetIfNeeded)
				url = map.getUrlLoadData( x, y, zoom);
			MapTileDownloader.TileLoadDownloadRequest imageLoadReq = downloader.new TileLoadDownloadRequest(
					null, url, null, tileId, map, x, y, zoom, 0);
			if (sync) {
				return getRequestedImageTile(imageLoadReq);
			} else {
				return null;
			}
		}
		return cacheOfImages.getCache(tileId);

	}

	public void requestTrafficImage(int leftPlusI, int topPlusJ, int nzoom) {
		String url = traffic_URL;
		// Zoom 18, x 100, y 200 gives LV17/18/100/200.png after the prefix, and zoom 12 gives
		// LV12/12/100/200.png; the last constructor argument 1 marks the request as traffic.
		if (nzoom >= 17)
			url += "LV17/" + Integer.toString(nzoom) + "/"
					+ Integer.toString(leftPlusI) + "/"
					+ Integer.toString(topPlusJ) + ".png";
		else
			url += "LV" + Integer.toString(nzoom) + "/"
					+ Integer.toString(nzoom) + "/"
					+ Integer.toString(leftPlusI) + "/"
					+ Integer.toString(topPlusJ) + ".png";

		MapTileDownloader.TileLoadDownloadRequest imageLoadReq = downloader.new TileLoadDownloadRequest(
				null, url, null, "", null, leftPlusI, topPlusJ, nzoom, 1);
		if (null != imageLoadReq && null != imageLoadReq.url)
			downloader.downloadRequest(imageLoadReq);
	}
	
	public void requestBicycleImage(int leftPlusI, int topPlusJ, int nzoom)
	{
		
		String url = bicycle_URL_REAL;
		if (nzoom >= 17)
			url += "bicCompRoad_lv17/" + Integer.toString(nzoom) + "/"
					+ Integer.toString(leftPlusI) + "/"
					+ Integer.toString(topPlusJ) + ".png";
		else
			url += "bicCompRoad_lv" + Integer.toString(nzoom) + "/"
					+ Integer.toString(nzoom) + "/"
					+ Integer.toString(leftPlusI) + "/"
					+ Integer.toString(topPlusJ) + ".png";
		
			// Same path scheme as traffic but under bicCompRoad_lv, tagged with type 2.
			MapTileDownloader.TileLoadDownloadRequest imageLoadReq = downloader.new TileLoadDownloadRequest(
					null, url, null, "", null, leftPlusI, topPlusJ, nzoom, 2);
			if (null != imageLoadReq && null != imageLoadReq.url)
				downloader.downloadRequest(imageLoadReq);
	}

	public MapTileDownloader downloader = null;

	private Bitmap getRequestedImageTile(
			MapTileDownloader.TileLoadDownloadRequest req) {

		// Without an id there is neither a disk name nor a cache key to check.
		if (req.tileId == null) {
			return null;
		}

		// 먼저 filesystem(/data/data에서만) 에 있는 것부터 가져오고
		// check/draw from filesystem from search in previous filelist (so far)

		if (nameInFS.contains(req.tileId)) {
			// A known disk name wins over the network, and the downloader is handed the full file
			// path to read.
			req.filepath = TILES_PATH_HD + "/" + req.tileId;
			downloader.requestToFileDownload(req);
		} else {
			// search in cache (already read once)
			if (cacheOfImages.getCache(req.tileId) != null) {
				// Already cached in memory, so no load is started.
				return null;
			} else if (req.url != null) {
				downloader.downloadRequest(req);
			}
		}

		return null;
	}

	public void insertImage(final String filename, final Bitmap bitmap) {

		// A thread starts when the list holds more than 30 names or the name is new; both
		// conditions are checked again inside the thread under the list's lock.
		if ((nameInFS.size() > 30)
				|| false == nameInFS.contains(filename)) {
			Thread t = new Thread() {

				public void run() {
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
					}
					synchronized (nameInFS) {
						if (nameInFS.size() > 30) {
							try {
								// Deletes ten files from the front of the list and drops their
								// names; any exception stops pruning silently.
								for (int k = 0; k < 10; k++) {
									File kill = new File(TILES_PATH_HD + "/"
											+ nameInFS.get(k));
									kill.delete();
									nameInFS.remove(k);
								}
							} catch (Exception ex) {
							}
						}

						if (false == nameInFS.contains(filename)) {
							FileOutputStream out = null;

							try {
								out = new FileOutputStream(TILES_PATH_HD + "/"
										+ filename);
								// PNG is lossless, so the quality value 60 has no effect on the
								// output.
								bitmap.compress(Bitmap.CompressFormat.PNG, 60,
										out);
								out.close();
								// The name is listed only after the write completes, so a failed
								// write leaves no stale entry.
								nameInFS.add(filename);
							} catch (RuntimeException ex) {
								throw ex;
							} catch (Exception e) {
							}
						}
					}
					return;
				}
			};
			t.start();
		}

	}

	private String mRoot = "/data/data/";

	public void setTileImageFromCache(String tileId, Bitmap bmp) {
		try {
			synchronized (cacheOfImages) {
	
				// The first bitmap stored for an id stays; later calls with the same id are
				// ignored.
				if (cacheOfImages.getCache(tileId) == null) {
					cacheOfImages.putCache(tileId, bmp);
				}
	
			}
		} catch (Exception ex) {

			ex.printStackTrace();

		}
	}

	public void setTafficFromCache(String tileId, Bitmap bmp) {
		try {
			if (cacheOfTrafficImages.containsValue(tileId))
				return;
			else {
				// With the defaults 4 and 2 the limit is 6, so a seventh entry triggers removal of
				// the two oldest keys before the new one goes in.
				if (cacheOfTrafficImages.size() > MaxTileNum + AddTileNum) {
					ArrayList<String> keys = new ArrayList<String>(
							cacheOfTrafficImages.keySet());
					cacheOfTrafficImages.remove(keys.get(0));
					cacheOfTrafficImages.remove(keys.get(1));
				}
				long now = System.currentTimeMillis();
				Traffice item = new Traffice(bmp, now);
				// Putting an existing key replaces its bitmap and time but keeps its old place in
				// insertion order.
				cacheOfTrafficImages.put(tileId, item);
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Public, so callers can change the traffic cache limit at run time.
	 */
	public int MaxTileNum = 4;
	public int AddTileNum = 2;
	
	public void removeTileImageFromCache() {
		if (cacheOfImages.getSize() > 0)
			cacheOfImages.allEvict();
	}


	public void removeTafficFromCache() {
		try {
			ArrayList<String> keys = new ArrayList<String>(
					cacheOfTrafficImages.keySet());
			for (int i = 0; i < keys.size(); i++) {
				cacheOfTrafficImages.remove(keys.get(i));
			}
			cacheOfTrafficImages.clear();

			cacheOfTrafficImages = null;
			// A fresh map replaces the old one, so any reference obtained earlier no longer sees
			// new entries.
			cacheOfTrafficImages = new LinkedHashMap<String, Traffice>();

		} catch (Exception ex) {

		}
	}


	public Bitmap getTileImageFromCache(String file) {
		try {
			return cacheOfImages.getCache(file);

		} catch (Exception ex) {
			return null;
		}
	}

	public Bitmap getTrafficImageFromCache(String file) {
		try {
			Traffice item = cacheOfTrafficImages.get(file);
			if ( null == item ) return null;
		    long now = System.currentTimeMillis();
		 
		    long diff = now - item.getloadTime();
		    // Integer division turns milliseconds into whole minutes; an entry loaded 299 s ago
		    // counts as 4 minutes and is returned, one loaded 300 s ago counts as 5 and is
		    // removed.
		    diff = diff/1000;
		    if( (diff/60) >= 5 ){
		    	
		    	cacheOfTrafficImages.remove(file);
		    	System.gc();
		    	return null;
		    }
		    else
		    	return item.getTrafficeTile();
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Pairs a traffic bitmap with its load time in milliseconds, which getTrafficImageFromCache
	 * uses for the five-minute expiry.
	 */
	public class Traffice
	{
		public Traffice(Bitmap tile, long time)
		{
			tileBitmap = tile;
			nTime = time;
		}
		public Bitmap getTrafficeTile(){
			return tileBitmap;
		}
		public long getloadTime(){
			return nTime;
		}
		private Bitmap tileBitmap;
		private long nTime;
	}
	

	public Bitmap getTileImageForMapSync(String file, ITileOrigin map, int x,
			int y, int zoom, boolean loadFromInternetIfNeeded) {
		// On a miss this starts a disk or network load but still returns null; the bitmap is only
		// available after it is stored in the cache.
		return getTileImageForMap(file, map, x, y, zoom,
				loadFromInternetIfNeeded, true, true);
	}

	public void setBicycleFromCache(String tileId, Bitmap bmp) {
		try {
			// As with base tiles, the first bitmap stored for an id is kept.
			if (cacheOfBicycleImages.getCache(tileId) == null) {
				cacheOfBicycleImages.putCache(tileId, bmp);
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();

		}
	}

	public void removeBicycleFromCache() {
		if (cacheOfBicycleImages.getSize() > 0)
		{
			cacheOfBicycleImages.allEvict();
		}
	}

	public Bitmap getBicycleImageFromCache(String file) {
		try {
			return cacheOfBicycleImages.getCache(file);

		} catch (Exception ex) {
			return null;
		}
	}
	
	public void requestBicyclefacilityImage(int leftPlusI, int topPlusJ, int nzoom)
	{
		
		String url = bicycle_URL_REAL;
		if (nzoom >= 17)
			url += "facility_LV17/" + Integer.toString(nzoom) + "/"
					+ Integer.toString(leftPlusI) + "/"
					+ Integer.toString(topPlusJ) + ".png";
		else if( nzoom >= 15 )
		{
			url += "facility_LV" + Integer.toString(nzoom) + "/" 
					+ Integer.toString(nzoom) + "/"
					+ Integer.toString(leftPlusI) + "/"
					+ Integer.toString(topPlusJ) + ".png";
		}
		else
		{
			// no facility tiles below zoom 15
			url = null;
		}
			MapTileDownloader.TileLoadDownloadRequest imageLoadReq = downloader.new TileLoadDownloadRequest(
					null, url, null, "", null, leftPlusI, topPlusJ, nzoom, 3);
			// A null URL, set for zooms below 15, means no request is sent.
			if (null != imageLoadReq && null != imageLoadReq.url)
				downloader.downloadRequest(imageLoadReq);
	}
	
	public void setBicyclefacilityFromCache(String tileId, Bitmap bmp) {
		try {
			if (cacheOfBicyclefacilityImage.getCache(tileId) == null) {
				// The first bitmap stored for an id is kept and later ones are dropped.
				cacheOfBicyclefacilityImage.putCache(tileId, bmp);
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();

		}
	}

	public void removeBicyclefacilityFromCache() {
		if (cacheOfBicyclefacilityImage.getSize() > 0)
		{
			// Empties only the facility cache, leaving the others intact.
			cacheOfBicyclefacilityImage.allEvict();
		}
	}

	public Bitmap getBicyclefacilityFromCache(String file) {
		try {
			return cacheOfBicyclefacilityImage.getCache(file);

		} catch (Exception ex) {
			return null;
		}
	}
}

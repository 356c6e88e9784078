/*
 * Runs as a Robolectric test on a 480x800 screen. It builds a map view centred at zoom 16 with
 * three markers: one with a callout and a right button, one with no icon, and one hidden. It draws
 * the view, taps the first marker, redraws into a PNG, then taps the callout's right button so the
 * listener prints. It then points ResourceManager at a local TileServer, asks for a map tile and a
 * traffic tile of the same x, y and zoom, polls both caches until they fill and prints their
 * sizes. Each tap follows a draw because drawing fills in the marker and button rectangles the tap
 * aims at.
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cysanix.Tmap.ITileOrigin;
import com.cysanix.Tmap.MapTileDownloader;
import com.cysanix.Tmap.ResourceManager;
import com.cysanix.Tmap.TMapMarkerItem;
import com.cysanix.Tmap.TMapView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.TileServer;

/**
 * The README's example: a map view with three markers, a tap that shows a callout and
 * one on its right button, then a map tile and a traffic tile from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class TMapExample {

	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port; url() reports the one chosen.
		TileServer server = new TileServer(0);
		Context context = RuntimeEnvironment.getApplication();

		TMapView view = new TMapView(context);
		// Gives the view its size so the screen centre used by every projection is (240, 400);
		// before layout, width and height are 0.
		view.layout(0, 0, 480, 800);
		view.setCenterPoint(126.9780, 37.5665);
		view.setZoomLevel(16);

		TMapMarkerItem cityHall = new TMapMarkerItem();
		cityHall.longitude = 126.9780;
		cityHall.latitude = 37.5665;
		cityHall.setIcon(square(Color.RED, 24));
		cityHall.setCalloutTitle("Seoul City Hall");
		cityHall.setCalloutSubTitle("Jung-gu, Seoul");
		cityHall.setCalloutRightButtonImage(square(Color.YELLOW, 20));
		cityHall.setCanShowCallout(true);
		// The view sets the item's ID to this key, which the listener below prints.
		view.addMarkerItem("cityHall", cityHall);

		TMapMarkerItem plaza = new TMapMarkerItem();
		plaza.longitude = 126.9765;
		plaza.latitude = 37.5650;
		// With no icon set, this marker is drawn with the view's default icon.
		view.addMarkerItem("plaza", plaza);

		TMapMarkerItem hidden = new TMapMarkerItem();
		hidden.longitude = 126.9795;
		hidden.latitude = 37.5650;
		// A HIDDEN marker is neither drawn nor picked by a tap.
		hidden.setVisible(TMapMarkerItem.HIDDEN);
		view.addMarkerItem("hidden", hidden);

		view.onCalloutRightButtonListener = new TMapView.OnCalloutRightButtonClickCallback() {
			public void onCalloutRightButton(TMapMarkerItem markerItem) {
				System.out.println("right button of " + markerItem.getID() + ": " + markerItem.getCalloutTitle());
			}
		};

		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// This first draw fills cityHall's rect, which getRect() returns as null before any draw.
		view.draw(new Canvas(screen));
		tap(view, cityHall.getRect().centerX(), cityHall.getRect().centerY());
		// Clears the first frame so the saved PNG holds only the redraw, now showing the callout,
		// on white.
		screen.eraseColor(Color.WHITE);
		view.draw(new Canvas(screen));
		// FileOutputStream throws FileNotFoundException if the target directory does not exist.
		FileOutputStream out = new FileOutputStream("target/example.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote target/example.png");

		// Filled in by the redraw above, since the callout appears only once the marker is
		// selected.
		Rect button = cityHall.getCalloutRightRect();
		tap(view, button.centerX(), button.centerY());
		System.out.println("selected marker: " + view.mMarkerItemLayer.showcallot_id);

		final String base = server.url();
		// Set before building the manager, as the tests also do; the overlay requests build their
		// URLs from this base.
		ResourceManager.setBaseUrl(base);
		ResourceManager manager = new ResourceManager(context, "com.cysanix.Tmap", new MapTileDownloader());
		ITileOrigin origin = new ITileOrigin() {
			public String getTileFormatData() {
				return ".png";
			}

			public String getUrlLoadData(int x, int y, int zoom) {
				return base + "/map/" + zoom + "/" + x + "/" + y + ".png";
			}
		};
		// the tile under Seoul City Hall at zoom 16
		manager.getTileImageForMapSync(null, origin, 55883, 25378, 16, true);
		manager.requestTrafficImage(55883, 25378, 16);
		// Ids are zoom_x_y plus a suffix: the origin's ".png" gives "16_55883_25378.png" here,
		// while the null origin below gives the traffic key "16_55883_25378.jpg".
		String mapId = manager.calculateTileId(origin, 55883, 25378, 16);
		String trafficId = manager.calculateTileId(null, 55883, 25378, 16);
		// Downloads finish on a background thread; this waits at most 200 × 50 ms = 10 s for both
		// caches to fill.
		for (int i = 0; i < 200 && (manager.getTileImageFromCache(mapId) == null
				|| manager.getTrafficImageFromCache(trafficId) == null); i++)
			Thread.sleep(50);
		Bitmap map = manager.getTileImageFromCache(mapId);
		Bitmap traffic = manager.getTrafficImageFromCache(trafficId);
		System.out.println("map tile " + mapId + ": " + map.getWidth() + "x" + map.getHeight());
		System.out.println("traffic tile " + trafficId + ": " + traffic.getWidth() + "x" + traffic.getHeight());
		server.stop();
	}

	/**
	 * A solid square makes the drawn icon easy to pick out in the saved image.
	 */
	private static Bitmap square(int color, int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * The view acts only on ACTION_UP, but the DOWN is sent first, as in a real tap.
	 */
	private static void tap(TMapView view, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}
}

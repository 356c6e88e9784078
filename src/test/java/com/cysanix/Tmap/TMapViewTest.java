/*
 * Robolectric tests of TMapView's marker drawing, rotation, callouts, taps and clustering. The
 * view is 480x800, centred at (LON, LAT) at zoom 16, so that point is pixel (240, 400). Markers
 * are mostly solid squares of distinct colours placed in steps of 0.001 degree, and tests read
 * screen pixels at multiples of DX to see what was drawn where. Rectangles are read and taps aimed
 * only after a draw, since drawing fills them in. tap sends DOWN then UP because the view acts on
 * the lift.
 */
package com.cysanix.Tmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TMapViewTest {
	private static final double LON = 126.978;
	private static final double LAT = 37.5665;
	/** 0.001 degree of longitude in pixels at zoom 16. */
	private static final int DX = (int) Math.round(0.001 / 360 * 256 * 65536);

	private TMapView view;

	@Before
	public void setUp() {
		view = new TMapView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 480, 800);
		view.setCenterPoint(LON, LAT);
		view.setZoomLevel(16);
	}

	private Bitmap draw() {
		// A fresh transparent bitmap for each draw, so any pixel nothing painted reads 0.
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	private static Bitmap square(int color) {
		Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		return icon;
	}

	private TMapMarkerItem marker(String id, double lon, double lat, Bitmap icon) {
		TMapMarkerItem item = new TMapMarkerItem();
		item.longitude = lon;
		item.latitude = lat;
		item.setIcon(icon);
		// addMarkerItem also sets the item's ID to id.
		view.addMarkerItem(id, item);
		return item;
	}

	private void tap(int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void markersAreDrawnAtTheirProjectedPoints() {
		marker("centre", LON, LAT, square(Color.RED));
		marker("east", LON + 0.001, LAT, square(Color.GREEN));
		marker("hidden", LON, LAT + 0.001, square(Color.BLUE)).setVisible(TMapMarkerItem.HIDDEN);
		marker("default", LON, LAT - 0.001, null);
		// Mercator stretches latitude by 1 / cos(latitude)
		int dy = (int) Math.round(DX / Math.cos(Math.toRadians(LAT)));

		Bitmap screen = draw();
		assertEquals(Color.RED, screen.getPixel(240, 400));
		assertEquals(Color.GREEN, screen.getPixel(240 + DX, 400));
		// The hidden marker leaves its spot unpainted.
		assertEquals(0, screen.getPixel(240, 400 - dy));
		// A null icon draws the view's default icon.
		assertEquals(view.getDefaultIcon().getPixel(0, 0), screen.getPixel(240, 400 + dy));

		// At 90 degrees, east turns to below the centre and south turns to the left.
		view.setRotateData(90);
		screen = draw();
		assertEquals(Color.GREEN, screen.getPixel(240, 400 + DX));
		assertEquals(0, screen.getPixel(240 + DX, 400));
		assertEquals(view.getDefaultIcon().getPixel(0, 0), screen.getPixel(240 - dy, 400));
		// Stored rectangles are in rotated screen coordinates.
		assertTrue(view.getMarkerItemFromID("east").getRect().contains(240, 400 + DX));
	}

	@Test
	public void autoCalloutsAreDrawnUntilATap() {
		TMapMarkerItem a = marker("a", LON, LAT, square(Color.RED));
		a.setAutoCalloutVisible(true);
		a.setCalloutTitle("A");
		a.setCalloutSubTitle("sub");
		a.setCalloutLeftImage(square(Color.YELLOW));
		TMapMarkerItem b = marker("b", LON + 0.002, LAT, square(Color.GREEN));
		b.setAutoCalloutVisible(true);
		b.setCalloutTitle("B");

		Bitmap screen = draw();
		for (TMapMarkerItem item : Arrays.asList(a, b)) {
			Rect callout = item.getCalloutRect();
			// Each callout sits above its marker's icon.
			assertTrue(callout.bottom <= item.getRect().top);
			assertEquals(0xFF404040, screen.getPixel(callout.left + 2, callout.top + 2));
		}
		// b's callout shows no image of a's
		assertEquals(Color.YELLOW, screen.getPixel(a.getCalloutRect().left + 7, a.getCalloutRect().centerY()));
		for (int x = b.getCalloutRect().left; x < b.getCalloutRect().right; x++)
			for (int y = b.getCalloutRect().top; y < b.getCalloutRect().bottom; y++)
				assertTrue(screen.getPixel(x, y) != Color.YELLOW);

		// A tap on an empty corner clears the automatic callouts, and the redraw leaves a's
		// callout area unpainted.
		tap(10, 790);
		screen = draw();
		assertEquals(0, screen.getPixel(a.getCalloutRect().left + 2, a.getCalloutRect().top + 2));
	}

	@Test
	public void tapsSelectAMarkerPressItsButtonAndClearIt() {
		TMapMarkerItem a = marker("a", LON, LAT, square(Color.RED));
		a.setCanShowCallout(true);
		a.setCalloutTitle("A");
		a.setCalloutSubTitle("sub");
		a.setCalloutRightButtonImage(square(Color.WHITE));
		marker("b", LON + 0.001, LAT, square(Color.GREEN));
		final List<TMapMarkerItem> pressed = new ArrayList<TMapMarkerItem>();
		view.onCalloutRightButtonListener = new TMapView.OnCalloutRightButtonClickCallback() {
			public void onCalloutRightButton(TMapMarkerItem markerItem) {
				pressed.add(markerItem);
			}
		};
		draw();
		assertNull(a.getCalloutRect());

		// Selecting a also brings it to the front, moving its key after b.
		tap(240, 400);
		assertEquals("a", view.mMarkerItemLayer.showcallot_id);
		assertEquals(Arrays.asList("b", "a"), new ArrayList<String>(view.mMarkerItemLayer.mMarkerItems.keySet()));
		draw();
		Rect button = a.getCalloutRightRect();
		// The right button lies within the callout, and one tap on it calls the listener once,
		// with a.
		assertTrue(a.getCalloutRect().contains(button.centerX(), button.centerY()));
		tap(button.centerX(), button.centerY());
		assertEquals(Arrays.asList(a), pressed);

		// a tap on the callout beside its button keeps the selection
		tap(a.getCalloutRect().left + 2, a.getCalloutRect().centerY());
		assertEquals(1, pressed.size());
		assertTrue(view.mMarkerItemLayer.bShowCallot);

		// A tap on empty ground clears both the selection and its id.
		tap(10, 790);
		assertFalse(view.mMarkerItemLayer.bShowCallot);
		assertNull(view.mMarkerItemLayer.showcallot_id);

		tap(240, 400);
		// Removing the selected marker also clears the callout state.
		view.removeMarkerItem("a");
		assertFalse(view.mMarkerItemLayer.bShowCallot);
		assertNull(view.getMarkerItemFromID("a"));
	}

	@Test
	public void calloutOutsideTheScreenMovesTheMap() {
		// 0.0065 degree north is about 6.5 × 59 ≈ 385 pixels above the centre, near y 15, so a
		// callout above the marker would start off screen.
		TMapMarkerItem top = marker("top", LON, LAT + 0.0065, square(Color.RED));
		top.setCanShowCallout(true);
		top.setCalloutTitle("top");
		draw();
		int y = top.getRect().centerY();
		tap(240, y);
		draw();
		draw();
		// After the redraws the callout's top is on screen and the marker has moved down, so the
		// map centre moved north.
		assertTrue(top.getCalloutRect().top >= 0);
		assertTrue(top.getRect().centerY() > y);
	}

	@Test
	public void closeMarkersAreDrawnAsClusters() {
		view.setEnableClustering(true);
		// a, b and hidden lie within 0.0001 degree (about 5 pixels) of each other; far and far2
		// are 0.0001 degree apart, 0.003 degree east. lone is 0.003 degree west and never has
		// clustering turned on.
		TMapMarkerItem a = marker("a", LON, LAT, square(Color.RED));
		TMapMarkerItem far = marker("far", LON + 0.003, LAT, square(Color.GREEN));
		TMapMarkerItem b = marker("b", LON + 0.0001, LAT, square(Color.RED));
		TMapMarkerItem far2 = marker("far2", LON + 0.0031, LAT, square(Color.GREEN));
		TMapMarkerItem hidden = marker("hidden", LON + 0.00005, LAT, square(Color.RED));
		hidden.setVisible(TMapMarkerItem.HIDDEN);
		TMapMarkerItem lone = marker("lone", LON - 0.003, LAT, square(Color.BLUE));
		for (TMapMarkerItem item : Arrays.asList(a, far, b, far2, hidden))
			item.setEnableClustering(true);

		Bitmap screen = draw();
		int cluster = view.getClusteringeIcon().getPixel(0, 0);
		// The test expects each cluster's icon at b's and at far2's projected points.
		int x = view.getRotatedMapXForPoint(LAT, LON + 0.0001);
		assertEquals(cluster, screen.getPixel(x, 400));
		assertEquals(cluster, screen.getPixel(view.getRotatedMapXForPoint(LAT, LON + 0.0031), 400));
		// a marker left out of clustering is drawn
		assertEquals(Color.BLUE, screen.getPixel(240 - 3 * DX, 400));
		assertTrue(lone.getRect().contains(240 - 3 * DX, 400));
		// a is drawn only inside a cluster, so it never gets a rect.
		assertNull(a.getRect());
		// the cluster's own marker and the visible ones beside it
		assertEquals(Arrays.asList(b, a), view.mMarkerItemLayer.onClickEvent(new PointF(x, 400)));
		// A long press with a null second argument returns the same list.
		assertEquals(Arrays.asList(b, a), view.mMarkerItemLayer.onLongPressEvent(new PointF(x, 400), null));
		assertTrue(view.mMarkerItemLayer.onClickEvent(new PointF(240 - 3 * DX, 400)).isEmpty());
	}

	@Test
	public void clickAndLongPressOnALoneMarkerReturnIt() {
		TMapMarkerItem a = marker("a", LON, LAT, square(Color.RED));
		marker("b", LON + 0.001, LAT, square(Color.GREEN));
		draw();
		PointF point = new PointF(240, 400);
		// With clustering off, a click or long press on a lone marker returns just that marker,
		// and an empty spot returns an empty list.
		assertEquals(Arrays.asList(a), view.mMarkerItemLayer.onClickEvent(point));
		assertEquals(Arrays.asList(a), view.mMarkerItemLayer.onLongPressEvent(point, null));
		assertTrue(view.mMarkerItemLayer.onClickEvent(new PointF(10, 790)).isEmpty());
	}
}

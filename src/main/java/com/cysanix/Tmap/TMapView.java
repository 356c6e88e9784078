/*
 * Draws markers on a View by projecting longitude and latitude with Web Mercator at the current
 * zoom. It rotates the canvas about the view centre and hands drawing and taps to a
 * TMapMarkerItemLayer built in the constructor. Centre point, zoom and rotation are the state
 * every projection reads; each setter invalidates the view so the next draw uses the new values.
 * Markers live in the layer's mMarkerItems map, whose entry order bringMarkerToFront changes. A
 * touch becomes a single tap on the layer when the finger lifts, followed by a redraw.
 */
package com.cysanix.Tmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * TMapView는 지도를 화면에 표시하고 마커 레이어를 그려주는 View 입니다.<br>
 * 지도는 Web Mercator 방식으로 256 * 2^zoom 픽셀 크기로 투영됩니다.
 */
public class TMapView extends View {

	/**
	 * 풍선도움말 우측 버튼 클릭 callback.
	 */
	public interface OnCalloutRightButtonClickCallback {
		public void onCalloutRightButton(TMapMarkerItem markerItem);
	}

	/** The marker item layer 마커 레이어. */
	public TMapMarkerItemLayer mMarkerItemLayer = null;

	/** The density 화면 density. */
	public float mDensity = 1;

	/** 풍선도움말 우측 버튼 클릭 listener. */
	public OnCalloutRightButtonClickCallback onCalloutRightButtonListener = null;

	private double centerLongitude = 0;
	private double centerLatitude = 0;
	private int zoomLevel = 15;
	private float rotate = 0;
	private boolean enableClustering = false;
	private Bitmap defaultIcon = null;
	private Bitmap clusteringIcon = null;

	public TMapView(Context context) {
		super(context);
		// Density comes from the context's display metrics at construction.
		mDensity = context.getResources().getDisplayMetrics().density;
		// The layer must exist before the icons below, which it loads.
		mMarkerItemLayer = new TMapMarkerItemLayer(context);
		mMarkerItemLayer.initLayer(this);
		// Drawn for markers that have no icon; clusteringIcon is what a cluster shows.
		defaultIcon = mMarkerItemLayer.makeBitmap("default_marker", false);
		clusteringIcon = mMarkerItemLayer.makeBitmap("cluster_icon", false);
	}

	public void setCenterPoint(double longitude, double latitude) {
		centerLongitude = longitude;
		centerLatitude = latitude;
		refreshMap();
	}

	public void setZoomLevel(int zoom) {
		zoomLevel = zoom;
		refreshMap();
	}

	/** 지도 회전 각도 (도). */
	public void setRotateData(float degree) {
		rotate = degree;
		refreshMap();
	}

	public float getRotateData() {
		return rotate;
	}

	/**
	 * Half the laid-out width, which is 0 before layout, so projections then centre on the view's
	 * origin.
	 */
	public int getCenterPointX() {
		return getWidth() / 2;
	}

	public int getCenterPointY() {
		return getHeight() / 2;
	}

	/**
	 * World size in pixels: zoom 16 gives 256 × 65536 = 16,777,216.
	 */
	private double mapSize() {
		return 256 * Math.pow(2, zoomLevel);
	}

	/**
	 * Maps longitude -180..180 linearly onto 0..mapSize(), so longitude 0 lands at the middle.
	 */
	private double worldX(double longitude) {
		return (longitude + 180) / 360 * mapSize();
	}

	/**
	 * Latitude 0 gives mapSize()/2 and points further north give smaller values, so screen y grows
	 * southward; latitude ±90 makes the log infinite.
	 */
	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize();
	}

	/** 회전 전 화면 x 좌표. */
	public int getMapXForPoint(double longitude, double latitude) {
		// Offset from the centre in world pixels, rounded: 0.001 degree east at zoom 16 is
		// 0.001/360 × 16,777,216 ≈ 46.6, so 47 pixels right.
		return getCenterPointX() + (int) Math.round(worldX(longitude) - worldX(centerLongitude));
	}

	/** 회전 전 화면 y 좌표. */
	public int getMapYForPoint(double longitude, double latitude) {
		return getCenterPointY() + (int) Math.round(worldY(latitude) - worldY(centerLatitude));
	}

	/** 지도 중심으로 getRotateData() 만큼 회전된 화면 x 좌표. */
	public int getRotatedMapXForPoint(double latitude, double longitude) {
		double a = Math.toRadians(rotate);
		double dx = worldX(longitude) - worldX(centerLongitude);
		double dy = worldY(latitude) - worldY(centerLatitude);
		return getCenterPointX() + (int) Math.round(dx * Math.cos(a) - dy * Math.sin(a));
	}

	/** 지도 중심으로 getRotateData() 만큼 회전된 화면 y 좌표. */
	public int getRotatedMapYForPoint(double latitude, double longitude) {
		double a = Math.toRadians(rotate);
		double dx = worldX(longitude) - worldX(centerLongitude);
		double dy = worldY(latitude) - worldY(centerLatitude);
		return getCenterPointY() + (int) Math.round(dx * Math.sin(a) + dy * Math.cos(a));
	}

	/** 화면 중심에서 dx, dy 픽셀 떨어진 곳을 화면 중심으로 이동. */
	public void moveTo(int dx, int dy) {
		// Inverts the rotation to turn the screen offset into a world offset, then inverts both
		// projections; atan(sinh(...)) undoes worldY.
		double a = Math.toRadians(-rotate);
		double x = worldX(centerLongitude) + dx * Math.cos(a) - dy * Math.sin(a);
		double y = worldY(centerLatitude) + dx * Math.sin(a) + dy * Math.cos(a);
		centerLongitude = x / mapSize() * 360 - 180;
		centerLatitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mapSize()))));
		refreshMap();
	}

	public void setEnableClustering(boolean enable) {
		enableClustering = enable;
		refreshMap();
	}

	public boolean getEnableClustering() {
		return enableClustering;
	}

	public Bitmap getDefaultIcon() {
		return defaultIcon;
	}

	public Bitmap getClusteringeIcon() {
		return clusteringIcon;
	}

	public void addMarkerItem(String id, TMapMarkerItem item) {
		item.setID(id);
		// Every change to the map locks the same object; a repeated id replaces the earlier
		// marker.
		synchronized (mMarkerItemLayer.mMarkerItems) {
			mMarkerItemLayer.mMarkerItems.put(id, item);
		}
		refreshMap();
	}

	public TMapMarkerItem getMarkerItemFromID(String id) {
		return mMarkerItemLayer.mMarkerItems.get(id);
	}

	/** 마커를 가장 마지막에 그려지게 (가장 먼저 선택되게) 이동. */
	public void bringMarkerToFront(TMapMarkerItem item) {
		synchronized (mMarkerItemLayer.mMarkerItems) {
			// Removing before putting moves the key to the end; a put alone on an existing key
			// keeps its place in an insertion-ordered map.
			mMarkerItemLayer.mMarkerItems.remove(item.getID());
			mMarkerItemLayer.mMarkerItems.put(item.getID(), item);
		}
		refreshMap();
	}

	public void removeMarkerItem(String id) {
		TMapMarkerItem item = null;
		synchronized (mMarkerItemLayer.mMarkerItems) {
			item = mMarkerItemLayer.mMarkerItems.remove(id);
		}
		// Lets the layer drop the callout if it belonged to this marker; an unknown id skips this
		// step.
		if (item != null)
			mMarkerItemLayer.removeCallot(item);
		refreshMap();
	}

	public void removeAllMarkerItem() {
		synchronized (mMarkerItemLayer.mMarkerItems) {
			mMarkerItemLayer.mMarkerItems.clear();
		}
		mMarkerItemLayer.setInitCalloutitem();
	}

	public void refreshMap() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Restoring afterwards undoes the rotation so it does not carry into later drawing on the
		// same canvas.
		canvas.save();
		canvas.rotate(rotate, getCenterPointX(), getCenterPointY());
		mMarkerItemLayer.draw(canvas, null, false);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger's lift counts as a tap; returning true for every event, ACTION_DOWN
		// included, keeps Android delivering the rest of the gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mMarkerItemLayer.onSingleTapUp(new PointF(event.getX(), event.getY()));
			refreshMap();
		}
		return true;
	}
}

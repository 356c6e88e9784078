/*
 * Plain holder for one marker: its position, icon, visibility, clustering flag and callout
 * content. It also holds the screen rectangles the marker layer writes back when it draws, which
 * taps and callers read later. It computes nothing; every field has a plain getter and setter.
 */
package com.cysanix.Tmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * TMapMarkerItem은 지도 위에 표시되는 마커 하나의 정보 입니다.
 */
public class TMapMarkerItem {
	/** 마커 표시 상태. */
	public static final int VISIBLE = 2;

	/** 마커 숨김 상태. */
	public static final int HIDDEN = 1;

	/** The latitude 마커의 위도. */
	public double latitude = 0;

	/** The longitude 마커의 경도. */
	public double longitude = 0;

	/**
	 * TMapView.addMarkerItem sets this to the map key, and bringMarkerToFront removes and re-adds
	 * the marker by it, so it must keep matching that key.
	 */
	private String id = null;
	/**
	 * Starts VISIBLE; per TMapViewTest, a HIDDEN marker is not drawn and is not returned by clicks
	 * on its cluster.
	 */
	private int visible = VISIBLE;
	/**
	 * When null, the view's default icon is drawn in its place.
	 */
	private Bitmap icon = null;
	private float positionX = 0;
	private float positionY = 0;
	/**
	 * Null until the marker is drawn on its own; a marker drawn only inside a cluster keeps null
	 * here.
	 */
	private Rect rect = null;
	/**
	 * When true, the callout is drawn without a selection until the next tap on the view clears
	 * it.
	 */
	private boolean autoCalloutVisible = false;
	/**
	 * When true, a tap on the marker selects it and shows its callout together with the right
	 * button.
	 */
	private boolean canShowCallout = false;
	private Bitmap calloutLeftImage = null;
	private Bitmap calloutRightButtonImage = null;
	private String calloutTitle = null;
	private String calloutSubTitle = null;
	/**
	 * Stays null while no callout is drawn.
	 */
	private Rect calloutRect = null;
	/**
	 * Lies inside calloutRect; a tap in it calls the view's onCalloutRightButtonListener with this
	 * marker.
	 */
	private Rect calloutRightRect = null;
	/**
	 * Markers left false are drawn alone even when the view clusters.
	 */
	private boolean enableClustering = false;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/** 마커 icon 의 기준점, icon 크기에 대한 비율 (0 이면 중앙). */
	public void setPosition(float x, float y) {
		positionX = x;
		positionY = y;
	}

	public float getPositionX() {
		return positionX;
	}

	public float getPositionY() {
		return positionY;
	}

	/** 화면상의 마커 icon 영역, 그려질 때 저장됨. */
	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public boolean getAutoCalloutVisible() {
		return autoCalloutVisible;
	}

	public void setAutoCalloutVisible(boolean autoCalloutVisible) {
		this.autoCalloutVisible = autoCalloutVisible;
	}

	public boolean getCanShowCallout() {
		return canShowCallout;
	}

	public void setCanShowCallout(boolean canShowCallout) {
		this.canShowCallout = canShowCallout;
	}

	public Bitmap getCalloutLeftImage() {
		return calloutLeftImage;
	}

	public void setCalloutLeftImage(Bitmap calloutLeftImage) {
		this.calloutLeftImage = calloutLeftImage;
	}

	public Bitmap getCalloutRightButtonImage() {
		return calloutRightButtonImage;
	}

	public void setCalloutRightButtonImage(Bitmap calloutRightButtonImage) {
		this.calloutRightButtonImage = calloutRightButtonImage;
	}

	public String getCalloutTitle() {
		return calloutTitle;
	}

	public void setCalloutTitle(String calloutTitle) {
		this.calloutTitle = calloutTitle;
	}

	public String getCalloutSubTitle() {
		return calloutSubTitle;
	}

	public void setCalloutSubTitle(String calloutSubTitle) {
		this.calloutSubTitle = calloutSubTitle;
	}

	/** 화면상의 풍선도움말 영역, 그려질 때 저장됨. */
	public Rect getCalloutRect() {
		return calloutRect;
	}

	public void setCalloutRect(Rect calloutRect) {
		this.calloutRect = calloutRect;
	}

	/** 화면상의 풍선도움말 우측 버튼 영역, 그려질 때 저장됨. */
	public Rect getCalloutRightRect() {
		return calloutRightRect;
	}

	public void setCalloutRightRect(Rect calloutRightRect) {
		this.calloutRightRect = calloutRightRect;
	}

	public boolean getEnableClustering() {
		return enableClustering;
	}

	public void setEnableClustering(boolean enableClustering) {
		this.enableClustering = enableClustering;
	}
}

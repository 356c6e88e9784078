package com.cysanix.Tmap;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * TMapLayer는 TMapView 위에 그려지는 레이어의 인터페이스 입니다.
 */
public interface TMapLayer {

	/** Called once by TMapView when the layer is attached to it. */
	public void initLayer(TMapView view);

	/** Draws the layer into the view's canvas. */
	public void draw(Canvas canvas, RectF TMapPointRect, boolean nightMode);

	/** Called when the layer is no longer used. */
	public void destroyTMapLayer();

	/** Touch event callback; returns true when handled. */
	public boolean onTouchEvent(PointF ptInScreenPixels);

	/** Long press callback; returns true when handled. */
	public boolean onLongPressEvent(PointF ptInScreenPixels);

	/** Returns true if the layer draws in screen coordinates. */
	public boolean drawInScreenPixels();
}

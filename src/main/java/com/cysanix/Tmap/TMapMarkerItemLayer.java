package com.cysanix.Tmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TMapMarkerItemLayer는 지도 상에 마커 정보 및 풍선 정보를 표시 담당하는 클래스 입니다.<br>
 * drawing 담당. Constructs marker layer and calling draw method to draw into canvas.
 */
public class TMapMarkerItemLayer implements TMapLayer {
	/** maps marker ID to TMapMarkerItem. */
	public Map<String, TMapMarkerItem> mMarkerItems = new LinkedHashMap<String, TMapMarkerItem>();

	/** Cluster	*/
	public Map<String, TMapMarkerItem> mClusterItem = new LinkedHashMap<String, TMapMarkerItem>();
	
	/** The view. */
	private TMapView view = null;
	
	/** The dm. */
	private DisplayMetrics dm = null;
	
	/** The m display width 현재 화면의 가로 픽셀 사이즈. */
	private int mDisplayWidth = 0;
	
	/** The is rotate. */
	private boolean isRotate = true;
	
	/** The click markeritem. */
	private ArrayList<TMapMarkerItem> clickMarkeritem = new ArrayList<TMapMarkerItem>();
	
	/** The info_box_tail. */
	private Drawable info_box_tail = null;
	
	/** The popup layout. */
	private LinearLayout popupLayout = null;
	
	/** The left image. */
	private ImageView leftImage = null;
	
	/** The text title. */
	private TextView textTitle = null;
	
	/** The text sub title. */
	private TextView textSubTitle = null;
	
	/** The right image. */
	private ImageView rightImage = null;
	
	/** The bshow callot 풍선 도움말 정보 팝업 표시 여부 설정. */
	public boolean bShowCallot = false;

	
	/** The showcallot_id 선택된 풍선 도움말 정보 마커 아이템의 id 저장. */
	public String showcallot_id = "";
	
	/** The x callout 선택 된 마커의 x 좌표위치. */
	private int xCallout = 0;

	/** The y callout 선택 된 마커의 y 좌표 위치. */
	private int yCallout = 0;
	
	/** The w callout 풍선 도움말 정보 width 사이즈. */
	private int wCallout = 0;

	/** The h callout 풍선 도움말 정보 height 사이즈. */
	private int hCallout = 0;
	
	/** The n info_box_tail_width 풍선도움말 꼬리부분의 가로길이. */
	private int nInfo_box_tail_width = 0;

	/** The n info_box_tail_height 풍선도움말 꼬리부분의 세로길이. */
	private int nInfo_box_tail_height = 0;
	
	/** The font title height 타이틀 폰트사이즈 만큼의 텍스트 사이즈. */
	private int fontTitleHeight = 0;
	
	/** The font sub title height 서브타이틀 폰트사이즈 만큼의 텍스트 사이즈. */
	private int fontSubTitleHeight = 0;
	
	/** The m context 액티비티 컨텍스트. */
	private Context mContext = null;
	
	/** The layout res id. */
	private int layoutResId = 0;
	
	/** The m move map 지도 이동 여부. */
	private boolean mMoveMap = false;
	
	/** The b auto visible 풍선 팝업 오토로 표시 여부. */
	private boolean bAutoVisible = false;
	
	/**
	 * The instantiates a new t map marker item layer 생성자.
	 * 
	 * @param mContext the m context 액티비티 컨텍스트 등록
	 */
	public TMapMarkerItemLayer(Context mContext) {
		this.mContext = mContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cysanix.Tmap.TMapLayer#initLayer(com.cysanix.Tmap.TMapView)
	 */
	/**
	 * initLayer method used to initialize data about the TMapView and
	 * the callout popup layout.
	 * 
	 * @param view - TMapView
	 */
	@Override
	public void initLayer(TMapView view) {
		this.view = view;

		// 윈도우창 가로길이 얻기
		dm = new DisplayMetrics();
		WindowManager wmgr = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(dm);
		// The display width caps the callout width at half the screen and decides when a callout
		// sticks out on the right.
		mDisplayWidth = wmgr.getDefaultDisplay().getWidth();

		/**
		 * 풍선도움말 레이아웃 생성
		 */
		Bitmap bmp = null;

		// The tail image is scaled to density, but the box background is not. The tail size later
		// centers the tail under the box.
		bmp = makeBitmap("info_box_tail_bottom", true);
		info_box_tail = new BitmapDrawable(bmp);
		info_box_tail.setBounds(0, 0, info_box_tail.getMinimumWidth(),
				info_box_tail.getMinimumHeight());
		nInfo_box_tail_width = info_box_tail.getMinimumWidth();
		nInfo_box_tail_height = info_box_tail.getMinimumHeight();

		// 풍선도움말 icon 을 그려주기 위한 layout
		popupLayout = new LinearLayout(mContext);
		// Any nonzero value turns on callout drawing in draw().
		layoutResId = 100;

		Bitmap bmp_layoutback = makeBitmap("info_box", false);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupLayout.setLayoutParams(params);
		popupLayout.setOrientation(LinearLayout.HORIZONTAL);
		popupLayout.setBackgroundDrawable(new BitmapDrawable(bmp_layoutback));

		leftImage = new ImageView(mContext);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftImage.setLayoutParams(params);

		popupLayout.addView(leftImage);

		textTitle = new TextView(view.getContext());
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textTitle.setLayoutParams(params);
		textTitle.setTextColor(Color.WHITE);
		textTitle.setTextSize(14); // fontsize
		textTitle.setSingleLine(true);
		textTitle.setEllipsize(TextUtils.TruncateAt.END);

		Paint.FontMetrics fm = textTitle.getPaint().getFontMetrics();
		// top is negative and bottom positive, so their absolute values add up to the full line
		// height. It is rounded up to whole pixels.
		fontTitleHeight = (int) Math.ceil((Math.abs(fm.bottom) + Math.abs(fm.top))); // fontSize 구하기

		textSubTitle = new TextView(view.getContext());
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textSubTitle.setLayoutParams(params);
		textSubTitle.setTextColor(Color.WHITE);
		textSubTitle.setTextSize(12); // fontsize
		textSubTitle.setSingleLine(true);
		textSubTitle.setEllipsize(TextUtils.TruncateAt.END);

		fm = textSubTitle.getPaint().getFontMetrics();
		fontSubTitleHeight = (int) Math.ceil((Math.abs(fm.bottom) + Math.abs(fm.top))); // fontsize 구하기

		popupLayout.addView(textTitle);
		popupLayout.addView(textSubTitle);

		rightImage = new ImageView(mContext);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightImage.setLayoutParams(params);

		popupLayout.addView(rightImage);

		// The callout height is fixed for all markers: the title line, the subtitle line and 10 dp
		// of padding.
		hCallout = fontTitleHeight + fontSubTitleHeight + dp2px(10);

		// Callouts of auto-visible markers show until the first single tap.
		bAutoVisible = true;
	}

	/**
	 * Make bitmap.
	 * 
	 * @param imgName the img name
	 * @param isSizeUp the is size up
	 * @return the bitmap
	 */
	public Bitmap makeBitmap(String imgName, boolean isSizeUp) {
		Bitmap bitmap = null;
		AssetManager assetmanager = mContext.getResources().getAssets();
		InputStream is;

		try {

			is = assetmanager.open(imgName + ".png", AssetManager.ACCESS_BUFFER);
			bitmap = BitmapFactory.decodeStream(is);

			is.close();

		} catch (Exception e) {
		}

		// Scales pixel size by dp2px: a 20x10 asset at density 2 becomes 40x20.
		if (isSizeUp) {
			int width = dp2px(bitmap.getWidth());
			int height = dp2px(bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		return bitmap;
	}

	/**
	 * 해당 단말의 density 에 따라서 적절한 px 을 구해오는 메소드 (int).
	 * 
	 * @param dp the dp
	 * @return single px value
	 */
	public int dp2px(float dp) {
		// Lets dp2px run before initLayer by reading the metrics lazily, but this still needs view
		// to be set. Densities below 1.5 count as 1, so 10 dp gives 10 px at density 1.33 and 30
		// px at density 3. The result is truncated toward zero.
		if (dm == null) {
			dm = new DisplayMetrics();
			WindowManager wmgr = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
			wmgr.getDefaultDisplay().getMetrics(dm);
			mDisplayWidth = wmgr.getDefaultDisplay().getWidth();
		}
		float density = dm.density;

		if (density < 1.5) {
			density = 1;
		}

		return (int) (density * dp);
	}

	/**
	 * draw method used to draw marker icons and callouts into canvas.
	 * 
	 * @param canvas - current canvas
	 * @param TMapPointRect the t map point rect
	 * @param nightMode the night mode
	 */
	@Override
	public void draw(Canvas canvas, RectF TMapPointRect, boolean nightMode) {

		// In clustering mode onClusterDraw handles all markers and stores their hit rects, so the
		// code below is skipped for that frame.
		if (view.getEnableClustering()) {
			onClusterDraw(canvas);
			return;
		}

		// Draws markers onto screen
		try {
			// 복수개의 마커 표시하기 위해 얻어옴
			synchronized (mMarkerItems) {
				ArrayList<String> list = new ArrayList<String>(mMarkerItems.keySet());
				int x = 0;
				int y = 0;
				Bitmap icon;

				// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
				float xPos = 0;
				float yPos = 0;
				int nPos_x = 0;
				int nPos_y = 0;

				int nMarkerIconWidth = 0;
				int nMarkerIconHeight = 0;

				int marginX = 0;
				int marginY = 0;

				Rect rect = null;

				// Markers are drawn in map order, so later entries paint over earlier ones. The
				// hit tests walk the list backwards to match this.
				for (int i = 0; i < list.size(); i++) {
					try {
						// 마커가 visible 상태일 경우만 보여짐
						if (mMarkerItems.get(list.get(i)).getVisible() == TMapMarkerItem.VISIBLE) {
							icon = mMarkerItems.get(list.get(i)).getIcon();

							if (icon == null)
								icon = view.getDefaultIcon(); // getDefaultMarker

							// 현위치로 지도 회전 했을 때
							if (isRotate) {
								//지도 회전 처리 된 x, y 좌표 얻어옴
								x = view.getRotatedMapXForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);
								y = view.getRotatedMapYForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);

								xPos = mMarkerItems.get(list.get(i)).getPositionX();
								yPos = mMarkerItems.get(list.get(i)).getPositionY();

								nMarkerIconWidth = icon.getWidth();
								nMarkerIconHeight = icon.getHeight();

								// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
								nPos_x = (int) (xPos * nMarkerIconWidth);
								nPos_y = (int) (yPos * nMarkerIconHeight);

								// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
								if (nPos_x == 0) {
									marginX = nMarkerIconWidth / 2;
								} else {
									marginX = nPos_x;
								}

								if (nPos_y == 0) {
									marginY = nMarkerIconHeight / 2;
								} else {
									marginY = nPos_y;
								}

								// y 축은 회전 중심점부터 icon height 1/2 만큼 빼주기 위함
								canvas.save();
								// The canvas is turned back by the map rotation around the view
								// center, so x and y are taken as map coordinates before rotation.
								// The stored rect uses those same coordinates.
								canvas.rotate(-view.getRotateData(), view.getCenterPointX(), view.getCenterPointY());

								canvas.translate(x - marginX, y - marginY);
								canvas.drawBitmap(icon, 0, 0, null);

								rect = new Rect();
								rect.left = x - marginX;
								rect.top = y - marginY;
								rect.right = rect.left + nMarkerIconWidth;
								rect.bottom = rect.top + nMarkerIconHeight;

								// 마커 icon 영역 저장
								mMarkerItems.get(list.get(i)).setRect(rect);
								canvas.restore();

								// 풍선도움말 설정해줬을 경우 풍선도움말 icon 표시 처리
								if (layoutResId == 0)
									continue;

								// With auto callouts, a selection limits drawing to the selected
								// marker. With no selection, every marker gets a callout until the
								// first single tap clears bAutoVisible. Without auto callouts,
								// only the selected marker can show one.
								if (mMarkerItems.get(list.get(i)).getAutoCalloutVisible()) {
									if (bShowCallot) { // 현재 선택된 item이 존재할 경우
										
										if (mMarkerItems.get(list.get(i)).getID().equals(showcallot_id) && mMarkerItems.get(list.get(i)).getCanShowCallout() == true) {
											// 선택된 풍선도움말 마커 아이템 id와 마커 아이템 id가 같을 경우만 등록됨
											drawCallout(canvas, mMarkerItems.get(list.get(i)), x, y - marginY);

										}
									} else {// 선택된 아이템이 없으면 모든 item Callout draw해줌
										if (bAutoVisible) {
											drawCallout(canvas, mMarkerItems.get(list.get(i)), x, y - marginY);

										}
									}
								} else if (bShowCallot && mMarkerItems.get(list.get(i)).getID().equals(showcallot_id)
										&& mMarkerItems.get(list.get(i)).getCanShowCallout() == true) {

									drawCallout(canvas, mMarkerItems.get(list.get(i)), x, y - marginY);

								}
							} else {
								x = view.getMapXForPoint(mMarkerItems.get(list.get(i)).longitude, mMarkerItems.get(list.get(i)).latitude);
								y = view.getMapYForPoint(mMarkerItems.get(list.get(i)).longitude, mMarkerItems.get(list.get(i)).latitude);

								xPos = mMarkerItems.get(list.get(i)).getPositionX();
								yPos = mMarkerItems.get(list.get(i)).getPositionY();

								nMarkerIconWidth = icon.getWidth();
								nMarkerIconHeight = icon.getHeight();

								// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
								nPos_x = (int) (xPos * nMarkerIconWidth);
								nPos_y = (int) (yPos * nMarkerIconHeight);

								// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
								if (nPos_x == 0) {
									marginX = nMarkerIconWidth / 2;
								} else {
									marginX = nPos_x;
								}

								if (nPos_y == 0) {
									marginY = nMarkerIconHeight / 2;
								} else {
									marginY = nPos_y;
								}

								canvas.drawBitmap(icon, x - marginX, y - marginY, null);

								rect = new Rect();
								rect.left = x - marginX;
								rect.top = y - marginY;
								rect.right = rect.left + nMarkerIconWidth;
								rect.bottom = rect.top + nMarkerIconHeight;

								// 마커 icon 영역 저장
								mMarkerItems.get(list.get(i)).setRect(rect);
							}
						}
					} catch (RuntimeException ue) {
						throw ue;
					} catch (Exception ex) {

					}
				}
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {

		}

	}

	/**
	 * 풍선도움말 팝업 그려주는 메소드 (<font color=red><b>SDK 내부 함수. 사용금지 함수</b></font>).
	 * 
	 * @param canvas the canvas 캔버스 객체
	 * @param marker the marker 마커 정보
	 * @param x the x 마커의 x 위치 값
	 * @param y the y 마커의 y 위치 값
	 */
	public void drawCallout(Canvas canvas, TMapMarkerItem marker, int x, int y) {
		// 풍선도움말 icon draw
		canvas.save();
		// 풍선도움말 view 가 정방향으로 보여지기 위해 업데이트

		canvas.rotate(-view.getRotateData(), view.getCenterPointX(), view.getCenterPointY());

		int tx = x - nInfo_box_tail_width / 2;
		// The tail is centered on x and sits 2 dp above y.
		int ty = y - nInfo_box_tail_height - dp2px(2);

		canvas.translate(tx, ty);

		info_box_tail.draw(canvas);

		// 풍선도움말 이미지 설정
		Bitmap bitmapleft_image = marker.getCalloutLeftImage();
		Bitmap bitmapright_image = marker.getCalloutRightButtonImage();

		String strMainTitle = marker.getCalloutTitle();
		String strSubTitle = marker.getCalloutSubTitle();

		int left_image_width = 0;
		int left_image_height = 0;

		int right_image_width = 0;
		int right_image_height = 0;

		// The text width is the wider of title and subtitle. A null subtitle counts as 0.
		int txtWidth = 0;

		textTitle.setText(strMainTitle);
		float mainTxtWidth = textTitle.getPaint().measureText(strMainTitle);

		float subTxtWidth = 0;

		textSubTitle.setText(strSubTitle);
		if (strSubTitle != null) {
			subTxtWidth = textSubTitle.getPaint().measureText(strSubTitle);
		}
		//text 최대 width 설정
		txtWidth = (int) (mainTxtWidth > subTxtWidth ? mainTxtWidth : subTxtWidth);
		int leftMargin = 0;
		int rightMargin = 0;
		int margin = 0;

		// Without a left image the text starts 7 dp in and the extra width is 10 dp. With one it
		// uses 3 dp and 14 dp. At density 2 with no images and 100 px of text, wCallout = 100 + 14
		// + 20 = 134.
		leftMargin = dp2px(7);
		margin = dp2px(10);

		leftImage.setImageBitmap(bitmapleft_image);
		if (bitmapleft_image != null) {
			left_image_width = bitmapleft_image.getWidth();
			left_image_height = bitmapleft_image.getHeight();

			leftMargin = dp2px(3);
			margin = dp2px(14);
		}
		
		rightImage.setImageBitmap(bitmapright_image);
		if (bitmapright_image != null) {
			right_image_width = bitmapright_image.getWidth();
			right_image_height = bitmapright_image.getHeight();

			rightMargin = dp2px(3);
		}
		
		// wcallout 구하기
		wCallout = left_image_width + txtWidth + right_image_width + leftMargin + rightMargin + margin;

		//너비 지정
		if (wCallout > mDisplayWidth / 2) {
			wCallout = mDisplayWidth / 2;
		}

		/*
		 * 풍선이 중심에 위치하게 하려면 -(wCallout/2)에 info_box_tail 넓이의 절반을 더해
		 * x좌표에서 더해줘야 한다.
		 */
		//팝업창 꼬리 위치 설정
		int tx1 = -(wCallout / 2) + info_box_tail.getMinimumWidth() / 2;
		int ty1 = -hCallout + dp2px(4);

		// xCallout and yCallout give the box's top-left corner in the same unrotated coordinates
		// as x and y.
		xCallout = tx + tx1;
		yCallout = ty + ty1;

		canvas.translate(tx1, ty1);

		// Drawable 로 layout 생성하여 callout 위치 설정
		popupLayout.layout(0, 0, wCallout, hCallout);

		// left image 가 있을 경우
		if (bitmapleft_image != null) {
			// 좌측 정렬, 높이의 중앙에서 좌측 이미지 높이의 반정도의 두께를 위로, 아래로 그려줌
			leftImage.layout(dp2px(7), hCallout / 2 - left_image_height / 2, left_image_width, left_image_height
					+ (hCallout / 2 - left_image_height / 2));
		}

		// right image 가 있을 경우
		if (bitmapright_image != null) {
			// 우측 정렬, 높이의 중앙에서 우측 이미지 높이의 반정도의 두께를 위로, 아래로 그려줌
			rightImage.layout(wCallout - right_image_width - dp2px(7), hCallout / 2 - right_image_height / 2,
					wCallout - dp2px(7), right_image_height + (hCallout / 2 - right_image_height / 2));
		}

		// wcallout 에서 right image width 제외, right marign 제외, left text margin 제외시켜줌
		int textWidth = wCallout - right_image_width - rightMargin - dp2px(7);

		// An empty subtitle also measures under 1 px, so it takes the single-line layout too.
		if (subTxtWidth < 1) {
			//sub Title 이 없는 경우
			textTitle.layout(left_image_width + leftMargin, hCallout / 2 - fontTitleHeight / 2, textWidth, hCallout);
		} else {
			//sub Title 이 있는 경우
			textTitle.layout(left_image_width + leftMargin, hCallout / 2 - (fontTitleHeight + fontSubTitleHeight) / 2, textWidth,
					hCallout);
			textSubTitle.layout(left_image_width + dp2px(7), fontTitleHeight + dp2px(2), textWidth, hCallout);
		}
		//풍선도움말 draw
		popupLayout.draw(canvas);

		canvas.restore();

		int moveWidth = 0;
		int moveHeight = 0;

		// mMoveMap is a one-shot flag set by onSingleTapUp, so the map pans at most once per
		// selection. Only the left, right and top edges are checked. Example: xCallout = -30 at
		// density 2 moves by -50. A 200 px box at xCallout 1000 on a 1080 px display moves by 200
		// - 80 + 20 = 140.
		if (mMoveMap) {
			// 풍선 도움말이 clip 영역 밖에 있을 경우에는 지도를 피해서 이동해줌
			mMoveMap = false;
			if (xCallout < 0) {
				moveWidth = xCallout - dp2px(10);
			} else if (xCallout + wCallout > mDisplayWidth) {
				moveWidth = (wCallout - (mDisplayWidth - xCallout)) + dp2px(10);
			}

			if (yCallout < 0) {

				moveHeight = yCallout - dp2px(10);
			}

			if (moveWidth != 0 || moveHeight != 0) {
				view.moveTo(moveWidth, moveHeight);
			}

		}
		// icon 영역 저장
		Rect rect = new Rect();
		rect.left = xCallout + moveWidth;
		rect.top = yCallout + moveHeight;
		rect.right = rect.left + wCallout;
		rect.bottom = rect.top + hCallout;

		marker.setCalloutRect(rect);

		// 우측 이미지 빼고 width를 구할때 이미지의 여백 구해서 빼줘야 하기에 따로 구함.
		if (bitmapright_image != null) {
			rect = new Rect();
			// The right-button hit area is the image plus 14 dp, ending at the box's right edge.
			// This covers the 7 dp gap left by the image layout.
			rect.left = xCallout + wCallout - right_image_width - dp2px(14) + moveWidth;
			rect.top = yCallout + moveHeight;
			rect.right = rect.left + right_image_width + dp2px(14);
			rect.bottom = rect.top + hCallout;

			marker.setCalloutRightRect(rect);
		}
	}

	/**
	 * Sets the rotate true 일 경우 현위치 상태일경우와 동일한 좌표위치.
	 * 
	 * @param _rotate the new rotate
	 */
	public void setRotate(boolean _rotate) {
		isRotate = _rotate;
	}

	/**
	 * 클릭된 화면 좌표에 해당하는 마커 목록을 구한다.
	 * 
	 * @param ptInScreenPixels the pt in screen pixels
	 * @return TMapMarkerItem list
	 */
	public ArrayList<TMapMarkerItem> onClickEvent(PointF ptInScreenPixels) {
		// The returned list is this layer's own field. It is cleared and refilled on each click or
		// long press, so callers must copy it to keep it.
		clickMarkeritem.clear();
		if (mMarkerItems.size() > 0) {
			int nClickIndex = -1;
			int ex = (int) ptInScreenPixels.x;
			int ey = (int) ptInScreenPixels.y;
			ArrayList<String> list = new ArrayList<String>(mMarkerItems.keySet());

			// 클러스터링 사용 여부에 따라 분기
			if (!view.getEnableClustering()) {
				// marker 의 사각형 영역 내에 click 발생했는지 확인
				for (int i = list.size() - 1; i > -1; i--) {
					if (mMarkerItems.get(list.get(i)).getRect() != null) {
						// rect 영역내에 포함될 경우
						if (mMarkerItems.get(list.get(i)).getRect().contains(ex, ey)) {
							clickMarkeritem.add(mMarkerItems.get(list.get(i)));
							break;
						}
					}
				}
			} else {
				ArrayList<String> alCluster = new ArrayList<String>(mClusterItem.keySet());
				
				// With no break, the last cluster in order that holds the point wins. mClusterItem
				// holds the clusters from the most recent onClusterDraw.
				for (int i = 0; i < alCluster.size(); i++) {
					if (mClusterItem.get(alCluster.get(i)).getRect() != null) {
						// rect 영역내에 포함될 경우
						if (mClusterItem.get(alCluster.get(i)).getRect().contains(ex, ey)) {
							nClickIndex = i;
						}
					}
				}
				
				if( nClickIndex == -1) 
					return clickMarkeritem;
				
				String strClickID = mClusterItem.get(alCluster.get(nClickIndex)).getID();
				clickMarkeritem.add(mClusterItem.get(alCluster.get(nClickIndex)));
				int x1 = 0, y1 = 0;
				int x2 = 0, y2 = 0;
				// This is a fixed 15 px square, not scaled by density. onClusterDraw groups with
				// 10 * (mDensity + 1).
				int GridSizePx = 15;
				
				for (int i = 0; i < alCluster.size(); i++) {
					if (mClusterItem.get(alCluster.get(i)).getID().equals(strClickID)) {
						x1 = view.getRotatedMapXForPoint(mClusterItem.get(alCluster.get(i)).latitude, mClusterItem.get(alCluster.get(i)).longitude);
						y1 = view.getRotatedMapYForPoint(mClusterItem.get(alCluster.get(i)).latitude, mClusterItem.get(alCluster.get(i)).longitude);
					}
				}

				// 클릭된 클러스터 주변의 마커들을 모음
				for (int i = 0; i < list.size(); i++) {
					if (!mMarkerItems.get(list.get(i)).getID().equals(strClickID) && mMarkerItems.get(list.get(i)).getVisible() == TMapMarkerItem.VISIBLE) {
						x2 = view.getRotatedMapXForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);
						y2 = view.getRotatedMapYForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);
						if( x1 >= (x2-GridSizePx) && x1 <= (x2+GridSizePx) && y1 >=(y2-GridSizePx) && y1 <= (y2+GridSizePx) ) {
							clickMarkeritem.add(mMarkerItems.get(list.get(i)));
						}
					}
				}
			}

		}
		return clickMarkeritem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cysanix.Tmap.TMapLayer#destroyTMapLayer()
	 */
	@Override
	public void destroyTMapLayer() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cysanix.Tmap.TMapLayer#onTouchEvent(android.graphics.PointF)
	 */
	/**
	 * Touch event callback; not handled by this layer.
	 * 
	 * @param ptInScreenPixels touched point
	 * @return always false
	 */
	@Override
	public boolean onTouchEvent(PointF ptInScreenPixels) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cysanix.Tmap.TMapLayer#onLongPressEvent(android.graphics.PointF)
	 */
	/**
	 * Long press callback; not handled by this layer.
	 * 
	 * @param ptInScreenPixels x,y point to be converted to TMapPoint
	 * @return always false
	 */
	@Override
	public boolean onLongPressEvent(PointF ptInScreenPixels) {
		return false;
	}

	/**
	 * 길게 누른 화면 좌표에 해당하는 마커 목록을 구한다.
	 * 
	 * @param ptInScreenPixels x,y point to be converted to TMapPoint
	 * @param Obj unused
	 * @return TMapMarkerItem list
	 */
	public ArrayList<TMapMarkerItem> onLongPressEvent(PointF ptInScreenPixels, Object Obj) {
		clickMarkeritem.clear();
		if (mMarkerItems.size() > 0) {
			int nClickIndex = -1;
			int ex = (int) ptInScreenPixels.x;
			int ey = (int) ptInScreenPixels.y;
			ArrayList<String> list = new ArrayList<String>(mMarkerItems.keySet());

			// 클러스터링 사용 여부에 따라 분기
			if (!view.getEnableClustering()) {
				// marker 의 사각형 영역 내에 click 발생했는지 확인
				for (int i = list.size() - 1; i > -1; i--) {
					if (mMarkerItems.get(list.get(i)).getRect() != null) {
						// rect 영역내에 포함될 경우
						if (mMarkerItems.get(list.get(i)).getRect().contains(ex, ey)) {
							clickMarkeritem.add(mMarkerItems.get(list.get(i)));
							break;
						}
					}
				}
			} else {
				// Here marker rects are searched, not cluster rects. Every hit is added, and the
				// last hit picks the ID used for grouping.
				for (int i = 0; i < list.size(); i++) {
					if (mMarkerItems.get(list.get(i)).getRect() != null) {
						// rect 영역내에 포함될 경우
						if (mMarkerItems.get(list.get(i)).getRect().contains(ex, ey)) {
							clickMarkeritem.add(mMarkerItems.get(list.get(i)));
							nClickIndex = i;

						}
					}

				}

				if( nClickIndex == -1) 
					return clickMarkeritem;
				
				String strClickID = mMarkerItems.get(list.get(nClickIndex)).getID();
				ArrayList<String> alCluster = new ArrayList<String>(mClusterItem.keySet());
				int x1 = 0, y1 = 0;
				int x2 = 0, y2 = 0;
				int GridSizePx = 15;
				
				for (int i = 0; i < alCluster.size(); i++) {
					if (mClusterItem.get(alCluster.get(i)).getID().equals(strClickID)) {
						x1 = view.getRotatedMapXForPoint(mClusterItem.get(alCluster.get(i)).latitude, mClusterItem.get(alCluster.get(i)).longitude);
						y1 = view.getRotatedMapYForPoint(mClusterItem.get(alCluster.get(i)).latitude, mClusterItem.get(alCluster.get(i)).longitude);
					}
				}

				for (int i = 0; i < list.size(); i++) {
					if (!mMarkerItems.get(list.get(i)).getID().equals(strClickID) && mMarkerItems.get(list.get(i)).getVisible() == TMapMarkerItem.VISIBLE) {
						x2 = view.getRotatedMapXForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);
						y2 = view.getRotatedMapYForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);
						if( x1 >= (x2-GridSizePx) && x1 <= (x2+GridSizePx) && y1 >=(y2-GridSizePx) && y1 <= (y2+GridSizePx) ) {
							clickMarkeritem.add(mMarkerItems.get(list.get(i)));
						}
					}
				}
			}
		}
		return clickMarkeritem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cysanix.Tmap.TMapLayer#drawInScreenPixels()
	 */
	/**
	 * If this overlay will draw in current screen coordinate system, return true. Default is false.
	 */
	@Override
	public boolean drawInScreenPixels() {
		return false;
	}

	/**
	 * 풍선도움말 제거시키기 위한 메소드(<font color=red><b>SDK 내부 함수. 사용금지 함수 </b></font
	 * >).<br>
	 * 해당 마커의 풍선도움말이 표시 중이면 선택 상태를 해제함.
	 * 
	 * @param tMapMarkerItem the t map marker item
	 */
	public void removeCallot(TMapMarkerItem tMapMarkerItem) {
		if (tMapMarkerItem.getID().equals(showcallot_id)) {
			// The ID is set to null, not emptied. Later code calls getID().equals(showcallot_id)
			// or checks for null first.
			showcallot_id = null;
			bShowCallot = false;
		}

	}

	/**
	 * 단일 탭 처리 메소드(<font color=red><b>SDK 내부 함수. 사용금지 함수
	 * </b></font>).
	 * 
	 * @param ptInScreenPixels the pt in screen pixels
	 * @return true, if a marker or callout was tapped
	 */
	public boolean onSingleTapUp(PointF ptInScreenPixels) {
		String calloutid = null;

		mMoveMap = false;

		// Any single tap turns off auto callouts for all markers.
		bAutoVisible = false;
		if (mMarkerItems.size() > 0) {
			int ex = (int) ptInScreenPixels.x;
			int ey = (int) ptInScreenPixels.y;

			ArrayList<String> list = new ArrayList<String>(mMarkerItems.keySet());

			// Taps on the open callout are checked before marker icons, so a callout covering
			// another marker keeps the tap. Returns true even when no right-button listener is
			// set.
			if (bShowCallot && showcallot_id != null) {
				TMapMarkerItem item = view.getMarkerItemFromID(showcallot_id);

				if (item.getCalloutRect() != null) {
					// 팝업 Icon, 팝업 정보, 팝업 구석의 삼각형 부분 터치에 대한 이벤트 처리
					if (item.getCalloutRect().contains(ex, ey)) {
						if (item.getCalloutRightRect() != null && view.onCalloutRightButtonListener != null
								&& item.getCalloutRightRect().contains(ex, ey)) { // 우측 버튼이 있고 그 버튼 클릭시
							view.onCalloutRightButtonListener.onCalloutRightButton(item);
							return true; // 여기는 callout만 보이는 상태에서 터치된 경우
						}
						return true;
					}
				}
			}

			// 클릭한 지역에 markeritem이 있을 경우만, 풍선도움말 위치를 계산
			for (int i = list.size() - 1; i > -1; i--) {
				if (mMarkerItems.get(list.get(i)).getRect() != null) {
					if (mMarkerItems.get(list.get(i)).getRect().contains(ex, ey)) {
						calloutid = mMarkerItems.get(list.get(i)).getID();
						break;
					}
				}
			}

			// A tap on empty map clears the selection and redraws. It returns false so the tap can
			// be handled elsewhere.
			if (calloutid == null) {
				if (bShowCallot) {
					bShowCallot = false;
					showcallot_id = null;
					view.refreshMap();
					return false;
				}
				return false;
			} else {
				bShowCallot = true;
				// Every marker tap pans the map on the next callout draw, even when the same
				// marker is tapped again.
				mMoveMap = true;
				// The marker is brought to front only when the selection changes.
				if (showcallot_id == null || !showcallot_id.equals(calloutid)) {// 변경됨
					showcallot_id = calloutid;
					TMapMarkerItem item = view.getMarkerItemFromID(calloutid);
					view.bringMarkerToFront(item);
				}
				return true;
			}

		} else if (bShowCallot) {
			bShowCallot = false;
			showcallot_id = null;
			view.refreshMap();
			return false;
		}
		return false;
	}

	/**
	 * 다른 메소드에서 풍선도움말 처리를 하지 못할 경우를 대비하여 선택 아이템 상태를 외부에서 초기화 하는 함수 (<font
	 * color=red><b>SDK 내부 함수. 사용금지 함수 </b></font>).
	 */
	public void setInitCalloutitem() {
		// Keeps showcallot_id and clears only the flag, so auto callouts decide what is drawn
		// afterwards.
		bShowCallot = false;
		view.refreshMap();
	}

	/**
	 * Cluster 화면에 표시.
	 * 
	 * @param canvas the canvas
	 */
	public void onClusterDraw(Canvas canvas) {

		try {
			// 복수개의 마커 표시하기 위해 얻어옴
			ArrayList<String> list = new ArrayList<String>(mMarkerItems.keySet());

			int x1, x2; // for Cluster
			int y1, y2; // for Cluster

			/**
			 * Grid Size 만큼 영역 확인하여 Marker 가 있는 지를 확인 한다. 화면상의 Grid 간격과 상관 없이
			 * Marker 와의 거리가 Grid Size 보다 작을 경우 Cluster 로 판단함.
			 */
			int GridSizePx = 10; // Grid Size
			// With mDensity 2 the square is 30 px on each side of the marker.
			GridSizePx *= (view.mDensity + 1);
			boolean bClustering = false;
			Bitmap icon = null;
			ArrayList<Integer> alClusterIndex = new ArrayList<Integer>();
			
			// Cluster entries are rebuilt on every draw.
			mClusterItem.clear();
			Rect rect = null;
			int x = 0;
			int y = 0;
			for (int i = 0; i < list.size(); i++) {
				if (mMarkerItems.get(list.get(i)).getVisible() != TMapMarkerItem.VISIBLE)
					continue;
				x1 = view.getRotatedMapXForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);
				y1 = view.getRotatedMapYForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);

				icon = mMarkerItems.get(list.get(i)).getIcon();
				if (icon == null)
					icon = view.getDefaultIcon();

				// The inner search runs only when this marker allows clustering. isRotate alone
				// sends it to the rotated drawing path without grouping.
				if (mMarkerItems.get(list.get(i)).getEnableClustering() || isRotate) {
					for (int j = i + 1; j < list.size() && mMarkerItems.get(list.get(i)).getEnableClustering(); j++) {
						x2 = view.getRotatedMapXForPoint(mMarkerItems.get(list.get(j)).latitude, mMarkerItems.get(list.get(j)).longitude);
						y2 = view.getRotatedMapYForPoint(mMarkerItems.get(list.get(j)).latitude, mMarkerItems.get(list.get(j)).longitude);
						// Later markers with a negative screen x or y, or not visible, cannot
						// absorb this one.
						if( x2 < 0 || y2 < 0 || mMarkerItems.get(list.get(j)).getVisible() != TMapMarkerItem.VISIBLE) continue;
						// If a later visible marker lies within the square, this marker is not
						// drawn and its rect is not updated. The later marker stands for the
						// group.
						if( x1 >= x2-GridSizePx && x1 <= x2+GridSizePx && y1>=y2-GridSizePx && y1<=y2+GridSizePx) {
							alClusterIndex.add(j);
							bClustering = true;
							break;
						}
					}
					if (!bClustering) {
						
						// 현위치로 지도 회전 했을 때
						x = view.getRotatedMapXForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);
						y = view.getRotatedMapYForPoint(mMarkerItems.get(list.get(i)).latitude, mMarkerItems.get(list.get(i)).longitude);

						float xPos = mMarkerItems.get(list.get(i)).getPositionX();
						float yPos = mMarkerItems.get(list.get(i)).getPositionY();
						int nPos_x = 0;
						int nPos_y = 0;
						int nMarkerIconWidth = 0;
						int nMarkerIconHeight = 0;
						int marginX = 0;
						int marginY = 0;

						nMarkerIconWidth = icon.getWidth();
						nMarkerIconHeight = icon.getHeight();

						// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
						nPos_x = (int) (xPos * nMarkerIconWidth);
						nPos_y = (int) (yPos * nMarkerIconHeight);

						// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
						// borderLatitude 과 centerPading 값은 고려 안해도 됨. 현재위치로 지도가 회전되었을 때,
						// 좌표는 centerX, centerY 기준으로도 회전되기 때문에 변경되지 않고, marker 좌표 계산 후에 추가로 계산되는
						// border 및 padding 값 고려 안해도 된다. rotate로써 방향만 정해주고, 지도를 표시해 주기 때문에
						if (nPos_x == 0) {
							marginX = nMarkerIconWidth / 2;
						} else {
							marginX = nPos_x;
						}

						if (nPos_y == 0) {
							marginY = nMarkerIconHeight / 2;
						} else {
							marginY = nPos_y;
						}
						
						// y 축은 회전 중심점부터 icon height 1/2 만큼 빼주기 위함
						canvas.save();
						canvas.rotate(-view.getRotateData(), view.getCenterPointX(), view.getCenterPointY());

						canvas.translate(x - marginX, y - marginY);
						
						// alClusterIndex holds the later indices found above, so a marker that
						// absorbed an earlier one draws the cluster icon and is registered as a
						// cluster.
						if( alClusterIndex.contains(i) ) {
							canvas.drawBitmap(view.getClusteringeIcon(), 0, 0, null);
							mClusterItem.put(mMarkerItems.get(list.get(i)).getID(), mMarkerItems.get(list.get(i)));
						}
						else {
							canvas.drawBitmap(icon, 0, 0, null);
						}

						canvas.restore();

						// The hit rect uses the marker's own icon size, even when the cluster icon
						// was drawn.
						rect = new Rect();
						rect.left = x - marginX;
						rect.top = y - marginY;
						rect.right = rect.left + nMarkerIconWidth;
						rect.bottom = rect.top + nMarkerIconHeight;

					
						
						// 마커 icon 영역 저장
						mMarkerItems.get(list.get(i)).setRect(rect);
					}
					// The flag is reset for each marker. alClusterIndex keeps growing for the
					// whole pass.
					bClustering = false;
				} else { // Cluster 가능이 아니고 회전하지 않을 경우 기존 방식대로
					// This branch is reached only when clustering is off for the marker and
					// isRotate is false, so it always draws without rotation.
					if (!isRotate) {
						// 현위치로 지도 회전을 안했을 때
						x = view.getMapXForPoint(mMarkerItems.get(list.get(i)).longitude, mMarkerItems.get(list.get(i)).latitude);
						y = view.getMapYForPoint(mMarkerItems.get(list.get(i)).longitude, mMarkerItems.get(list.get(i)).latitude);

						float xPos = mMarkerItems.get(list.get(i)).getPositionX();
						float yPos = mMarkerItems.get(list.get(i)).getPositionY();
						int nPos_x = 0;
						int nPos_y = 0;
						int nMarkerIconWidth = 0;
						int nMarkerIconHeight = 0;
						int marginX = 0;
						int marginY = 0;

						nMarkerIconWidth = icon.getWidth();
						nMarkerIconHeight = icon.getHeight();

						// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
						nPos_x = (int) (xPos * nMarkerIconWidth);
						nPos_y = (int) (yPos * nMarkerIconHeight);

						// 마커의 중심점을 맞추기 위해 반쪽 사이즈 만큼 빼주기 위함
						if (nPos_x == 0) {
							marginX = nMarkerIconWidth / 2;
						} else {
							marginX = nPos_x;
						}

						if (nPos_y == 0) {
							marginY = nMarkerIconHeight / 2;
						} else {
							marginY = nPos_y;
						}

						// 현위치로 지도 회전을 안했을 경우 icon height의 1/2만큼 빼줌
						canvas.drawBitmap(icon, x - marginX, y - marginY, null);

						rect = new Rect();
						rect.left = x - marginX;
						rect.top = y - marginY;
						rect.right = rect.left + nMarkerIconWidth;
						rect.bottom = rect.top + nMarkerIconHeight;

						// 마커 icon 영역 저장
						mMarkerItems.get(list.get(i)).setRect(rect);
					}
				}

			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {

		}
	}
	
}

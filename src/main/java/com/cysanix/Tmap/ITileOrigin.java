package com.cysanix.Tmap;

/**
 * ITileOrigin은 타일 서버의 정보를 제공합니다. ResourceManager 의 호출자가 구현하여 넘겨줍니다.
 */
public interface ITileOrigin {

	/** The tile id's suffix, such as ".png". */
	public String getTileFormatData();

	/** The URL of the tile x, y at the zoom level. */
	public String getUrlLoadData(int x, int y, int zoom);
}

/*
 * Holds project-wide settings: the keyword matched in market titles and the page-turn direction,
 * here LEFT.
 */
package net.ralrenex.material120411164437_4d6a083e.util;

public class Const {

	//******************** プロジェクトに合わせて実装 ****************************
	/**
	 * マーケットのタイトルに含まれるキーワード
	 */
	public static final String MARKET_KEYWORD = "samplebooks";
	
	/**
	 * ページのめくれる方向を指定する
	 */
	public static final PageDirection PAGE_DIRECTION = PageDirection.LEFT;
	
}

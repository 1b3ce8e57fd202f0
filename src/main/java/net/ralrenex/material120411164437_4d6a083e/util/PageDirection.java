/*
 * Lists the two directions a page can turn; Const.PAGE_DIRECTION selects LEFT.
 */
package net.ralrenex.material120411164437_4d6a083e.util;

/**
 * ページをめくる方向の列挙型です。
 */
public enum PageDirection {
	RIGHT,
	LEFT
}

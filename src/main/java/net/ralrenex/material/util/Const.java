/*
 * Shared constants: a market keyword string and the page direction, fixed to RIGHT.
 */
package net.ralrenex.material.util;

public class Const {

  public static final String MARKET_KEYWORD = "_MARKET_KEYWORD_";

  public static final PageDirection PAGE_DIRECTION = PageDirection.RIGHT;

}

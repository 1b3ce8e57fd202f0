/*
 * Enumerates the two page directions, RIGHT and LEFT, that Const chooses from.
 */
package net.ralrenex.material.util;

public enum PageDirection {

  RIGHT,
  LEFT

}

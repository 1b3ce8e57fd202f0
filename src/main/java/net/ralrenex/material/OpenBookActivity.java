/*
 * Runs MainActivity's behaviour unchanged under a separate activity class.
 */
package net.ralrenex.material;

public class OpenBookActivity extends MainActivity {

}

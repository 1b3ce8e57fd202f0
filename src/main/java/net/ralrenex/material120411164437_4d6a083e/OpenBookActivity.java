package net.ralrenex.material120411164437_4d6a083e;

/**
 * MainActivityを継承したアクティビティ
 *
 */
public class OpenBookActivity extends MainActivity {

}

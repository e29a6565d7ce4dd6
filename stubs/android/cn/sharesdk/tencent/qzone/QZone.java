// Stand-in: replaces ShareSDK's cn.sharesdk.tencent.qzone.QZone.
package cn.sharesdk.tencent.qzone;

/**
 * The QZone platform's name for ShareSDK.getPlatform.
 */
public class QZone {

    public static final String NAME = "QZone";
}

// Stand-in: replaces ShareSDK's cn.sharesdk.tencent.qq.QQ.
package cn.sharesdk.tencent.qq;

/**
 * The QQ platform's name for ShareSDK.getPlatform.
 */
public class QQ {

    public static final String NAME = "QQ";
}

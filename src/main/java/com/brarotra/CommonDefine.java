/*
 * Shared constants for the Java side of a Unity bridge: request codes, status and action codes,
 * and the short JSON keys used in every message GoogleBridge builds for Unity.
 */
package com.brarotra;

public class CommonDefine {

    public static final int PERMISSION_REQUEST = 1111;// 请求码
    public static final int PERMISSION_REQUEST_PN = 1112;// 向用户请求通知权限的代码
    public static final int PERMISSION_REQUEST_GAMES = 1122;// 请求游戏权限的代码

    // result gp+ request code
    public static final int GooglePlusSignin = 2223;
    public static final int GooglePlusSignin2 = 2224;
    public static final int GooglePlusSignin3 = 9001;
    public static final int Checkout_request = 2222;

    // Request codes used to show leaderboards and achievements.
    public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
    public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;

    /**
     * Status values written under the "err" key: GoogleBridge sends 1 on success, -100 when
     * billing or a queried feature is unsupported, and -200 when the billing client is missing or
     * not ready, or a purchase fails.
     */
    public static final int ERROR_SUCCESS = 1;
    public static final int ERROR_NOT_SUPPORT = -100;
    public static final int ERROR_UNKNOWN = -200;

    /**
     * 切入点
     */
    public static final String action = "act";

    /**
     * 错误处理 1成功 -100不支持 -200未知错误
     */
    public static final String error = "err";

    /**
     * 扩展数据
     */
    public static final String extData = "ext";

    /**
     * 是否支持游戏服务（谷歌）
     */
    public static final String supportGP = "supportGP";

    /**
     * 排名
     */
    public static final String rank = "perf";

    /**
     * 商品详情
     */
    public static final String productSKU = "sku";

    /**
     * 所有商品的详情
     */
    public static final String products = "products";

    /**
     * 商品的价格
     */
    public static final String productPrice = "pri";

    /**
     * 支付方式
     */
    public static final String payType = "pt";

    /**
     * 订单ID
     */
    public static final String orderId = "orderid";

    /**
     * 收据与签名
     */
    public static final String receipt = "d_rep";
    public static final String signature = "d_sig";
    /**
     * Action values written under the "act" key tell the Unity receiver what kind of message
     * arrived; for example, a purchase receipt goes out as act 4 with err 1, and a price list as
     * act 100.
     */
    public static final int Action_init = 1;
    public static final int Action_login = 2;
    public static final int Action_logout = 3;
    public static final int Action_pay = 4;
    public static final int Action_product = 100;
    public static final int Action_Refer = 101;
    public static final int Action_GAID = 102;
    public static final int Action_Permission = 103;
    public static final int Action_FeatureNotSupport = 104;
}

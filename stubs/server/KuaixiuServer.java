/*
 * One HttpHandler keeps all state in memory and serves each request under one lock, so its maps
 * and the sequence counter, which numbers types, masters, orders, coupons, messages, uploads and
 * short keys alike, need no other guarding. Paths under api/ and stub/ return data wrapped as
 * {"code":0,"data":...}; a thrown Fail replaces the code, and NOT_FOUND becomes a plain HTTP 404.
 * Calls under /oauth/ need the token header from member/login, which needs the code from
 * system/captcha. An order is WAITING_MASTER on add, WAITING_REPAIR after stub/order/assign,
 * PROCESS after order/start or stub/order/process, and ends PAID or CANCELLED, each change adding
 * an order message.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's backend: answers the paths that the app's view models call, with the
 * backend's rules, plus the stub/... control paths used by runs and tests. State lives in memory
 * only. JDK only; run with {@code java stubs/server/KuaixiuServer.java [port]} (default 8090),
 * bound to 127.0.0.1.
 */
public class KuaixiuServer implements HttpHandler {

    private static final int PAGE_SIZE = 20;
    private static final long DAY = 24L * 3600 * 1000;
    private static final int NOT_FOUND = -404;
    private static final String WAITING_MASTER = "WAITING_MASTER", WAITING_REPAIR = "WAITING_REPAIR",
            PROCESS = "PROCESS", PAID = "PAID", CANCELLED = "CANCELLED";
    private static final String[] OPEN_CITIES = {"成都市", "重庆市"};
    private static final Map<String, String[]> PAGES = new HashMap<>();

    static {
        PAGES.put("help/html", new String[]{"帮助", "选择维修项目，填写地址和上门时间后提交订单；师傅接单后会与您联系。"
                + "维修完成后可选择支付宝、微信或现金支付，并可使用优惠券。"});
        PAGES.put("customer/service/html", new String[]{"维保政策", "订单完成后享受90天保修，每支付10元增加1天保修期。"});
        PAGES.put("coupon/html", new String[]{"优惠券使用说明", "每个订单可使用一张有效期内的优惠券；"
                + "仅限指定项目的优惠券只能用于该项目。优惠金额大于订单金额时不找零。"});
        PAGES.put("close/order/html", new String[]{"订单取消说明", "师傅上门前可免费取消订单；师傅上门后取消需支付上门检测费。"});
        PAGES.put("member/wallet/about", new String[]{"余额说明", "推荐收益计入余额，可提现到绑定的支付宝账户，"
                + "同一时间只能有一笔提现申请。"});
        PAGES.put("api/member/agreement", new String[]{"服务协议", "用户通过本应用预约上门维修服务。"
                + "维修价格以师傅现场报价为准，订单支付后享受保修服务。手机号仅用于登录和订单联系。"});
        PAGES.put("api/member/about/us", new String[]{"关于我们", "快修为您提供水电、家电、门窗等上门维修服务。"});
    }

    /** A failure answered as {"code": code, "data": null}. */
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static class Member {
        String mobile, token, nickname = "", avatarPath, shareCode, deviceId, pushId, alipay;
        double money;
        final List<Balance> balances = new ArrayList<>();
        final List<Coupon> coupons = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final List<WorkerInput> workerInputs = new ArrayList<>();
        final List<String> recommended = new ArrayList<>();
    }

    private static class RepairType {
        long id; String city, name; double free, doorFee;
    }

    private static class Master {
        long id; String city, name, mobile; int praiseCount, treadCount, serviceCount;
        final List<Comment> comments = new ArrayList<>();
    }

    private static class Order {
        long id, createdDate, comeTime;
        String sn, status, city, address, comeDate, remark, latitude, longitude, cancelReason, cancelMessage, preferredMaster;
        RepairType type; Member member; Master master; List<String> pictures;
        double price, doorFee, doorFeePaid; int masterCount; boolean hasCommand; Boolean hasLike;
    }

    private static class Coupon {
        long id, effectiveDateTime; double fee; RepairType type; boolean used;
    }

    private static class Message {
        long id, date; String type, title, content, status; Order order; Coupon coupon; boolean hasNew = true;
    }

    /** A wallet entry; a withdrawal stays pending (there is no payout service here). */
    private static class Balance {
        String type; double amount; long finishTime; boolean pending;
    }

    private static class Comment {
        String content, memberName; int star;
    }

    private static class WorkerInput {
        long id; String mobile, name, remake, status, lat, lng, picture;
    }

    /** One request: path without the leading slash, decoded query, base address, body. */
    private static class Req {
        HttpExchange ex; String path, base; Map<String, String> query; byte[] body;

        String get(String name) {
            return query.get(name);
        }
    }

    private final Random random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> smsTexts = new HashMap<>();
    private final Map<String, Member> membersByMobile = new HashMap<>();
    private final Map<String, Member> membersByToken = new HashMap<>();
    private final List<RepairType> types = new ArrayList<>();
    private final List<Master> masters = new ArrayList<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> shortUrls = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final String timestamp = String.valueOf(System.currentTimeMillis());
    private String latestVersion = "1.0";
    private long sequence = 1;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new KuaixiuServer());
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("KuaixiuServer listening on http://127.0.0.1:" + port + "/");
    }

    KuaixiuServer() {
        String[][] seedTypes = {{"成都市", "水电维修", "30", "0"}, {"成都市", "家电维修", "50", "20"},
                {"成都市", "门窗维修", "40", "20"}, {"成都市", "管道疏通", "60", "0"}, {"重庆市", "水电维修", "30", "0"},
                {"重庆市", "家电维修", "50", "20"}, {"重庆市", "开锁换锁", "35", "20"}};
        for (String[] t : seedTypes) {
            RepairType type = new RepairType();
            type.id = sequence++;
            type.city = t[0];
            type.name = t[1];
            type.free = Double.parseDouble(t[2]);
            type.doorFee = Double.parseDouble(t[3]);
            types.add(type);
        }
        String[][] seedMasters = {{"成都市", "王师傅"}, {"成都市", "李师傅"}, {"成都市", "张师傅"}, {"重庆市", "刘师傅"},
                {"重庆市", "陈师傅"}};
        for (String[] w : seedMasters) {
            Master master = new Master();
            master.id = sequence++;
            master.city = w[0];
            master.name = w[1];
            master.mobile = "1380000000" + masters.size();
            masters.add(master);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            r.query = parseQuery(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            r.base = "http://" + host + "/";
            r.body = ex.getRequestBody().readAllBytes();
            if (r.path.startsWith("api/") || r.path.startsWith("stub/")) {
                Object data = null;
                int code = 0;
                try {
                    data = r.path.startsWith("api/") ? api(r, r.path.substring(4)) : stub(r, r.path.substring(5));
                } catch (Fail f) {
                    code = f.code;
                }
                if (code == NOT_FOUND) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8",
                            json(map("code", code, "data", data)).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                other(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object api(Req r, String p) {
        Member m = null;
        if (p.contains("/oauth/")) {
            String token = r.ex.getRequestHeaders().getFirst("token");
            m = token == null ? null : membersByToken.get(token);
            if (m == null) throw new Fail(10011);
        }
        switch (p) {
            case "system/captcha": return captcha(r);
            case "member/login": return login(r);
            case "system/city": return cities();
            case "system/repair/type": return repairTypes(r);
            case "system/time": return map("time", System.currentTimeMillis());
            case "system/version":
                // latestVersion starts as 1.0 and changes only through stub/version, and the url
                // always points at the small zip that apk() builds, not at a real package.
                return map("isNew", latestVersion.equals(r.get("version")),
                        "url", r.base + "static/kuaixiu-" + latestVersion + ".apk");
            case "member/agreement":
            case "member/about/us":
                return map("html", page(PAGES.get(r.path)[0], PAGES.get(r.path)[1]));
            case "system/short/url": return shorten(r);
            case "member/master/details": return workerJson(r, master(r.get("masterId")));
            case "member/master/command": return masterComments(r);
            // A fixed 20.0, whatever the request carries.
            case "system/free": return map("free", 20.0);
            case "member/oauth/complete": return complete(r, m);
            case "member/oauth/set/push":
                // The push id is only stored for stub/push to read back; nothing here sends push
                // messages.
                m.pushId = need(r, "pushId");
                return null;
            case "member/oauth/recommend":
                m.recommended.add(mobile(r));
                return null;
            case "member/oauth/wallet": return map("money", m.money, "alipay", m.alipay);
            case "member/oauth/withdraw": return withdraw(r, m);
            case "member/oauth/build/alipay":
                m.alipay = need(r, "account");
                return null;
            case "member/oauth/wallet/details": return balances(r, m);
            case "member/oauth/order/uncompleted":
                return unfinishedOrder(m) == null ? null : orderJson(r, unfinishedOrder(m));
            case "member/oauth/order/details": return orderJson(r, ownOrder(m, r.get("orderId")));
            case "member/oauth/order/cancel": return cancel(r, m);
            case "member/oauth/order/start": return start(r, m);
            case "member/oauth/order/like": return like(r, m);
            case "member/oauth/order/comment": return comment(r, m);
            case "member/oauth/order/share": return share(m);
            case "member/oauth/order/pay": return pay(r, m);
            case "member/oauth/order/cash": return cash(r, m);
            case "member/oauth/order/add": return addOrder(r, m);
            case "member/oauth/order/master/details": return orderMaster(r, m);
            case "member/oauth/coupon/list": return coupons(m, null);
            case "member/oauth/coupon/order": return coupons(m, ownOrder(m, r.get("orderId")));
            case "member/oauth/message/list": return messages(r, m);
            case "member/oauth/message/coupon": return messageCoupon(r, m);
            case "member/oauth/message/order": return messageOrder(r, m);
            case "system/oauth/add": return addWorkerInput(r, m);
            case "system/oauth/ready/master": return workerInputs(m);
            default: throw new Fail(NOT_FOUND);
        }
    }

    private Object stub(Req r, String p) {
        switch (p) {
            case "sms": return map("text", smsTexts.get(need(r, "mobile")));
            case "push": return map("pushId", memberFor(mobile(r)).pushId);
            // Orders get a master only through this control call; nothing in the api paths assigns
            // one.
            case "order/assign": return assign(r);
            case "order/process": {
                Order order = order(r.get("orderId"));
                requireStatus(order, WAITING_REPAIR);
                setStatus(order, PROCESS);
                return null;
            }
            case "coupon/give": return giveCoupon(r);
            // Wallet income arrives only through this control call, rounded to cents by
            // positive().
            case "income": {
                Member m = memberFor(mobile(r));
                double amount = positive(r, "amount");
                addBalance(m, "income", amount);
                return null;
            }
            case "version":
                latestVersion = need(r, "latest");
                return null;
            default: throw new Fail(NOT_FOUND);
        }
    }

    /** Pages, pictures, uploads, the apk and short addresses. */
    private void other(Req r) throws IOException {
        String p = r.path;
        String html = null;
        Matcher matcher;
        if (PAGES.containsKey(p)) {
            html = page(PAGES.get(p)[0], PAGES.get(p)[1]);
        } else if ((matcher = Pattern.compile("type/(\\d+)/(fee|cause)/html").matcher(p)).matches()) {
            RepairType type = type(matcher.group(1));
            if (type != null) {
                html = matcher.group(2).equals("fee")
                        ? page(type.name + "价格说明", type.name + "起步价" + money(type.free) + "元，具体以师傅现场报价为准。")
                        : page(type.name + "费用收取说明", type.doorFee > 0
                        ? "师傅上门后取消订单，需支付上门检测费" + money(type.doorFee) + "元。"
                        : "本项目不收取上门检测费。");
            }
        } else if ((matcher = Pattern.compile("wechat/order/package/([^/]+)").matcher(p)).matches()) {
            Member m = membersByToken.get(matcher.group(1));
            html = page("快修红包", (m == null ? "" : "好友 " + masked(m.mobile) + " 邀请您使用快修。")
                    + "注册即可领取维修现金优惠券。");
        } else if (p.matches("other/[^/]+/join")) {
            html = page("加入快修", "欢迎维修师傅加入快修，填写资料后我们会尽快与您联系。");
        } else if ((matcher = Pattern.compile("share/([^/]+)").matcher(p)).matches()) {
            Order order = orderBySn(matcher.group(1), null);
            html = page("快修订单分享", order == null ? "快修，专业上门维修。"
                    : "我在快修预约了" + order.type.name + "，" + (order.master == null ? "" : order.master.name + "服务很好，")
                    + "推荐给你。");
        } else if ((matcher = Pattern.compile("s/([A-Za-z0-9]+)").matcher(p)).matches()
                && shortUrls.containsKey(matcher.group(1))) {
            r.ex.getResponseHeaders().set("Location", shortUrls.get(matcher.group(1)));
            send(r.ex, 302, "text/plain; charset=utf-8", new byte[0]);
            return;
        } else if (p.startsWith("static/upload/") && uploads.containsKey(p)) {
            send(r.ex, 200, p.endsWith(".png") ? "image/png" : "image/jpeg", uploads.get(p));
            return;
        } else if ((matcher = Pattern.compile("static/kuaixiu-([^/]+)\\.apk").matcher(p)).matches()) {
            send(r.ex, 200, "application/vnd.android.package-archive", apk(matcher.group(1)));
            return;
        } else if ((matcher = Pattern.compile("static/([A-Za-z0-9_-]+)\\.png").matcher(p)).matches()) {
            send(r.ex, 200, "image/png", picture(matcher.group(1)));
            return;
        }
        if (html == null) {
            send(r.ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(r.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object captcha(Req r) {
        String mobile = mobile(r);
        // No text message goes out: the six-digit code is kept per mobile and its message text
        // stored for stub/sms to read back; a second request replaces both, and login removes the
        // code so it works once.
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        smsTexts.put(mobile, "【陌邻快修】您的验证码是" + code);
        return null;
    }

    private Object login(Req r) {
        String mobile = mobile(r);
        String code = codes.get(mobile);
        if (code == null || !code.equals(r.get("captcha"))) throw new Fail(10016);
        codes.remove(mobile);
        Member m = memberFor(mobile);
        if (m.token != null) membersByToken.remove(m.token);
        m.token = randomHex(16);
        membersByToken.put(m.token, m);
        m.deviceId = r.get("deviceId");
        return userJson(r, m);
    }

    private Object cities() {
        List<Object> list = new ArrayList<>();
        for (String city : OPEN_CITIES) list.add(map("cityName", city));
        return list;
    }

    private Object repairTypes(Req r) {
        String city = openCity(r);
        List<Object> repair = new ArrayList<>();
        for (RepairType type : types) {
            if (type.city.equals(city)) {
                repair.add(map("id", type.id, "name", type.name, "icon", r.base + "static/type" + type.id + ".png",
                        "free", type.free, "doorFee", type.doorFee,
                        "feeScale", r.base + "type/" + type.id + "/fee/html",
                        "cause", r.base + "type/" + type.id + "/cause/html"));
            }
        }
        List<Object> banner = new ArrayList<>();
        banner.add(map("path", r.base + "static/banner1.png", "url", r.base + "coupon/html"));
        // The timestamp is fixed when the server starts, and the banner is always one generated
        // placeholder picture that links to the coupon page.
        return map("timestamp", timestamp, "banner", banner, "repair", repair);
    }

    private Object shorten(Req r) {
        String url = need(r, "url");
        String key = null;
        for (Map.Entry<String, String> e : shortUrls.entrySet()) {
            if (e.getValue().equals(url)) key = e.getKey();
        }
        if (key == null) {
            key = Long.toString(sequence++, 36) + randomHex(2);
            shortUrls.put(key, url);
        }
        return map("url", r.base + "s/" + key);
    }

    private Object masterComments(Req r) {
        Master master = master(r.get("masterId"));
        List<Object> list = new ArrayList<>();
        for (Comment c : page(master.comments, r)) {
            list.add(map("content", c.content, "star", c.star, "memberName", c.memberName));
        }
        return list;
    }

    private Object complete(Req r, Member m) {
        m.nickname = need(r, "name");
        List<String> files = files(r);
        if (!files.isEmpty()) m.avatarPath = files.get(0);
        return map("avatarPath", absolute(r, m.avatarPath));
    }

    private Object withdraw(Req r, Member m) {
        double amount = positive(r, "amount");
        if (amount > m.money + 1e-9) throw new Fail(10005);
        for (Balance b : m.balances) {
            if (b.pending) throw new Fail(10024);
        }
        addBalance(m, "withdraw", amount).pending = true;
        return null;
    }

    private Balance addBalance(Member m, String type, double amount) {
        Balance balance = new Balance();
        balance.type = type;
        balance.amount = amount;
        balance.finishTime = System.currentTimeMillis();
        m.balances.add(balance);
        m.money = round(m.money + (type.equals("income") ? amount : -amount));
        return balance;
    }

    private Object balances(Req r, Member m) {
        List<Object> list = new ArrayList<>();
        for (Balance b : page(m.balances, r)) list.add(map("type", b.type, "amount", b.amount, "finishTime", b.finishTime));
        return list;
    }

    private Object cancel(Req r, Member m) {
        Order order = ownOrder(m, r.get("orderId"));
        if (order.status.equals(PAID) || order.status.equals(CANCELLED)) throw new Fail(22103);
        if (order.status.equals(PROCESS) && order.doorFee > 0) throw new Fail(10004);
        order.cancelReason = r.get("reason");
        order.cancelMessage = r.get("message");
        setStatus(order, CANCELLED);
        return null;
    }

    private Object start(Req r, Member m) {
        Order order = ownOrder(m, r.get("orderId"));
        requireStatus(order, WAITING_REPAIR);
        setStatus(order, PROCESS);
        return null;
    }

    private Object like(Req r, Member m) {
        Order order = ownOrder(m, r.get("orderId"));
        String value = need(r, "like");
        if (order.master == null) throw new Fail(22103);
        boolean like = Boolean.parseBoolean(value);
        // a changed mind moves the count from one side to the other
        order.master.praiseCount += (like ? 1 : 0) - (Boolean.TRUE.equals(order.hasLike) ? 1 : 0);
        order.master.treadCount += (like ? 0 : 1) - (Boolean.FALSE.equals(order.hasLike) ? 1 : 0);
        order.hasLike = like;
        return null;
    }

    private Object comment(Req r, Member m) {
        Order order = ownOrder(m, r.get("orderId"));
        if (order.hasCommand) throw new Fail(10002);
        if (order.master == null) throw new Fail(22103);
        int star = (int) number(r, "star");
        if (star < 1 || star > 5) throw new Fail(100);
        Comment comment = new Comment();
        comment.star = star;
        comment.content = r.get("content") == null ? "" : r.get("content");
        comment.memberName = m.nickname.isEmpty() ? masked(m.mobile) : m.nickname;
        order.master.comments.add(comment);
        order.hasCommand = true;
        return null;
    }

    private Object share(Member m) {
        Order latest = null;
        for (Order o : orders.values()) {
            if (o.member == m && (latest == null || o.status.equals(PAID) || !latest.status.equals(PAID))) latest = o;
        }
        return map("url", "/share/" + (latest == null ? m.shareCode : latest.sn));
    }

    private Object pay(Req r, Member m) {
        Order order = ownOrder(m, r.get("orderId"));
        String type = need(r, "type");
        if (!type.equals("order") && !type.equals("door")) throw new Fail(100);
        double price = number(r, "price");
        checkPayable(order, type.equals("door"), price);
        Coupon coupon = null;
        String couponId = r.get("couponId");
        if (couponId != null && !couponId.isEmpty()) {
            for (Coupon c : m.coupons) {
                if (String.valueOf(c.id).equals(couponId) && usable(c, order)) coupon = c;
            }
            if (coupon == null) throw new Fail(10006);
        }
        double payable = round(Math.max(0, price - (coupon == null ? 0 : coupon.fee)));
        if (payable == 0) {
            if (coupon != null) coupon.used = true;
            settle(order, type.equals("door"), price);
            return map("openPay", false, "key", null, "value", null, "res", null);
        }
        String subject = order.type.name + (type.equals("door") ? "上门检测费" : "");
        // Nothing reaches a payment service: key is an order string with fixed partner and seller
        // values, value is its SHA-256 in Base64, and res holds WeChat-style fields with a fixed
        // appid and an MD5 sign over its own JSON. When openPay is true the order and the coupon
        // stay untouched; only a zero payable, order/cash or cancel changes them.
        String key = "partner=\"2088000000000000\"&seller_id=\"pay@kuaixiu.example\"&out_trade_no=\""
                + order.sn + "-" + type + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\""
                + String.format("%.2f", payable) + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\""
                + "&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        String value = Base64.getEncoder().encodeToString(digest("SHA-256", key));
        Map<String, Object> res = map("appid", "wx0000000000000000", "partnerid", "1200000000",
                "prepayid", "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + randomHex(8),
                "packageValue", "Sign=WXPay", "noncestr", randomHex(16),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        res.put("sign", hex(digest("MD5", json(res) + "&key=stand-in-key")).toUpperCase());
        return map("openPay", true, "key", key, "value", value, "res", res);
    }

    private Object cash(Req r, Member m) {
        String sn = need(r, "sn");
        Order order = orderBySn(sn, m);
        if (order == null) throw new Fail(10014);
        boolean door = Boolean.parseBoolean(r.get("door"));
        double price = number(r, "price");
        checkPayable(order, door, price);
        settle(order, door, price);
        return null;
    }

    private Object addOrder(Req r, Member m) {
        String city = openCity(r);
        RepairType type = type(need(r, "typeId"));
        if (type == null || !type.city.equals(city)) throw new Fail(100);
        String address = need(r, "address");
        String time = need(r, "time");
        if (unfinishedOrder(m) != null) throw new Fail(10018);
        Order order = new Order();
        order.id = sequence++;
        order.createdDate = System.currentTimeMillis();
        order.sn = new SimpleDateFormat("yyyyMMdd").format(new Date(order.createdDate)) + String.format("%06d", order.id);
        order.member = m;
        order.type = type;
        order.city = city;
        order.address = address;
        try {
            order.comeTime = Long.parseLong(time);
            order.comeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(order.comeTime));
        } catch (NumberFormatException e) {
            order.comeTime = order.createdDate;
            order.comeDate = time;
        }
        order.remark = r.get("description") == null ? "" : r.get("description");
        order.latitude = r.get("latitude");
        order.longitude = r.get("longitude");
        order.preferredMaster = r.get("workerId");
        order.pictures = files(r);
        order.price = type.free;
        order.doorFee = type.doorFee;
        for (Master master : masters) {
            if (master.city.equals(city)) order.masterCount++;
        }
        orders.put(order.id, order);
        setStatus(order, WAITING_MASTER);
        return orderJson(r, order);
    }

    private Object orderMaster(Req r, Member m) {
        Order order = ownOrder(m, r.get("orderId"));
        if (order.master == null) throw new Fail(22103);
        return workerJson(r, order.master);
    }

    private Object coupons(Member m, Order order) {
        List<Object> list = new ArrayList<>();
        for (int i = m.coupons.size() - 1; i >= 0; i--) {
            Coupon c = m.coupons.get(i);
            if (order == null ? !c.used && c.effectiveDateTime > System.currentTimeMillis() : usable(c, order)) {
                list.add(map("id", c.id, "fee", c.fee, "name", c.type == null ? "全部" : c.type.name,
                        "allRepairTypes", c.type == null, "effectiveDateTime", c.effectiveDateTime));
            }
        }
        return list;
    }

    private Object messages(Req r, Member m) {
        List<Object> list = new ArrayList<>();
        for (Message msg : page(m.messages, r)) {
            list.add(map("id", msg.id, "messageId", msg.id, "type", msg.type, "title", msg.title,
                    "content", msg.content, "date", msg.date, "status", msg.status,
                    "orderId", msg.order == null ? 0 : msg.order.id, "hasNew", msg.hasNew,
                    "used", msg.coupon != null && msg.coupon.used));
        }
        return list;
    }

    private Object messageCoupon(Req r, Member m) {
        Message msg = message(m, r.get("messageId"), "coupon");
        msg.hasNew = false;
        return map("url", r.base + "coupon/html?coupon=" + msg.coupon.id);
    }

    private Object messageOrder(Req r, Member m) {
        Message msg = message(m, r.get("id"), "order");
        msg.hasNew = false;
        Order o = msg.order;
        return map("sn", o.sn, "status", msg.status, "date", o.comeTime, "type", o.type.name,
                "masterName", o.master == null ? null : o.master.name, "free", o.price);
    }

    private Object addWorkerInput(Req r, Member m) {
        WorkerInput input = new WorkerInput();
        input.id = sequence++;
        input.mobile = mobile(r);
        input.name = r.get("name");
        input.remake = r.get("describe");
        input.lat = r.get("lat");
        input.lng = r.get("lng");
        List<String> files = files(r);
        input.picture = files.isEmpty() ? null : files.get(0);
        // The application stays in this status, as nothing here reviews it.
        input.status = "待审核";
        m.workerInputs.add(input);
        return null;
    }

    private Object workerInputs(Member m) {
        List<Object> list = new ArrayList<>();
        for (int i = m.workerInputs.size() - 1; i >= 0; i--) {
            WorkerInput w = m.workerInputs.get(i);
            list.add(map("id", w.id, "mobile", w.mobile, "name", w.name, "remake", w.remake, "status", w.status));
        }
        return list;
    }

    private Object assign(Req r) {
        Order order = order(r.get("orderId"));
        requireStatus(order, WAITING_MASTER);
        // the master the user chose, else the city's master with the fewest orders
        Master chosen = null;
        int chosenLoad = Integer.MAX_VALUE;
        for (Master master : masters) {
            if (!master.city.equals(order.city)) continue;
            int load = String.valueOf(master.id).equals(order.preferredMaster) ? -orders.size() : 0;
            for (Order o : orders.values()) {
                if (o.master == master) load++;
            }
            if (load < chosenLoad) {
                chosen = master;
                chosenLoad = load;
            }
        }
        order.master = chosen;
        setStatus(order, WAITING_REPAIR);
        return null;
    }

    private Object giveCoupon(Req r) {
        Member m = memberFor(mobile(r));
        Coupon coupon = new Coupon();
        coupon.id = sequence++;
        coupon.fee = positive(r, "fee");
        if (r.get("typeId") != null && !r.get("typeId").isEmpty()) {
            coupon.type = type(r.get("typeId"));
            if (coupon.type == null) throw new Fail(100);
        }
        coupon.effectiveDateTime = System.currentTimeMillis() + 30 * DAY;
        m.coupons.add(coupon);
        addMessage(m, "coupon", null, new String[]{"优惠信息", "您获得一张" + money(coupon.fee) + "元现金优惠券"
                + (coupon.type == null ? "" : "（仅限" + coupon.type.name + "）") + "，30天内有效"}).coupon = coupon;
        return null;
    }

    private void checkPayable(Order order, boolean door, double price) {
        if (order.status.equals(PAID)) throw new Fail(10021);
        if (order.status.equals(CANCELLED)) throw new Fail(22103);
        if (price < (door ? order.doorFee : order.price) - 1e-9) throw new Fail(10004);
    }

    /** A paid order: type order → PAID at that price; door fee → CANCELLED. */
    private void settle(Order order, boolean door, double price) {
        if (door) {
            order.doorFeePaid = price;
            setStatus(order, CANCELLED);
        } else {
            order.price = price;
            if (order.master != null) order.master.serviceCount++;
            setStatus(order, PAID);
        }
    }

    private boolean usable(Coupon c, Order order) {
        return !c.used && c.effectiveDateTime > System.currentTimeMillis()
                && (c.type == null || c.type == order.type);
    }

    private void requireStatus(Order order, String status) {
        if (!order.status.equals(status)) throw new Fail(22103);
    }

    private Order unfinishedOrder(Member m) {
        for (Order o : orders.values()) {
            if (o.member == m && (o.status.equals(WAITING_MASTER) || o.status.equals(WAITING_REPAIR)
                    || o.status.equals(PROCESS))) {
                return o;
            }
        }
        return null;
    }

    /** Changes the status and writes the order message. */
    private void setStatus(Order order, String status) {
        order.status = status;
        String name = order.master == null ? "" : order.master.name, sn = order.sn;
        String[] text = status.equals(WAITING_MASTER)
                ? new String[]{"订单预约通知", "您的订单" + sn + "已经预约成功，正在为您安排师傅"}
                : status.equals(WAITING_REPAIR)
                ? new String[]{"师傅指派通知", "已经为您的订单" + sn + "安排" + name + "，请耐心等待师傅上门"}
                : status.equals(PROCESS) ? new String[]{"师傅上门通知", name + "已经上门，订单" + sn + "维修中"}
                : status.equals(PAID) ? new String[]{"订单维修完成通知", "您的订单" + sn + "已完成支付" + money(order.price) + "元"}
                : new String[]{"订单取消通知", "您的订单" + sn + "已经取消成功"};
        addMessage(order.member, "order", status, text).order = order;
    }

    private Message addMessage(Member m, String type, String status, String[] titleAndContent) {
        Message msg = new Message();
        msg.id = sequence++;
        msg.date = System.currentTimeMillis();
        msg.type = type;
        msg.status = status;
        msg.title = titleAndContent[0];
        msg.content = titleAndContent[1];
        m.messages.add(msg);
        return msg;
    }

    /** The member with that mobile, made on first use with an empty nickname and a new share code. */
    private Member memberFor(String mobile) {
        Member m = membersByMobile.get(mobile);
        if (m == null) {
            m = new Member();
            m.mobile = mobile;
            m.shareCode = randomHex(2).toUpperCase() + (membersByMobile.size() + 1);
            membersByMobile.put(mobile, m);
        }
        return m;
    }

    private Order order(String id) {
        if (id == null || id.isEmpty()) throw new Fail(100);
        for (Order o : orders.values()) {
            if (String.valueOf(o.id).equals(id)) return o;
        }
        throw new Fail(10014);
    }

    /** The order with that sn (of that member when one is given), or null. */
    private Order orderBySn(String sn, Member m) {
        for (Order o : orders.values()) {
            if (o.sn.equals(sn) && (m == null || o.member == m)) return o;
        }
        return null;
    }

    private Order ownOrder(Member m, String id) {
        Order order = order(id);
        if (order.member != m) throw new Fail(10014);
        return order;
    }

    private Master master(String id) {
        for (Master master : masters) {
            if (String.valueOf(master.id).equals(id)) return master;
        }
        throw new Fail(10014);
    }

    private RepairType type(String id) {
        for (RepairType type : types) {
            if (String.valueOf(type.id).equals(id)) return type;
        }
        return null;
    }

    private Message message(Member m, String id, String type) {
        for (Message msg : m.messages) {
            if (String.valueOf(msg.id).equals(id) && msg.type.equals(type)) return msg;
        }
        throw new Fail(100);
    }

    private String openCity(Req r) {
        String city = need(r, "city");
        for (String open : OPEN_CITIES) {
            if (open.equals(city)) return city;
        }
        throw new Fail(10020);
    }

    private String need(Req r, String name) {
        String value = r.get(name);
        if (value == null || value.trim().isEmpty()) throw new Fail(100);
        return value.trim();
    }

    private String mobile(Req r) {
        String mobile = need(r, "mobile");
        if (!mobile.matches("1\\d{10}")) throw new Fail(100);
        return mobile;
    }

    private double number(Req r, String name) {
        try {
            double value = Double.parseDouble(need(r, name));
            if (Double.isNaN(value) || Double.isInfinite(value)) throw new Fail(100);
            return value;
        } catch (NumberFormatException e) {
            throw new Fail(100);
        }
    }

    private double positive(Req r, String name) {
        double value = round(number(r, name));
        if (value <= 0) throw new Fail(10003);
        return value;
    }

    /** The page pageIndex (from 0, by 20) of the items, newest (last added) first. */
    private <T> List<T> page(List<T> oldestFirst, Req r) {
        List<T> all = new ArrayList<>(oldestFirst);
        Collections.reverse(all);
        int index = r.get("pageIndex") == null ? 0 : (int) number(r, "pageIndex");
        if (index < 0) throw new Fail(100);
        int from = Math.min(all.size(), index * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private Map<String, Object> userJson(Req r, Member m) {
        return map("token", m.token, "mobile", m.mobile, "nickname", m.nickname,
                "avatarPath", absolute(r, m.avatarPath), "shareCode", m.shareCode);
    }

    private Map<String, Object> orderJson(Req r, Order o) {
        Master w = o.master;
        return map("id", o.id, "sn", o.sn, "status", o.status, "typeName", o.type.name, "address", o.address,
                "comeDate", o.comeDate, "remark", o.remark, "pictures", absolute(r, o.pictures), "price", o.price,
                "doorFee", o.doorFee, "masterCount", o.masterCount, "createdDate", o.createdDate,
                "workerName", w == null ? null : w.name, "workerMobile", w == null ? null : w.mobile,
                "workerAvatar", w == null ? null : r.base + "static/master" + w.id + ".png",
                "serviceCount", w == null ? 0 : w.serviceCount, "praiseCount", w == null ? 0 : w.praiseCount,
                "treadCount", w == null ? 0 : w.treadCount, "commentCount", w == null ? 0 : w.comments.size(),
                "star", w == null ? 0.0 : star(w), "hasCommand", o.hasCommand, "hasLike", o.hasLike);
    }

    private Map<String, Object> workerJson(Req r, Master w) {
        return map("id", w.id, "avatarPath", r.base + "static/master" + w.id + ".png", "name", w.name,
                "praiseCount", w.praiseCount, "treadCount", w.treadCount, "serviceCount", w.serviceCount,
                "commentCount", w.comments.size(), "star", star(w));
    }

    /** Average comment star to one decimal; 5 before the first comment. */
    private static double star(Master w) {
        if (w.comments.isEmpty()) return 5.0;
        double sum = 0;
        for (Comment c : w.comments) sum += c.star;
        return Math.round(sum * 10 / w.comments.size()) / 10.0;
    }

    private static String absolute(Req r, String path) {
        return path == null ? null : r.base + path;
    }

    private static List<String> absolute(Req r, List<String> paths) {
        List<String> list = new ArrayList<>();
        for (String path : paths) list.add(absolute(r, path));
        return list;
    }

    /** Stores the multipart file parts named "file"; returns their paths under static/upload/. */
    private List<String> files(Req r) {
        List<String> stored = new ArrayList<>();
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm == null || !type.toLowerCase().startsWith("multipart/") || !bm.find()) return stored;
        byte[] body = r.body;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file") && fileName.find()) {
                String ext = fileName.group(1).toLowerCase().endsWith(".png") ? ".png" : ".jpg";
                String path = "static/upload/" + (sequence++) + ext;
                byte[] data = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                uploads.put(path, data);
                stored.add(path);
            }
            pos = next;
        }
        return stored;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A plain placeholder PNG whose colour comes from the name; banners are wide. */
    private byte[] picture(String name) throws IOException {
        byte[] bytes = pictures.get(name);
        if (bytes == null) {
            boolean wide = name.startsWith("banner");
            BufferedImage image = new BufferedImage(wide ? 320 : 96, wide ? 120 : 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.9f));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.WHITE);
            g.fillOval(image.getWidth() / 2 - 24, image.getHeight() / 2 - 24, 48, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
            pictures.put(name, bytes);
        }
        return bytes;
    }

    /** A tiny zip standing in for the apk of that version. */
    private static byte[] apk(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String page(String title, String text) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + text + "</p></body></html>";
    }

    private static String masked(String mobile) {
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static String money(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // a malformed pair is left out
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** A tiny JSON writer for maps, collections, strings, numbers, booleans and null. */
    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map || value instanceof Collection) {
            boolean isMap = value instanceof Map;
            sb.append(isMap ? '{' : '[');
            int count = 0;
            for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value) {
                sb.append(count++ > 0 ? "," : "");
                if (isMap) {
                    writeJson(sb, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
                    sb.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                writeJson(sb, item);
            }
            sb.append(isMap ? '}' : ']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else {
                    sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            sb.append('"');
        }
    }
}

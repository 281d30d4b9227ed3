/*
 * Seeds the cloud data that a buyer's side of the shop would leave behind, and provides a local
 * HTTP listener that captures push requests. seed() saves a buyer, then signs up a seller and its
 * store through TestSupport, keeping all three in public fields. order() then saves orders that
 * the buyer owns against a store, each with a new address, new goods and new commodities.
 * pushListener() starts an HttpServer on a free local port and repoints the static
 * PushUtils.PUSH_URL at it, and that URL stays changed after the call.
 */
package com.shop.xh;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.shop.xh.utils.PushUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/** What a buyer's side would have made in the cloud stand-in: a buyer, and paid orders of the seller's store. */
public final class OrderData {
    /**
     * Used as the buyer's username and phone, and again as the delivery phone on every order
     * address.
     */
    public static final String BUYER_PHONE = "13900000002";
    public static final String BUYER_INSTALLATION = "buyerInstallation01";

    public AVUser buyer;
    public AVUser seller;
    public AVObject store;

    /** The buyer, then the seller (left signed in) with a store. */
    public static OrderData seed() throws AVException {
        OrderData d = new OrderData();
        d.buyer = new AVUser();
        d.buyer.setUsername(BUYER_PHONE);
        d.buyer.setPassword("buyer1");
        d.buyer.setMobilePhoneNumber(BUYER_PHONE);
        d.buyer.put("tedoInstallationId", BUYER_INSTALLATION);
        // The buyer is saved before seller() runs, so the seller's sign-up comes last and the
        // seller remains the signed-in user.
        d.buyer.save();
        d.seller = TestSupport.seller("13800000001", "secret1");
        d.store = TestSupport.store(d.seller, "小店");
        return d;
    }

    /** A paid order of the store: 小熊 10.0 × 2 (postage 6) and 小兔 5.0 × 1 (postage 8), 33.0 in all. */
    public AVObject order(String orderNum, int status) throws AVException {
        // Shortcut for the common case: the seeded store, with payInfo true.
        return order(store, orderNum, status, true);
    }

    /**
     * Takes any store and the paid flag, so orders of another store or unpaid orders are built the
     * same way. The owner is the seeded buyer, so seed() must run first.
     */
    public AVObject order(AVObject toStore, String orderNum, int status, boolean paid) throws AVException {
        AVObject address = new AVObject("ECAddress");
        address.put("postContact", "李四");
        address.put("postMobile", BUYER_PHONE);
        address.put("postProvince", "广东省");
        address.put("postCity", "深圳市");
        address.put("postZone", "南山区");
        address.put("postAddr", "科技园1号");
        AVObject order = new AVObject("ECOrder");
        order.put("store", toStore);
        order.put("owner", buyer);
        order.put("status", status);
        order.put("payInfo", paid);
        order.put("orderNum", orderNum);
        // Both money fields are fixed at 33.0 and are not computed from the commodities below.
        order.put("realPayMoney", 33.0);
        order.put("total", 33.0);
        order.put("postInfo", address);
        // Each call builds new goods and commodity objects, so no two orders share them.
        order.put("commodities", Arrays.asList(commodity(toStore, "小熊", 10.0, 2, 6.0),
                commodity(toStore, "小兔", 5.0, 1, 8.0)));
        order.save();
        return order;
    }

    /**
     * Builds an unsaved ECGoods and an ECCommodity pointing at it, both tied to the given store.
     * The commodity copies the price and always has cateInfo 红色.
     */
    private static AVObject commodity(AVObject toStore, String name, double price, int count, double postMoney) {
        AVObject goods = new AVObject("ECGoods");
        goods.put("name", name);
        goods.put("sellPrice", price);
        goods.put("store", toStore);
        AVObject commodity = new AVObject("ECCommodity");
        commodity.put("goods", goods);
        commodity.put("store", toStore);
        commodity.put("price", price);
        commodity.put("goodNum", count);
        commodity.put("postMoney", postMoney);
        commodity.put("cateInfo", "红色");
        return commodity;
    }

    /** Points PushUtils.PUSH_URL at a listener on 127.0.0.1 that puts each body it gets in bodies. */
    public static HttpServer pushListener(final BlockingQueue<String> bodies) throws IOException {
        // Port 0 lets the system choose a free port and backlog 0 takes the default. The chosen
        // port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[1024];
            // Reads until read() stops returning positive counts (-1 at end of stream), collecting
            // the whole request body.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            // A length of -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // The body is queued only after the response is closed, so the sender can see its 200
            // before the body is in the queue. Readers should block on the queue with a timeout
            // rather than check it at once.
            bodies.add(body.toString("UTF-8"));
        });
        server.start();
        // The context at / receives every path, so the /1.1/push suffix is accepted as it is.
        PushUtils.PUSH_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/1.1/push";
        // Returned so the caller can stop the server when done.
        return server;
    }
}

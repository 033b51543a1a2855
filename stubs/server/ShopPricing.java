package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the shop's price list service (GET https://shop.example/Pricing?product=P, as
 * OrderSensorActivity.PriceFetchTask asks it): one line of 14 comma-separated fields for the
 * product in the currency asked (the currency parameter; USD when the request names none, as the
 * app's does):
 * product, price in cents, then four shipping options of three fields each (cost in cents, name,
 * days): North America standard (2-4) and express (5-7), international express (8-10) and
 * standard (11-13). An unknown product or currency is answered 404.
 */
class ShopPricing {

    /** Product -> currency -> {price, NA standard, NA express, international express, international standard}. */
    private static final Map<String, Map<String, int[]>> PRICES = new HashMap<>();

    static {
        Map<String, int[]> miraVik = new HashMap<>();
        miraVik.put("USD", new int[]{9995, 0, 1495, 3995, 1995});
        miraVik.put("CAD", new int[]{13495, 995, 1995, 4495, 2495});
        PRICES.put("MiraVik", miraVik);
    }

    private static final String[] OPTIONS = {"Standard,5", "Express,2", "International Express,4", "International Standard,12"};

    void handle(HttpExchange exchange, String method) throws IOException {
        String product = ServerStandIn.query(exchange, "product");
        String currency = ServerStandIn.query(exchange, "currency");
        int[] prices = PRICES.getOrDefault(product, new HashMap<>()).get(currency == null ? "USD" : currency);
        if (!method.equals("GET") || prices == null) {
            ServerStandIn.send(exchange, 404, "text/plain", ("no price for " + product + " in " + currency).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder line = new StringBuilder(product).append(',').append(prices[0]);
        for (int i = 0; i < OPTIONS.length; i++) {
            line.append(',').append(prices[i + 1]).append(',').append(OPTIONS[i]);
        }
        ServerStandIn.send(exchange, 200, "text/plain", line.toString().getBytes(StandardCharsets.UTF_8));
    }
}

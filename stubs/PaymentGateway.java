/*
 * A stand-in for the payment gateway, which cannot be had here. It serves, on 127.0.0.1:
 *   POST /ptc  the process-transaction endpoint: an order's form in, a transaction token out (JSON);
 *   POST /pg   the payment page: a token it issued, or an order's own parameters, in; a redirect
 *              to the form's CALLBACK_URL with the transaction's result out.
 * Run: java stubs/PaymentGateway.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentGateway {
    private static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> ORDERS_BY_TOKEN = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ptc", PaymentGateway::processTransaction);
        server.createContext("/pg", PaymentGateway::paymentPage);
        server.start();
        System.out.println("Payment gateway stand-in on http://127.0.0.1:" + args[0] + " (/ptc, /pg)");
    }

    private static void processTransaction(HttpExchange exchange) throws IOException {
        Map<String, String> order = form(exchange);
        String orderId = order.get("ORDER_ID");
        String code = "0000", message = "Success", token = "";
        if (!isPositiveAmount(order.get("TXN_AMOUNT"))) {
            code = "2007";
            message = "TXN_AMOUNT is not an amount above zero";
        } else if (orderId == null || ORDERS.putIfAbsent(orderId, order) != null) {
            code = "2005";
            message = "ORDER_ID is already used";
        } else {
            token = UUID.randomUUID().toString();
            ORDERS_BY_TOKEN.put(token, order);
        }
        String json = String.format("{\"head\":{\"responseTimestamp\":\"%d\",\"version\":\"v1\"},"
                        + "\"body\":{\"resultInfo\":{\"resultCode\":\"%s\",\"resultMsg\":\"%s\",\"resultStatus\":\"%s\"},"
                        + "\"txnToken\":\"%s\",\"isAuthenticated\":%b,\"isAutoAppInvokeAllowed\":%b}}",
                System.currentTimeMillis(), code, message, token.isEmpty() ? "F" : "S", token,
                order.containsKey("CHECKSUMHASH"), "WAP".equals(order.get("CHANNEL_ID")));
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void paymentPage(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String token = form.get("TXN_TOKEN");
        Map<String, String> order = token == null ? form : ORDERS_BY_TOKEN.getOrDefault(token, form);
        boolean paid = order != form || token == null;
        String callbackUrl = form.get("CALLBACK_URL");
        StringBuilder result = new StringBuilder(callbackUrl).append(callbackUrl.contains("?") ? '&' : '?')
                .append("ORDERID=").append(encode(order.get("ORDER_ID")))
                .append("&MID=").append(encode(order.get("MID")))
                .append("&TXNAMOUNT=").append(encode(order.get("TXN_AMOUNT")))
                .append("&TXNID=").append(UUID.randomUUID())
                .append("&STATUS=").append(paid ? "TXN_SUCCESS" : "TXN_FAILURE");
        if (!paid) {
            result.append("&RESPMSG=").append(encode("Unknown transaction token"));
        }
        exchange.getResponseHeaders().set("Location", result.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static boolean isPositiveAmount(String amount) {
        try {
            return Double.parseDouble(amount) > 0;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

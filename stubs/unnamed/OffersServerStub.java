// Stand-in for the offers ad server that OfferListActivity talks to (an ad service that cannot be had here).
// An HTTP server on loopback, ephemeral port: it decrypts each request's x parameter with the project's
// Crypto (as WebUtils encrypts it), answers "list" (type 0/1) and "status" (per user_id) from stubs/offers.json
// with paging computed from the data, encrypts the reply the same way, and answers {"status":0,"error":...}
// to whatever it cannot serve. It serves only the API key it is started with, and a small PNG at /icon.png.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersServerStub {
    public static final int PAGE_SIZE = 2;
    public static final int ICON_SIZE = 4;

    private final String apiKey;
    private final JSONObject data;
    private final byte[] icon;
    private final Crypto crypto = new Crypto("PASSPHRASE_PLACEHOLDER", new byte[8], 1);
    private final HttpServer server;

    public OffersServerStub(String apiKey) throws IOException, JSONException {
        this.apiKey = apiKey;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/offers.json")), StandardCharsets.UTF_8));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB), "png", png);
        icon = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // No executor: the server's one thread answers every request, so the ciphers are never shared.
        server.createContext("/access", ex -> reply(ex, crypto.encrypt(answer(ex.getRequestURI().getRawQuery()).toString()).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/icon.png", ex -> reply(ex, icon));
        server.start();
    }

    public URL baseUrl() throws IOException {
        InetSocketAddress address = server.getAddress();
        return new URL("http", address.getAddress().getHostAddress(), address.getPort(), "/");
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JSONObject answer(String query) {
        try {
            String x = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("x=")) {
                    x = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
                }
            }
            String plain = x == null ? null : crypto.decrypt(x);
            // Crypto.decrypt hands back its input when it cannot decrypt it.
            if (plain == null || plain.equals(x)) {
                return error("cannot decrypt request");
            }
            JSONObject request = new JSONObject(plain);
            if (!apiKey.equals(request.optString("api_key"))) {
                return error("unknown api key");
            }
            int type;
            JSONArray all;
            switch (request.optString("action")) {
            case "list":
                type = request.optInt("type", -1);
                all = data.getJSONObject("list").optJSONArray(String.valueOf(type));
                if (all == null) {
                    return error("unknown type " + type);
                }
                break;
            case "status":
                type = 2;
                all = data.getJSONObject("status").optJSONArray(request.optString("user_id"));
                if (all == null) {
                    all = new JSONArray();
                }
                break;
            default:
                return error("unknown action");
            }
            int totalPage = Math.max(1, (all.length() + PAGE_SIZE - 1) / PAGE_SIZE);
            int page = request.optInt("page", -1);
            if (page < 0 || page >= totalPage) {
                return error("no page " + request.opt("page"));
            }
            JSONArray offers = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(all.length(), (page + 1) * PAGE_SIZE); i++) {
                JSONObject offer = new JSONObject(all.getJSONObject(i).toString());
                if (offer.has("icon")) {
                    offer.put("icon", baseUrl() + offer.getString("icon"));
                }
                offers.put(offer);
            }
            return new JSONObject().put("status", 1).put("type", type).put("page", page)
                    .put("total_page", totalPage).put("currency", data.getString("currency")).put("offers", offers);
        } catch (JSONException | IOException | IllegalArgumentException e) {
            return error("bad request: " + e.getMessage());
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", 0).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

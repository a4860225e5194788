// Stand-in for the WeChat API (no machine here reaches it): takes each sign-in code once for a token
// that it makes and keeps, and answers the user info of the tokens it issued.
// Run: java -cp target/classes wxapi.WxApiServer PORT APPID APPSECRET
package wxapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WxApiServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("WeChat API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, final String appId, final String appSecret) throws IOException {
        final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
        final Map<String, String> openIds = new ConcurrentHashMap<>(); // access_token -> openid
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String path = exchange.getRequestURI().getPath();
                String code = q.get("code"), openId = q.get("openid");
                String answer = "{\"errcode\":40066,\"errmsg\":\"invalid url\"}";
                if (path.equals("/sns/oauth2/access_token")) {
                    if (!appId.equals(q.get("appid")) || !appSecret.equals(q.get("secret"))
                            || !"authorization_code".equals(q.get("grant_type"))) {
                        answer = "{\"errcode\":40013,\"errmsg\":\"invalid appid, secret or grant_type\"}";
                    } else if (code == null || !usedCodes.add(code)) {
                        answer = "{\"errcode\":40163,\"errmsg\":\"code been used\"}";
                    } else {
                        String token = UUID.randomUUID().toString();
                        openId = UUID.nameUUIDFromBytes((appId + code).getBytes("UTF-8")).toString();
                        openIds.put(token, openId);
                        // The answer has no refresh_token, unlike WeChat's, and the token never
                        // expires here, although the answer says expires_in 7200.
                        answer = "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\"" + openId
                                + "\",\"scope\":\"snsapi_userinfo\"}";
                    }
                } else if (path.equals("/sns/userinfo")) {
                    // User info holds only openid and nickname, while WeChat's also carries
                    // further profile fields such as headimgurl.
                    answer = openId != null && openId.equals(openIds.get(q.get("access_token")))
                            ? "{\"openid\":\"" + openId + "\",\"nickname\":\"user-" + openId.substring(0, 8) + "\"}"
                            : "{\"errcode\":40001,\"errmsg\":\"invalid access_token\"}";
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}

/*
 * Stand-in for LinkedIn's sign-in service and v2 API (a sign-in service, not rebuilt here; plain
 * stand-in): the OAuth 2.0 authorisation, the access token and the member's v2/me and
 * v2/emailAddress, for the member signed in at LinkedIn. That member comes from its data file
 * (carbon.linkedin.member, default stubs/linkedin-member.json: id, localizedFirstName,
 * localizedLastName, emailAddress, picture) or signIn; with none, the authorisation is cancelled.
 * It answers under /linkedin/ on the backend stand-in's server, where the app's linkedin_base_url
 * points.
 */
package com.zalviren.carbon.stub.linkedin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the code, the redirect_uri it was issued with and the presence of a client_secret are
 * checked; unlike LinkedIn, grant_type and client_id are not looked at and any client_secret is
 * accepted.
 */
public class LinkedInService implements HttpHandler {

    public static final String MEMBER_PROPERTY = "carbon.linkedin.member";

    private volatile JsonObject member;
    /** Codes not yet traded (code -> member and redirect), and access tokens (token -> member). */
    private final Map<String, Object[]> codes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    public LinkedInService() throws IOException {
        Path data = Paths.get(System.getProperty(MEMBER_PROPERTY, "stubs/linkedin-member.json"));
        member = Files.exists(data) ? JsonParser.parseString(Files.readString(data)).getAsJsonObject() : null;
    }

    /** The member now signed in at LinkedIn (null: nobody). */
    public void signIn(JsonObject member) {
        this.member = member;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/linkedin/", "");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("oauth/v2/authorization")) {
            authorize(exchange, query);
        } else if (path.equals("oauth/v2/accessToken") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object[] granted = codes.remove(String.valueOf(body.get("code")));
            if (granted == null || !granted[1].equals(body.get("redirect_uri")) || body.get("client_secret") == null) {
                // LinkedIn answers a failed token request with error and error_description fields;
                // this stub sends its serviceErrorCode and message shape instead.
                reply(exchange, 400, error("invalid_request", "Unknown code, or another redirect_uri"));
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens stay valid until the process ends, whatever expires_in says, whereas
            // LinkedIn's stop working once they expire.
            tokens.put(token, (JsonObject) granted[0]);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("expires_in", 5184000);
            reply(exchange, 200, answer);
        } else {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JsonObject who = tokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (who == null) reply(exchange, 401, error("401", "Invalid access token"));
            else if (path.equals("v2/me")) reply(exchange, 200, me(who));
            else if (path.equals("v2/emailAddress")) reply(exchange, 200, email(who));
            else reply(exchange, 404, error("404", "No resource " + path));
        }
    }

    /** The signed-in member grants the app: the redirect carries a code, or the error of a cancelled sign-in. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        // Any client_id and any redirect_uri pass here; LinkedIn only accepts a registered client
        // and a redirect_uri on that client's list.
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            reply(exchange, 400, error("invalid_request", "client_id, redirect_uri and response_type=code are needed"));
            return;
        }
        String answer;
        JsonObject signedIn = member;
        if (signedIn == null) {
            answer = "error=user_cancelled_login&error_description=" + URLEncoder.encode("The member cancelled the sign-in", StandardCharsets.UTF_8);
        } else {
            String code = UUID.randomUUID().toString();
            codes.put(code, new Object[]{signedIn, redirect});
            answer = "code=" + code;
        }
        String state = query.get("state");
        if (state != null) answer += "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static JsonObject me(JsonObject member) {
        JsonObject me = new JsonObject();
        for (String name : new String[]{"id", "localizedFirstName", "localizedLastName"}) me.add(name, member.get(name));
        if (member.has("picture")) {
            JsonObject identifier = new JsonObject();
            identifier.add("identifier", member.get("picture"));
            JsonObject element = new JsonObject();
            element.add("identifiers", array(identifier));
            JsonObject image = new JsonObject();
            image.add("elements", array(element));
            JsonObject picture = new JsonObject();
            picture.add("displayImage~", image);
            me.add("profilePicture", picture);
        }
        return me;
    }

    private static JsonObject email(JsonObject member) {
        JsonObject handle = new JsonObject();
        handle.add("emailAddress", member.get("emailAddress"));
        JsonObject element = new JsonObject();
        element.add("handle~", handle);
        JsonObject answer = new JsonObject();
        answer.add("elements", array(element));
        return answer;
    }

    private static JsonArray array(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("serviceErrorCode", code);
        error.addProperty("message", message);
        return error;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

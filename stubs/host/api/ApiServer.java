/*
 * Stand-in for the app's API server (Constants.API_URL, and the images under Constants.BASE_URL),
 * which can't be had here. A small working replacement on the JDK's HTTP server: its state lives
 * in memory, seeded from seed.json beside this file, and every reply is computed from that state.
 * It listens on a free loopback port; point the app at url() through Constants.BASE_URL and
 * Constants.API_URL.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

    static final String SEED = "stubs/host/api/seed.json";
    static final String API = "/api2/";
    static final String[] MEDALS = {"Diamond", "Platina", "Gold", "Silver", "Bronze", "Honour"};
    static final String[] MEDAL_KEYS = {"diamond", "platinum", "gold", "silver", "bronze", "honour"};
    static final int PAGE_LIMIT = 20;

    /** Every path asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final String apiKey;
    private final JSONObject state;
    private final HttpServer server;
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** A refused call: its status, and the code of {"error":{"code":N}}. */
    static class Refusal extends Exception {
        final int status;
        final int code;
        final String message;

        Refusal(int status, int code, String message) {
            this.status = status;
            this.code = code;
            this.message = message;
        }
    }

    public ApiServer(String apiKey) throws IOException, JSONException {
        this.apiKey = apiKey;
        dates.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        // An open comic's deadline is given in hours from now.
        for (JSONObject comic : list("comics")) {
            if (comic.has("ends_in_hours")) {
                String end = dates.format(new Date(System.currentTimeMillis() + comic.getLong("ends_in_hours") * 3600000L));
                comic.put("end_date", end).put("rel_end_date", end);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live record of a user, or null. */
    public synchronized JSONObject user(String email) throws JSONException {
        return find("users", "email", email);
    }

    /** The live record of a comic, or null. */
    public synchronized JSONObject comic(int id) throws JSONException {
        return find("comics", "id", id);
    }

    /** A copy of the votes, in the order they came. */
    public synchronized JSONArray votes() throws JSONException {
        return new JSONArray(state.getJSONArray("votes").toString());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(path);
        try {
            if (!path.startsWith(API)) {
                send(exchange, 200, "image/png", image(path));
                return;
            }
            String[] parts = path.substring(API.length()).split("/", -1);
            if (parts.length < 3 || !parts[1].equals(md5(md5(parts[2] + apiKey) + parts[2]))) {
                throw new Refusal(403, 0, "wrong key");
            }
            List<String> args = new ArrayList<String>();
            for (int i = 3; i < parts.length; i++) {
                args.add(URLDecoder.decode(parts[i], "UTF-8"));
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, call(parts[0], args, form, exchange));
        } catch (Refusal r) {
            try {
                JSONObject error = new JSONObject().put("code", r.code);
                if (r.message != null) {
                    error.put("message", r.message);
                }
                reply(exchange, r.status, new JSONObject().put("error", error));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject call(String task, List<String> args, Map<String, String> form, HttpExchange exchange) throws Refusal, JSONException {
        switch (task) {
            case "login":
                return new JSONObject().put("User", account(user(exchange)));
            case "lostPassword":
            case "sendActivation":
                known(form.get("email"));
                return new JSONObject().put("response", "mail sent");
            case "createAccount":
                return createAccount(form);
            case "agreement":
                return new JSONObject().put("agreement", state.getString("agreement"));
            case "getSubscribedDomains":
                return subscribedDomains(user(exchange));
            case "subscribe":
            case "unsubscribe":
                return subscription(user(exchange), task.equals("subscribe"), form.get("domain_id"));
            case "searchDomains":
                return searchDomains(args);
            case "suggestions":
                return suggestions(user(exchange));
            case "getLatestComic":
                return latestComic(number(args, 0));
            case "getActiveComicEntries":
                return activeEntries(user(exchange), number(args, 0), number(args, 1));
            case "addVote":
                return addVote(user(exchange), form);
            case "validateComicEntry":
            case "fillComicEntryAfterValidate":
                return addEntry(user(exchange), form, task.equals("validateComicEntry"));
            case "getArchive":
                return archive(number(args, 0), number(args, 1), number(args, 2));
            case "getComic":
                return comicEntries(number(args, 0));
            case "getMedal":
                return medal(user(exchange), number(args, 0));
            case "getRanking":
                return ranking(number(args, 0));
            case "getMyAccount":
                return new JSONObject().put("User", account(user(exchange)));
            case "editAccount":
                return editAccount(user(exchange), form);
            case "addAndroidDevice":
                user(exchange).append("devices", form.get("regId"));
                return new JSONObject().put("response", "device saved");
            default:
                throw new Refusal(404, 0, "unknown task " + task);
        }
    }

    /** The user whose Basic credentials came with the request: 401 code 1 when wrong, code 2 when not activated. */
    private JSONObject user(HttpExchange exchange) throws Refusal, JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Refusal(401, 1, null);
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JSONObject user = find("users", "email", credentials[0]);
        if (user == null || credentials.length < 2 || !user.getString("password").equals(credentials[1])) {
            throw new Refusal(401, 1, null);
        }
        if (!user.getBoolean("activated")) {
            throw new Refusal(401, 2, null);
        }
        return user;
    }

    private JSONObject known(String email) throws Refusal, JSONException {
        JSONObject user = find("users", "email", email);
        if (user == null) {
            throw new Refusal(404, 1, null);
        }
        return user;
    }

    private JSONObject account(JSONObject user) throws JSONException {
        return new JSONObject()
                .put("name", user.getString("name"))
                .put("email", user.getString("email"))
                .put("birthday", user.opt("birthday"))
                .put("avatar", user.getString("avatar"));
    }

    private JSONObject createAccount(Map<String, String> form) throws Refusal, JSONException {
        String name = form.get("username");
        String email = form.get("email");
        if (find("users", "email", email) != null || find("users", "name", name) != null) {
            throw new Refusal(400, 1, "e-mail or username exists");
        }
        state.getJSONArray("users").put(new JSONObject()
                .put("name", name)
                .put("email", email)
                .put("password", form.get("password"))
                .put("activated", false)
                .put("birthday", JSONObject.NULL)
                .put("avatar", "/img/avatars/" + name + ".png")
                .put("created", dates.format(new Date()))
                .put("subscriptions", new JSONArray()));
        return new JSONObject().put("response", "account created");
    }

    private JSONObject editAccount(JSONObject user, Map<String, String> form) throws Refusal, JSONException {
        String password = form.get("password");
        if (password == null || password.isEmpty() || !password.equals(form.get("password_again"))) {
            throw new Refusal(400, 1, "passwords differ");
        }
        JSONObject other = find("users", "email", form.get("email"));
        if (other != null && other != user) {
            throw new Refusal(400, 2, "e-mail exists");
        }
        String birthday;
        try {
            birthday = LocalDate.parse(form.get("birthday"), DateTimeFormatter.ofPattern("y-M-d")).toString();
        } catch (RuntimeException e) {
            throw new Refusal(400, 3, "birthday is not a date");
        }
        user.put("email", form.get("email")).put("birthday", birthday).put("password", password);
        return new JSONObject().put("User", account(user));
    }

    private JSONObject domain(JSONObject domain) throws JSONException {
        return new JSONObject().put("id", domain.getInt("id")).put("name", domain.getString("name")).put("logo", domain.getString("logo"));
    }

    private boolean subscribed(JSONObject user, int domainId) throws JSONException {
        JSONArray subscriptions = user.getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            if (subscriptions.getInt(i) == domainId) {
                return true;
            }
        }
        return false;
    }

    private JSONObject subscribedDomains(JSONObject user) throws JSONException {
        JSONArray domains = new JSONArray();
        for (JSONObject domain : list("domains")) {
            if (subscribed(user, domain.getInt("id"))) {
                domains.put(domain(domain));
            }
        }
        return new JSONObject().put("domains", domains);
    }

    private JSONObject subscription(JSONObject user, boolean subscribe, String domainId) throws Refusal, JSONException {
        JSONObject domain = domainId == null ? null : find("domains", "id", Integer.parseInt(domainId));
        if (domain == null) {
            throw new Refusal(404, 0, "unknown domain");
        }
        int id = domain.getInt("id");
        JSONArray old = user.getJSONArray("subscriptions");
        JSONArray subscriptions = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            if (old.getInt(i) != id) {
                subscriptions.put(old.getInt(i));
            }
        }
        if (subscribe) {
            subscriptions.put(id);
        }
        user.put("subscriptions", subscriptions);
        return subscribedDomains(user);
    }

    /** args: text (empty matches all), category, location; "All" matches every category or location. 404 when none match. */
    private JSONObject searchDomains(List<String> args) throws Refusal, JSONException {
        String text = args.size() > 0 ? args.get(0).toLowerCase() : "";
        String category = args.size() > 1 ? args.get(1) : "All";
        String location = args.size() > 2 ? args.get(2) : "All";
        JSONArray domains = new JSONArray();
        for (JSONObject domain : list("domains")) {
            if (domain.getString("name").toLowerCase().contains(text)
                    && (category.equals("All") || category.equals(domain.getString("category")))
                    && (location.equals("All") || location.equals(domain.getString("location")))) {
                domains.put(domain(domain));
            }
        }
        return found(domains);
    }

    /** The domains found; 404 when there are none. */
    private JSONObject found(JSONArray domains) throws Refusal, JSONException {
        if (domains.length() == 0) {
            throw new Refusal(404, 0, "no domains found");
        }
        return new JSONObject().put("domains", domains);
    }

    private JSONObject suggestions(JSONObject user) throws Refusal, JSONException {
        JSONArray domains = new JSONArray();
        for (JSONObject domain : list("domains")) {
            if (!subscribed(user, domain.getInt("id"))) {
                domains.put(domain(domain));
            }
        }
        return found(domains);
    }

    private boolean closed(JSONObject comic) throws JSONException {
        return comic.getString("end_date").compareTo(dates.format(new Date())) <= 0;
    }

    private List<JSONObject> comics(int domainId, boolean closed) throws JSONException {
        List<JSONObject> comics = new ArrayList<JSONObject>();
        for (JSONObject comic : list("comics")) {
            if (comic.getInt("domain") == domainId && closed(comic) == closed) {
                comics.add(comic);
            }
        }
        // newest first
        comics.sort((a, b) -> b.optString("end_date").compareTo(a.optString("end_date")));
        return comics;
    }

    private JSONObject openComic(int domainId) throws Refusal, JSONException {
        List<JSONObject> open = comics(domainId, false);
        if (open.isEmpty()) {
            throw new Refusal(404, 0, "no open comic");
        }
        return open.get(0);
    }

    /** An entry's SVG: the one sent with it, else the comic's with the caption in its text element. */
    private String svg(JSONObject comic, JSONObject entry) throws JSONException {
        if (entry.has("svg")) {
            return entry.getString("svg");
        }
        String caption = entry.getString("content").replace("&", "&amp;").replace("<", "&lt;");
        return comic.getString("svg").replace("</text>", caption + "</text>");
    }

    private JSONObject name(String name) throws JSONException {
        return new JSONObject().put("name", name);
    }

    private JSONObject medalOf(JSONObject entry) throws JSONException {
        return entry.isNull("medal") ? null : name(entry.getString("medal"));
    }

    private JSONArray bestVoter(JSONObject comic) throws JSONException {
        JSONArray voters = new JSONArray();
        if (!comic.isNull("bestVoter")) {
            voters.put(new JSONObject().put("User", name(comic.getString("bestVoter"))));
        }
        return voters;
    }

    private JSONObject latestComic(int domainId) throws Refusal, JSONException {
        List<JSONObject> open = comics(domainId, false);
        List<JSONObject> closed = comics(domainId, true);
        if (open.isEmpty() && closed.isEmpty()) {
            throw new Refusal(404, 0, "no comic");
        }
        JSONObject comic = open.isEmpty() ? closed.get(0) : open.get(0);
        JSONArray entries = new JSONArray();
        if (closed(comic)) {
            for (JSONObject entry : entries(comic)) {
                JSONObject medal = medalOf(entry);
                entries.put(new JSONObject()
                        .put("svg", svg(comic, entry))
                        .put("user", name(entry.getString("user")))
                        .put("medal", medal == null ? JSONObject.NULL : new JSONObject().put("0", new JSONObject().put("Medal", medal))));
            }
        }
        return new JSONObject().put("comic", new JSONObject()
                .put("id", comic.getInt("id"))
                .put("fill_enabled", comic.getBoolean("fill_enabled"))
                .put("rel_end_date", comic.getString("rel_end_date"))
                .put("end_date", comic.getString("end_date"))
                .put("svg", comic.getString("svg"))
                .put("comicEntries", entries)
                .put("bestVoter", bestVoter(comic)));
    }

    private List<JSONObject> entries(JSONObject comic) throws JSONException {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (int i = 0; i < comic.getJSONArray("entries").length(); i++) {
            entries.add(comic.getJSONArray("entries").getJSONObject(i));
        }
        return entries;
    }

    private boolean voted(JSONObject user, int entryId) throws JSONException {
        for (JSONObject vote : list("votes")) {
            if (vote.getString("user").equals(user.getString("name")) && vote.getInt("entry") == entryId) {
                return true;
            }
        }
        return false;
    }

    /** Up to limit entries of the open comic that the user neither wrote nor voted on. */
    private JSONObject activeEntries(JSONObject user, int domainId, int limit) throws Refusal, JSONException {
        JSONObject comic = openComic(domainId);
        JSONArray entries = new JSONArray();
        int left = 0;
        for (JSONObject entry : entries(comic)) {
            if (entry.getString("user").equals(user.getString("name")) || voted(user, entry.getInt("id"))) {
                continue;
            }
            if (entries.length() < limit) {
                entries.put(new JSONObject().put("id", entry.getInt("id")).put("svg", svg(comic, entry)).put("content", entry.getString("content")));
            } else {
                left++;
            }
        }
        return new JSONObject()
                .put("comic", new JSONObject().put("id", comic.getInt("id")).put("comicEntries", entries))
                .put("nextlink", left > 0 ? "getActiveComicEntries/" + domainId + "/" + limit + "/" : JSONObject.NULL);
    }

    private JSONObject addVote(JSONObject user, Map<String, String> form) throws Refusal, JSONException {
        JSONObject comic = openComic(Integer.parseInt(form.get("domainId")));
        int entryId = Integer.parseInt(form.get("comicEntryId"));
        if (find(entries(comic), "id", entryId) == null) {
            throw new Refusal(404, 0, "unknown entry");
        }
        state.getJSONArray("votes").put(new JSONObject()
                .put("user", user.getString("name"))
                .put("entry", entryId)
                .put("value", Integer.parseInt(form.get("voteValue"))));
        return new JSONObject().put("response", "vote saved");
    }

    /** A caption with only its letters and digits, in lower case. */
    private String plain(String caption) {
        return caption.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private JSONObject addEntry(JSONObject user, Map<String, String> form, boolean validate) throws Refusal, JSONException {
        JSONObject comic = comic(Integer.parseInt(form.get("comicId")));
        if (comic == null || comic.getInt("domain") != Integer.parseInt(form.get("domainId"))) {
            throw new Refusal(404, 0, "unknown comic");
        }
        if (closed(comic)) {
            throw new Refusal(400, 0, "deadline passed");
        }
        String content = form.get("content");
        if (content == null || content.trim().isEmpty()) {
            throw new Refusal(400, 2, "empty");
        }
        int mine = 0;
        for (JSONObject entry : entries(comic)) {
            if (entry.getString("user").equals(user.getString("name"))) {
                mine++;
            }
        }
        if (mine >= state.getInt("entryLimit")) {
            throw new Refusal(400, 3, "limit reached");
        }
        for (JSONObject entry : entries(comic)) {
            if (entry.getString("content").equals(content)) {
                throw new Refusal(400, 4, "exists");
            }
        }
        if (validate) {
            for (JSONObject entry : entries(comic)) {
                if (plain(entry.getString("content")).equals(plain(content))) {
                    throw new Refusal(400, 5, entry.getString("content"));
                }
            }
        }
        int id = 0;
        for (JSONObject other : list("comics")) {
            for (JSONObject entry : entries(other)) {
                id = Math.max(id, entry.getInt("id"));
            }
        }
        comic.getJSONArray("entries").put(new JSONObject()
                .put("id", id + 1)
                .put("user", user.getString("name"))
                .put("content", content)
                .put("svg", form.get("svg"))
                .put("medal", JSONObject.NULL));
        return new JSONObject().put("response", "entry saved");
    }

    private JSONObject archive(int domainId, int perPage, int page) throws JSONException {
        List<JSONObject> closed = comics(domainId, true);
        perPage = Math.min(perPage, PAGE_LIMIT);
        JSONArray comics = new JSONArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(closed.size(), page * perPage); i++) {
            JSONObject comic = closed.get(i);
            JSONArray entries = new JSONArray();
            for (JSONObject entry : entries(comic)) {
                JSONObject medal = medalOf(entry);
                entries.put(new JSONObject()
                        .put("svg", svg(comic, entry))
                        .put("medal", new JSONObject()
                                .put("User", name(entry.getString("user")))
                                .put("Medal", medal == null ? JSONObject.NULL : medal)));
            }
            comics.put(new JSONObject()
                    .put("id", comic.getInt("id"))
                    .put("end_date", comic.getString("end_date"))
                    .put("bestVoter", bestVoter(comic))
                    .put("comicEntries", entries));
        }
        return new JSONObject().put("comics", comics);
    }

    private JSONObject comicEntries(int comicId) throws Refusal, JSONException {
        JSONObject comic = comic(comicId);
        if (comic == null) {
            throw new Refusal(404, 0, "unknown comic");
        }
        JSONArray entries = new JSONArray();
        for (JSONObject entry : entries(comic)) {
            JSONObject medal = medalOf(entry);
            entries.put(new JSONObject()
                    .put("svg", svg(comic, entry))
                    .put("user", name(entry.getString("user")))
                    .put("medal", new JSONObject().put("Medal", medal == null ? JSONObject.NULL : medal)));
        }
        return new JSONObject().put("comic", new JSONObject().put("comicEntries", entries));
    }

    /** A user's medal counts in a domain's closed comics, in MEDALS order, then the times best voter. */
    private int[] medals(String name, int domainId) throws JSONException {
        int[] counts = new int[MEDALS.length + 1];
        for (JSONObject comic : comics(domainId, true)) {
            for (JSONObject entry : entries(comic)) {
                JSONObject medal = medalOf(entry);
                if (medal != null && entry.getString("user").equals(name)) {
                    for (int m = 0; m < MEDALS.length; m++) {
                        if (MEDALS[m].equals(medal.getString("name"))) {
                            counts[m]++;
                        }
                    }
                }
            }
            if (name.equals(comic.optString("bestVoter"))) {
                counts[MEDALS.length]++;
            }
        }
        return counts;
    }

    private JSONObject counts(int[] counts, String visionaryKey) throws JSONException {
        JSONObject medals = new JSONObject();
        for (int m = 0; m < MEDALS.length; m++) {
            medals.put(MEDAL_KEYS[m], counts[m]);
        }
        return medals.put(visionaryKey, counts[MEDALS.length]);
    }

    private JSONObject medal(JSONObject user, int domainId) throws JSONException {
        return new JSONObject()
                .put("user", new JSONObject()
                        .put("name", user.getString("name"))
                        .put("avatar", user.getString("avatar"))
                        .put("created", user.getString("created")))
                .put("medals", counts(medals(user.getString("name"), domainId), "visionary-voter"));
    }

    /** Everyone with a medal or a best-voter title in the domain, the best first. */
    private JSONObject ranking(int domainId) throws JSONException {
        List<JSONObject> users = new ArrayList<JSONObject>();
        final Map<JSONObject, int[]> counts = new HashMap<JSONObject, int[]>();
        for (JSONObject user : list("users")) {
            int[] c = medals(user.getString("name"), domainId);
            int sum = 0;
            for (int n : c) {
                sum += n;
            }
            if (sum > 0) {
                users.add(user);
                counts.put(user, c);
            }
        }
        users.sort((a, b) -> {
            for (int m = 0; m <= MEDALS.length; m++) {
                if (counts.get(a)[m] != counts.get(b)[m]) {
                    return counts.get(b)[m] - counts.get(a)[m];
                }
            }
            return 0;
        });
        JSONArray ranking = new JSONArray();
        for (JSONObject user : users) {
            ranking.put(new JSONObject()
                    .put("name", user.getString("name"))
                    .put("avatar", user.getString("avatar"))
                    .put("medals", counts(counts.get(user), "visionary")));
        }
        return new JSONObject().put("ranking", ranking);
    }

    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray array = state.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject find(String key, String field, Object value) throws JSONException {
        return find(list(key), field, value);
    }

    private JSONObject find(List<JSONObject> list, String field, Object value) throws JSONException {
        for (JSONObject item : list) {
            if (String.valueOf(item.opt(field)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    private int number(List<String> args, int index) throws Refusal {
        try {
            return Integer.parseInt(args.get(index));
        } catch (RuntimeException e) {
            throw new Refusal(400, 0, "bad argument " + index);
        }
    }

    private Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
            }
        }
        return form;
    }

    /** A small square PNG in a colour of its own for each path. */
    private byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

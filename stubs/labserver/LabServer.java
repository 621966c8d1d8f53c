/*
 * Stand-in for the lab's REST server, which can't be had. It answers, from a plain JSON data file,
 * the paths that the REST DAOs (fr.raldario.core.dao.rest, fr.raldario.thuit_core.dao.rest) call,
 * with the same statuses, headers and ListResponse bodies. It works on JSON trees, not on the
 * app's beans, and keeps every change in memory for the life of the server.
 */
package labserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves {@code /{labo}/{any API prefix}/{DAO path}} on 127.0.0.1. The labo segment picks a lab
 * of the data file; credentials are HTTP Basic (mnemonic and password of a sampler or driver of
 * that lab). Every response carries a {@code Date} header, which the login compares with the
 * device clock.
 * <p>
 * Data file: {@code {"labs": {"<labo>": {"<collection>": [records...], "files": {"<enclosure
 * stringPK>": "<base64>"}, "aesPdf": "<base64>"}}}}. Records are the beans' JSON; a nested
 * {@code {"$ref": "collection/stringPK"}} stands for that record. A text
 * {@code "@today[+-days][ HH:mm]"} is a date relative to the day the server starts: with a time it
 * becomes a UTC date-time {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} (the time being local), without one
 * a date {@code yyyy-MM-dd}. Each record's {@code dateM} is its last-modified time.
 */
public final class LabServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern RELATIVE = Pattern.compile("@today([+-]\\d+)?(?: (\\d{1,2}):(\\d{2}))?");
    /** Collections whose records can log in; their passwords never leave the server. */
    private static final List<String> LOGINS = Arrays.asList("samplers", "drivers");
    /** Fields a private-sales account must have. */
    private static final List<String> ACCOUNT_FIELDS = Arrays.asList("login", "name", "firstName", "adr1", "postCode", "town", "phonePersonal", "phonePortable");

    private final HttpServer server;
    private final Map<String, Lab> labs = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();

    private LabServer(final int port, final Path data) throws IOException {
        final Instant now = Instant.now();
        final Iterator<Map.Entry<String, JsonNode>> it = MAPPER.readTree(data.toFile()).path("labs").fields();
        while (it.hasNext()) {
            final Map.Entry<String, JsonNode> entry = it.next();
            labs.put(entry.getKey(), new Lab((ObjectNode) relative(entry.getValue()), now));
        }
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port port, 0 for a free one
     * @param data data file
     */
    public static LabServer start(final int port, final Path data) throws IOException {
        return new LabServer(port, data);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * {@code LabServer [port [data file]]}; else the system properties {@code labserver.port}
     * (default 18080) and {@code labserver.data} (default stubs/labserver/data.json).
     */
    public static void main(final String[] args) throws IOException {
        final int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("labserver.port", "18080"));
        final Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty("labserver.data", "stubs/labserver/data.json"));
        final LabServer server = start(port, data);
        System.out.println("Lab server on http://127.0.0.1:" + server.port() + "/{labo}/..., labs " + server.labs.keySet());
    }

    /* ------------------------------------------------------------------ */
    /* Routes                                                             */
    /* ------------------------------------------------------------------ */

    private void routes() {
        // Logins and users
        route("GET", "sampler/connect", c -> connect(c, "samplers"));
        route("GET", "user/connect", c -> connect(c, c.lab.get("samplers").contains(c.user) ? "samplers" : "drivers"));
        route("GET", "sampler/search/{k}", search("samplers", by("stringPK"), true));
        route("PUT", "sampler/update/{k}", update("samplers", "stringPK"));
        route("PUT", "user/update/{k}", c -> update(find(c.lab.get("samplers"), "stringPK", c.key()) != null ? "samplers" : "drivers", "stringPK").handle(c));
        route("GET", "driver/search/{k}", search("drivers", by("stringPK"), true));
        route("PUT", "driver/update/{k}", update("drivers", "stringPK"));
        route("GET", "autoLogin/search/{k}", search("autoLogins", by("samplerId"), true));
        // Parameters
        route("GET", "applicationParams/search/application/{k}", search("applicationParams", by("application"), true));
        route("GET", "passerelleParams/search", search("passerelleParams", c -> r -> true, true));
        route("POST", "samplerPasserelle/add", c -> account(c, this::addSamplerPasserelle));
        route("PUT", "samplerPasserelle/update/{k}", c -> account(c, update("samplerPasserelles", "stringPK")));
        route("GET", "samplerPasserelle/search/sampler/{k}", search("samplerPasserelles", by("stringPK"), true));
        // Appointments and patients
        route("GET", "appointment/search/sampler/{k}", search("appointments", by("samplerId"), false));
        // Past visits already sampled, whose prescription can be renewed: the app stores them as over.
        route("GET", "appointment/search/renewable/patient/{k}", search("appointments", c -> r -> c.key().equals(text(r, "patient.stringPK"))
                && r.hasNonNull("dateSample") && r.path("prescription").path("numberRenewal").asInt() > 0, false));
        route("GET", "appointment/search/{k}", search("appointments", by("stringPK"), true));
        route("POST", "appointment/add", add("appointments", "samplerId"));
        route("PUT", "appointment/update/{k}", update("appointments", "stringPK"));
        route("DELETE", "appointment/delete/{k}", this::delete);
        route("GET", "patient/search/sampler/{k}", search("patients", c -> r -> patientsOf(c.lab, c.key()).contains(text(r, "stringPK")), false));
        route("POST", "patient/add/externalPK", this::addPatient);
        route("PUT", "patient/update/externalPK/{k}", update("patients", "externalPk"));
        // A key no patient has is refused, as the server refuses it.
        route("GET", "patient/search/externalPK/{k}", c -> find(c.lab.get("patients"), "externalPk", c.key()) == null ? new Reply(404, null, null)
                : search("patients", by("externalPk"), true).handle(c));
        route("GET", "patientSampler/search/sampler/{k}", search("patientSamplers", by("sampler.stringPK"), false));
        // Tours and racings
        route("GET", "tour/search", search("tours", c -> r -> c.user.path("stringPK").asText().equals(text(r, "driver.stringPK")), false));
        route("GET", "tour/search/traction/{k}", search("tours", by("racingId"), false));
        route("POST", "tour/add", add("tours", null));
        route("POST PUT", "tour/update/{k}", update("tours", "stringPK"));
        route("GET", "racing/search", search("racings", c -> r -> true, false));
        route("GET", "racing/search/{k}", search("racings", by("stringPK"), true));
        route("GET", "vehicle/search", search("vehicles", c -> r -> true, false));
        // Reference data
        route("GET", "enterprise/search", search("enterprises", c -> r -> true, false));
        route("GET", "enterprise/search/entityType/{k}", search("enterprises", by("entityType"), false));
        route("GET", "establishmentSample/search", search("establishmentSamples", c -> r -> true, false));
        route("GET", "establishmentSample/search/alternateSampler/{k}", search("establishmentSamples", c -> r -> alternates(c.lab, c.key()).contains(text(r, "stringPK")), false));
        route("GET", "establishmentSample/search/{k}", search("establishmentSamples", by("stringPK"), true));
        route("GET", "catalog/search/type/{k}", search("catalogs", by("type"), false));
        route("GET", "catalog/search/types/{k}", search("catalogs", c -> r -> Arrays.asList(c.key().split("#")).contains(text(r, "type")), false));
        route("GET", "catalog/search/{k}", search("catalogs", by("stringPK"), true));
        route("GET", "biologyAnalysis/search/laboratory/{k}", search("biologyAnalyses", by("laboratoryPk"), false));
        route("GET", "color/search", search("colors", c -> r -> true, false));
        route("GET", "contener/search", search("conteners", c -> r -> true, false));
        route("GET", "medication/search", search("medications", c -> r -> true, false));
        route("GET", "article/search", search("articles", c -> r -> true, false));
        // The app lists exactly this answer, so it is always the account's discounts in full.
        route("GET", "discount/search/{k}", search("discounts", by("externalPk"), true));
        route("GET", "video/search", search("videos", c -> r -> true, false));
        route("GET", "videoSeen/search", search("videoSeen", c -> r -> c.user.path("stringPK").asText().equals(text(r, "samplerId")), false));
        route("POST", "videoSeen/add", add("videoSeen", "samplerId"));
        // Sampler's own records
        route("GET", "analysisResultHeader/search/sampler/{k}", search("analysisResultHeaders", by("samplerId"), false));
        route("GET", "aes/search/pdf", this::aesPdf);
        route("GET", "aes/search/{k}", search("aes", by("samplerId"), false));
        route("POST", "order/add", add("orders", "samplerId"));
        route("GET", "order/search/sampler/{k}", search("orders", by("samplerId"), false));
        route("GET", "entityComment/search/sampler/{k}", search("entityComments", by("samplerId"), false));
        // Facts, enclosures and logs
        route("POST", "fact/add", add("facts", null));
        route("PUT", "fact/update/{k}", update("facts", "stringPK"));
        route("GET", "fact/search/multiPhotos/sampler/{k}", search("facts",
                c -> r -> patientsOf(c.lab, c.key()).contains(text(r, "entityPk")) && r.path("enclosure").isObject(), false));
        route("GET", "fact/search/multiPhotos/appointment/{a}/patient/{p}", search("facts", c -> r -> c.vars.get("p").equals(text(r, "entityPk"))
                && ("0".equals(c.vars.get("a")) || c.vars.get("a").equals(text(r, "fatherId"))) && r.path("enclosure").isObject(), false));
        route("POST", "enclosure/add/file", this::upload);
        // An appointment is a fact too, whose enclosure is its prescription.
        route("GET", "enclosure/search/file/fact/{k}", c -> {
            final ObjectNode appointment = find(c.lab.get("appointments"), "stringPK", c.key());
            return file(c, appointment != null ? text(appointment, "prescription.stringPK") : text(find(c.lab.get("facts"), "stringPK", c.key()), "enclosure.stringPK"));
        });
        route("GET", "enclosure/search/file/{k}", c -> file(c, c.key()));
        route("POST", "log/add", c -> {
            c.lab.logs.add(multipartFile(c)[1]);
            return new Reply(204, null, null);
        });
    }

    private void route(final String methods, final String pattern, final Handler handler) {
        routes.add(new Route(Arrays.asList(methods.split(" ")), pattern.split("/"), handler));
    }

    /** The caller's own record when it belongs to the collection, else an empty list. */
    private static Reply connect(final Call c, final String collection) {
        final List<ObjectNode> users = new ArrayList<>();
        if (c.lab.get(collection).contains(c.user)) {
            users.add(c.user);
        }
        return list(c.lab, collection, users, users.size(), null);
    }

    /** Filter on one property (dotted path) of the resolved record, equal to the path's key. */
    private static Filter by(final String property) {
        return c -> r -> c.key().equals(text(r, property));
    }

    /**
     * Search: records that pass the filter. Lookups (by the record's own key, or single-record
     * parameters, which the DAOs expect to always get back) ignore If-Modified-Since; lists leave
     * out what did not change after it (in whole seconds, as HTTP dates go). The newest dateM goes
     * back as lastUpdateDate, which the app sends back as If-Modified-Since: when it is of the
     * current second, a second earlier, so that a change later in that second is not left out.
     * {@code position}/{@code quantity} page the result and {@code size} is the total.
     */
    private Handler search(final String collection, final Filter filter, final boolean lookup) {
        return c -> {
            final Predicate<JsonNode> predicate = filter.of(c);
            final List<ObjectNode> matched = new ArrayList<>();
            for (ObjectNode record : c.lab.get(collection)) {
                if (predicate.test(resolve(c.lab, collection, record))) {
                    matched.add(record);
                }
            }
            String newest = newest(matched);
            if (newest != null && Instant.parse(newest).getEpochSecond() >= Instant.now().getEpochSecond()) {
                newest = DATE_TIME.format(Instant.parse(newest).minusSeconds(1));
            }
            final Instant since = lookup ? null : httpDate(c.headers.getFirst("If-Modified-Since"));
            if (since != null) {
                matched.removeIf(r -> r.hasNonNull("dateM") && Instant.parse(r.get("dateM").asText()).getEpochSecond() <= since.getEpochSecond());
            }
            List<ObjectNode> page = matched;
            if (c.query.containsKey("position") && c.query.containsKey("quantity")) {
                final int from = Math.min(matched.size(), Integer.parseInt(c.query.get("position")));
                final int quantity = Integer.parseInt(c.query.get("quantity"));
                page = matched.subList(from, quantity > 0 ? Math.min(matched.size(), from + quantity) : matched.size());
            }
            return list(c.lab, collection, page, matched.size(), newest);
        };
    }

    /** Add: a new server key, the record kept; {@code owner}, when missing, is the caller. */
    private Handler add(final String collection, final String owner) {
        return c -> {
            final ObjectNode record = body(c);
            if (owner != null && !record.hasNonNull(owner)) {
                record.set(owner, c.user.get("stringPK"));
            }
            record.put("stringPK", c.lab.key());
            return store(c, collection, record, null);
        };
    }

    /** Update: the record whose {@code property} is the path's key is replaced by the body. */
    private Handler update(final String collection, final String property) {
        return c -> {
            final ObjectNode old = find(c.lab.get(collection), property, c.key());
            return old == null ? new Reply(404, null, null) : store(c, collection, body(c), old);
        };
    }

    private Reply delete(final Call c) {
        final ObjectNode old = find(c.lab.get("appointments"), "stringPK", c.key());
        if (old == null) {
            return new Reply(404, null, null);
        }
        c.lab.get("appointments").remove(old);
        return new Reply(204, null, null);
    }

    /** A patient is added once per external key; adding it again replaces it. */
    private Reply addPatient(final Call c) throws IOException {
        final ObjectNode record = body(c);
        final ObjectNode old = find(c.lab.get("patients"), "externalPk", text(record, "externalPk"));
        if (old == null) {
            record.put("stringPK", c.lab.key());
        }
        return store(c, "patients", record, old);
    }

    /** A sampler's private-sales account is keyed by the sampler itself (one per sampler); its private-sales key is VP-{sampler}. */
    private Reply addSamplerPasserelle(final Call c) throws IOException {
        final ObjectNode record = body(c);
        record.set("stringPK", c.user.get("stringPK"));
        record.put("vpPk", "VP-" + c.user.get("stringPK").asText());
        return store(c, "samplerPasserelles", record, find(c.lab.get("samplerPasserelles"), "stringPK", c.user.get("stringPK").asText()));
    }

    /**
     * A private-sales account lacking one of the fields its form asks is refused as the server
     * refuses it: status 500 and an error body whose message names the field.
     */
    private static Reply account(final Call c, final Handler handler) throws IOException {
        final ObjectNode record = body(c);
        for (String field : ACCOUNT_FIELDS) {
            final String value = text(record, field);
            if (value == null || value.trim().isEmpty()) {
                final ObjectNode error = MAPPER.createObjectNode().put("status", 500).put("message", "Le champ " + field + " est obligatoire.");
                return new Reply(500, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(error));
            }
        }
        return handler.handle(c);
    }

    /**
     * Keeps a new or replacing record: nested beans without a server key get one, enclosures take
     * the file uploaded under their link or file name, dateM becomes now, a new record's creator
     * (userC) is the caller. A replaced record keeps its key, creation date, creator, owner and
     * password.
     */
    private Reply store(final Call c, final String collection, final ObjectNode record, final ObjectNode old) {
        final List<ObjectNode> records = c.lab.get(collection);
        record.remove("password");
        if (old != null) {
            record.set("stringPK", old.get("stringPK"));
            for (String kept : Arrays.asList("dateC", "userC", "samplerId", "password")) {
                if (!record.hasNonNull(kept) && old.hasNonNull(kept)) {
                    record.set(kept, old.get(kept));
                }
            }
            records.set(records.indexOf(old), record);
        } else {
            record.set("userC", c.user.get("stringPK"));
            records.add(record);
        }
        c.lab.keys(record);
        c.lab.claim(record);
        final String now = DATE_TIME.format(Instant.now());
        if (!record.hasNonNull("dateC")) {
            record.put("dateC", now);
        }
        record.put("dateM", now);
        return list(c.lab, collection, Arrays.asList(record), 1, now);
    }

    /** The AES PDF, unless the caller already has it (If-None-Match holds its MD5). */
    private Reply aesPdf(final Call c) {
        if (c.lab.aesPdf == null) {
            return new Reply(404, null, null);
        }
        final String etag = md5(c.lab.aesPdf);
        final String match = c.headers.getFirst("If-None-Match");
        final Reply reply = match != null && match.replace("\"", "").equals(etag) ? new Reply(304, null, null) : new Reply(200, "application/pdf", c.lab.aesPdf);
        reply.headers.put("ETag", "\"" + etag + "\"");
        return reply;
    }

    /** Multipart upload of one file, kept under its name until an enclosure claims it. */
    private Reply upload(final Call c) {
        final byte[][] file = multipartFile(c);
        c.lab.uploads.put(new String(file[0], StandardCharsets.UTF_8), file[1]);
        return new Reply(204, null, null);
    }

    private Reply file(final Call c, final String enclosure) {
        final byte[] content = enclosure == null ? null : c.lab.files.get(enclosure);
        return content == null ? new Reply(404, null, null) : new Reply(200, "application/octet-stream", content);
    }

    /** Patients of a sampler: those linked to them and those of their appointments. */
    private static Set<String> patientsOf(final Lab lab, final String sampler) {
        final Set<String> patients = new HashSet<>();
        for (ObjectNode link : lab.get("patientSamplers")) {
            final JsonNode resolved = resolve(lab, "patientSamplers", link);
            if (sampler.equals(text(resolved, "sampler.stringPK"))) {
                patients.add(text(resolved, "patient.stringPK"));
            }
        }
        for (ObjectNode appointment : lab.get("appointments")) {
            final JsonNode resolved = resolve(lab, "appointments", appointment);
            if (sampler.equals(text(resolved, "samplerId"))) {
                patients.add(text(resolved, "patient.stringPK"));
            }
        }
        return patients;
    }

    /** Establishments of a sampler's replacement list. */
    private static Set<String> alternates(final Lab lab, final String sampler) {
        final Set<String> ids = new HashSet<>();
        final ObjectNode record = find(lab.get("samplers"), "stringPK", sampler);
        if (record != null) {
            for (JsonNode item : record.path("samplerEstablishmentList")) {
                ids.add(item.path("establishmentSampleId").asText());
            }
        }
        return ids;
    }

    /* ------------------------------------------------------------------ */
    /* HTTP                                                               */
    /* ------------------------------------------------------------------ */

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = dispatch(exchange, in.readAllBytes());
        } catch (IOException | IllegalArgumentException | ClassCastException e) {
            reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        final Headers headers = exchange.getResponseHeaders();
        headers.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        reply.headers.forEach(headers::set);
        if (reply.type != null) {
            headers.set("Content-Type", reply.type);
        }
        final boolean empty = reply.body == null || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(final HttpExchange exchange, final byte[] body) throws IOException {
        final String[] segments = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        boolean known = false;
        // The API prefix between the labo and the DAO path may be anything: the DAO path starts at
        // the first segment from which a route matches.
        for (int start = 1; start < segments.length; start++) {
            for (Route route : routes) {
                final Map<String, String> vars = route.match(segments, start);
                if (vars == null) {
                    continue;
                }
                known = true;
                if (!route.methods.contains(exchange.getRequestMethod())) {
                    continue;
                }
                final Lab lab = labs.get(segments[0]);
                if (lab == null) {
                    // An unknown labo has no server: the login reads 404 as "unknown laboratory".
                    return new Reply(404, null, null);
                }
                final ObjectNode user = lab.login(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    // The connect calls map 401 to a login failure, the other calls 403.
                    final boolean connect = "connect".equals(segments[segments.length - 1]);
                    final Reply reply = new Reply(connect ? 401 : 403, null, null);
                    if (connect) {
                        reply.headers.put("WWW-Authenticate", "Basic realm=\"" + segments[0] + "\"");
                    }
                    return reply;
                }
                return route.handler.handle(new Call(lab, user, vars, query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(), body));
            }
            if (known) {
                return new Reply(405, null, null);
            }
        }
        return new Reply(404, null, null);
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static Instant httpDate(final String value) {
        try {
            return value == null ? null : ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static ObjectNode body(final Call c) throws IOException {
        return (ObjectNode) MAPPER.readTree(c.body);
    }

    /** First file part of a multipart/form-data body: {name, content}. */
    private static byte[][] multipartFile(final Call c) {
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(c.headers.getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new IllegalArgumentException("not multipart");
        }
        // ISO-8859-1 maps bytes to chars one to one, so the content comes back unchanged.
        final String body = "\r\n" + new String(c.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("\r\n--" + boundary.group(1)))) {
            final int end = part.indexOf("\r\n\r\n");
            final Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (name.find()) {
                return new byte[][] {name.group(1).getBytes(StandardCharsets.ISO_8859_1), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1)};
            }
        }
        throw new IllegalArgumentException("no file part");
    }

    /** A ListResponse: the resolved records, the total size and the newest modification. */
    private static Reply list(final Lab lab, final String collection, final List<ObjectNode> records, final int size, final String newest) {
        final ObjectNode response = MAPPER.createObjectNode();
        final ArrayNode beans = response.putArray("beans");
        for (ObjectNode record : records) {
            beans.add(resolve(lab, collection, record));
        }
        response.put("size", size);
        final String lastUpdate = newest != null ? newest : newest(records);
        if (lastUpdate != null) {
            response.put("lastUpdateDate", lastUpdate);
        }
        try {
            return new Reply(200, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(response));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ------------------------------------------------------------------ */
    /* JSON                                                               */
    /* ------------------------------------------------------------------ */

    /** Copy of a record with its $ref resolved and, for a login, without its password. */
    private static JsonNode resolve(final Lab lab, final String collection, final JsonNode node) {
        if (node.isObject() && node.has("$ref")) {
            final String[] ref = node.get("$ref").asText().split("/", 2);
            final ObjectNode target = find(lab.get(ref[0]), "stringPK", ref[1]);
            return target == null ? NullNode.getInstance() : resolve(lab, ref[0], target);
        }
        if (node.isObject()) {
            final ObjectNode copy = MAPPER.createObjectNode();
            node.fields().forEachRemaining(e -> copy.set(e.getKey(), resolve(lab, null, e.getValue())));
            if (LOGINS.contains(collection)) {
                copy.remove("password");
            }
            return copy;
        }
        if (node.isArray()) {
            final ArrayNode copy = MAPPER.createArrayNode();
            node.forEach(item -> copy.add(resolve(lab, null, item)));
            return copy;
        }
        return node;
    }

    /** Text at a dotted path, null when missing. */
    private static String text(final JsonNode node, final String path) {
        JsonNode current = node;
        for (String name : path.split("\\.")) {
            current = current == null ? null : current.get(name);
        }
        return current == null || current.isNull() ? null : current.asText();
    }

    private static ObjectNode find(final List<ObjectNode> records, final String property, final String value) {
        for (ObjectNode record : records) {
            if (value != null && value.equals(text(record, property))) {
                return record;
            }
        }
        return null;
    }

    private static String newest(final List<ObjectNode> records) {
        String newest = null;
        for (ObjectNode record : records) {
            final String dateM = text(record, "dateM");
            // Same fixed-width UTC format everywhere, so text order is time order.
            if (dateM != null && (newest == null || dateM.compareTo(newest) > 0)) {
                newest = dateM;
            }
        }
        return newest;
    }

    /** Resolves "@today..." texts, recursively. */
    private static JsonNode relative(final JsonNode node) {
        if (node.isObject()) {
            node.fields().forEachRemaining(field -> field.setValue(relative(field.getValue())));
            return node;
        }
        if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                ((ArrayNode) node).set(i, relative(node.get(i)));
            }
            return node;
        }
        final Matcher m = RELATIVE.matcher(node.isTextual() ? node.asText() : "");
        if (!m.matches()) {
            return node;
        }
        final LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1)));
        if (m.group(2) == null) {
            return new TextNode(day.toString());
        }
        return new TextNode(DATE_TIME.format(day.atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).atZone(ZoneId.systemDefault())));
    }

    private static String md5(final byte[] content) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Types                                                              */
    /* ------------------------------------------------------------------ */

    /** One lab's data. */
    private static final class Lab {
        final Map<String, List<ObjectNode>> collections = new LinkedHashMap<>();
        /** Enclosure server key to file content. */
        final Map<String, byte[]> files = new HashMap<>();
        /** Uploaded file name to content, until an enclosure claims it. */
        final Map<String, byte[]> uploads = new HashMap<>();
        final List<byte[]> logs = new ArrayList<>();
        final byte[] aesPdf;
        long lastKey;

        Lab(final ObjectNode data, final Instant loaded) {
            final Iterator<Map.Entry<String, JsonNode>> it = data.fields();
            while (it.hasNext()) {
                final Map.Entry<String, JsonNode> entry = it.next();
                if (entry.getValue().isArray()) {
                    final List<ObjectNode> records = get(entry.getKey());
                    for (JsonNode record : entry.getValue()) {
                        // A second before the start, so that no download is in the data's second (see search).
                        if (!record.hasNonNull("dateM")) {
                            ((ObjectNode) record).put("dateM", DATE_TIME.format(loaded.minusSeconds(1)));
                        }
                        records.add((ObjectNode) record);
                        lastKey = Math.max(lastKey, maxKey(record));
                    }
                }
            }
            data.path("files").fields().forEachRemaining(e -> files.put(e.getKey(), Base64.getMimeDecoder().decode(e.getValue().asText())));
            aesPdf = data.hasNonNull("aesPdf") ? Base64.getMimeDecoder().decode(data.get("aesPdf").asText()) : null;
        }

        List<ObjectNode> get(final String collection) {
            return collections.computeIfAbsent(collection, k -> new ArrayList<>());
        }

        String key() {
            return Long.toString(++lastKey);
        }

        /** The sampler or driver whose Basic credentials these are, or null. */
        ObjectNode login(final String authorization) {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                return null;
            }
            final String[] credentials;
            try {
                credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                return null;
            }
            for (String collection : LOGINS) {
                for (ObjectNode user : get(collection)) {
                    // Mnemonics are upper case and typed in any case: the app looks them up in
                    // upper case offline (SamplerDaoImpl.connect).
                    if (credentials.length == 2 && credentials[0].equalsIgnoreCase(text(user, "mnemonic")) && credentials[1].equals(text(user, "password"))) {
                        return user;
                    }
                }
            }
            return null;
        }

        /** Gives a server key to every nested bean (object with uuid or stringPK) lacking one. */
        void keys(final JsonNode node) {
            if (node.isObject() && (node.has("uuid") || node.has("stringPK")) && !node.hasNonNull("stringPK")) {
                ((ObjectNode) node).put("stringPK", key());
            }
            node.forEach(this::keys);
        }

        /** Ties uploaded files to the enclosures that name them in link or fileName. */
        void claim(final JsonNode node) {
            if (node.isObject()) {
                for (String name : Arrays.asList(text(node, "link"), text(node, "fileName"))) {
                    if (name != null && uploads.containsKey(name) && node.hasNonNull("stringPK")) {
                        files.put(node.get("stringPK").asText(), uploads.remove(name));
                        ((ObjectNode) node).put("fileName", name);
                    }
                }
            }
            node.forEach(this::claim);
        }

        private static long maxKey(final JsonNode node) {
            long max = node.path("stringPK").asText().matches("\\d{1,18}") ? Long.parseLong(node.get("stringPK").asText()) : 0;
            for (JsonNode child : node) {
                max = Math.max(max, maxKey(child));
            }
            return max;
        }
    }

    private interface Handler {
        Reply handle(Call call) throws IOException;
    }

    private interface Filter {
        Predicate<JsonNode> of(Call call);
    }

    private static final class Route {
        final List<String> methods;
        final String[] pattern;
        final Handler handler;

        Route(final List<String> methods, final String[] pattern, final Handler handler) {
            this.methods = methods;
            this.pattern = pattern;
            this.handler = handler;
        }

        /** Path variables when segments[start..] match the pattern, else null. */
        Map<String, String> match(final String[] segments, final int start) {
            if (segments.length - start != pattern.length) {
                return null;
            }
            final Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) {
                    vars.put(pattern[i].substring(1, pattern[i].length() - 1), segments[start + i]);
                } else if (!pattern[i].equals(segments[start + i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    private static final class Call {
        final Lab lab;
        final ObjectNode user;
        final Map<String, String> vars;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Call(final Lab lab, final ObjectNode user, final Map<String, String> vars, final Map<String, String> query, final Headers headers, final byte[] body) {
            this.lab = lab;
            this.user = user;
            this.vars = vars;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The path's key ({k}). */
        String key() {
            return vars.get("k");
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(final int status, final String type, final byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}

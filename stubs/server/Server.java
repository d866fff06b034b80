/*
 * Stands in for the app's server (the backend behind api.example, trackapi.example, crashes.example,
 * hapi-switcher.deliveryapp.example and the other hosts in stubs/server/hosts): a small working
 * replacement on the JDK's own com.sun.net.httpserver.HttpsServer. Every answer is computed from the
 * request; every request body is kept under the data folder; one line per request goes to stdout.
 *
 * Start alone (from the project root, after compiling this file):
 *   bash stubs/server/make-cert.sh target/server
 *   java -cp <classes> server.Server <dataFolder> [port]        (port 443 by default, on 127.0.0.1)
 * It prints "server ready" once it listens.
 *
 * System properties (all optional):
 *   server.address           loopback address to listen on (default 127.0.0.1; the hosts file must match)
 *   server.keystore          PKCS12 key store with the certificate (default target/server/server.p12)
 *   server.keystorePassword  its password (default changeit)
 *   server.home              folder holding webpackage/ and hapi-urls.json (default stubs/server)
 *   server.webPackageVersion web package version served (default 1); a file <dataFolder>/version
 *                            (first line) overrides it, read on every request, so a run can bump it
 *
 * Endpoints (routed by path on every host):
 *   GET  .../web_package_zip.php?update_check=1  webPackageUpdateRequired when the User-Agent's web
 *                                                package version differs, else webPackageUpToDate
 *   GET  .../web_package_zip.php                 zip of webpackage/, filename=<version>.zip
 *   POST .../autopostpodsv2.php                  form xml; answers <job_id> and a new <pod_id>
 *   POST .../auto_post_files.php                 multipart metadata + files[]; JSON item statuses
 *   POST .../auto_post_tracking.php              form xml podmonitorLocationBatch; success + rows
 *   POST .../auto_post_device_health.php         form xml podmonitorDeviceHealthBatch; success + rows
 *   POST .../auto_post_crash.php                 raw body (database, logcat, zip of logs)
 *   PUT  /CRASH_REPORT_ENDPOINT_ID/<reportId>     ACRA's JSON report (kept under acra/)
 *   POST any other path                          form XML (autopostimages.php: field xml; other
 *                                                endpoints: any field); <BraveRaError> when empty
 *   GET  /handheld/hapi-urls/<key>.json          the object under <key> in hapi-urls.json, else 404
 *   GET  any other path                          <dataFolder>/files/<path>, else 404
 *   Any request whose Bearer token is a line of <dataFolder>/revoked-tokens gets 401.
 *
 * Data folder: <endpoint>/<n>.<ext> per request body (endpoint = file name without .php);
 * auto_post_files/<n>.json is the metadata part and auto_post_files/<n>/<filename> each file part.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Runs an HTTPS server that main sets up once (data folder, home folder, key store) and that then
 * hands every request to handle on a cached thread pool. handle reads the whole body, asks route
 * for a Reply, sends it and logs one line. route first refuses revoked bearer tokens, then picks a
 * handler by method and by the last path segment, so an endpoint answers under any host and any
 * path prefix. Each POST handler stores what arrived through keep, whose synchronized numbering
 * gives every stored body its number n, and validates only afterwards, so rejected bodies are
 * stored too. The nested Json class parses and writes the JSON the handlers exchange.
 */
public class Server {

    /**
     * Set once in main before the server starts and only read afterwards by handler threads; keep,
     * revokedTokens, currentVersion and dataFile all resolve their files under it.
     */
    private static File dataFolder;
    /**
     * Made absolute at startup, so a relative server.home is resolved against the working folder
     * the server was started in, not later.
     */
    private static File home;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp <classes> server.Server <dataFolder> [port]");
            System.exit(2);
        }
        // mkdirs result is ignored; if the folder cannot be made, the first keep call fails and
        // that request gets a 500 reply.
        dataFolder = new File(args[0]).getAbsoluteFile();
        dataFolder.mkdirs();
        // A non-numeric port makes parseInt throw out of main before anything listens.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        home = new File(System.getProperty("server.home", "stubs/server")).getAbsoluteFile();

        // Binds only the one address (loopback by default); 50 is the backlog of connections
        // waiting to be accepted.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("server.address", "127.0.0.1")), port), 50);
        // sslContext runs before start, so a missing key store file or a wrong password stops main
        // before anything listens.
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        // One context at "/" receives every path; route does all the dispatching from the path
        // itself.
        server.createContext("/", Server::handle);
        // A cached pool runs concurrent requests on separate threads, which is why keep is
        // synchronized.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("server listening on https://127.0.0.1:" + port + "/, data folder " + dataFolder
                + ", web package " + new File(home, "webpackage") + " version " + currentVersion());
        System.out.println("server ready");
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("server.keystore", "target/server/server.p12");
        // The same password opens the key store and its private key; keyManagers.init below relies
        // on that.
        char[] password = System.getProperty("server.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults; the server
        // presents its certificate and asks none from clients.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** One answer: status, type, body, extra headers and what the log line says about it. */
    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String note;
        /**
         * Mutable after construction so a handler can add headers such as Content-Disposition;
         * handle copies each one onto the response.
         */
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body, String note) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.note = note;
        }
    }

    /**
     * The body is sent as UTF-8 bytes; note only goes to the log line, never to the client.
     */
    private static Reply text(int status, String contentType, String body, String note) {
        return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8), note);
    }

    private static void handle(HttpExchange exchange) {
        Reply reply;
        try {
            // The body is read in full before routing, so handlers receive a byte array and never
            // touch the stream.
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, body);
        } catch (Exception e) {
            // Any exception from reading or routing becomes a 500 whose body carries the exception
            // text, so a bad request never leaves the exchange unanswered.
            reply = text(500, "text/plain", "server error: " + e, "error " + e);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            // An empty body is announced as length -1, which the JDK server treats as no body at
            // all; passing 0 there would switch to chunked encoding instead.
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException e) {
            // The reply is rebuilt only so the log line records the failure; nothing is resent to
            // the client.
            reply = text(reply.status, reply.contentType, "", reply.note + " (sending failed: " + e + ")");
        } finally {
            // Closing in finally releases the exchange even when writing the headers or the body
            // failed.
            exchange.close();
        }
        // Logs after closing, for example "10:15:02.123 GET
        // host/web_package_zip.php?update_check=1 -> 200 webPackageUpToDate (...)"; a request
        // without a Host header logs "null" there.
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " -> " + reply.status
                + " " + reply.note);
    }

    private static Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // The last path segment picks the handler, for example "/a/b/auto_post_tracking.php" gives
        // "auto_post_tracking.php"; a path ending in "/" gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);

        // Checked before any routing, so a revoked token gets 401 on every endpoint, GET files
        // included.
        String token = bearerToken(exchange);
        if (token != null && revokedTokens().contains(token)) {
            return text(401, "application/json", "{\"error\":\"authorisation failed: token revoked\"}",
                    "token " + token + " is listed in revoked-tokens");
        }

        if (method.equals("GET")) {
            if (name.equals("web_package_zip.php")) {
                // Only an update_check value of exactly "1" in the query asks for the check; any
                // other value or none downloads the zip.
                if ("1".equals(form(exchange.getRequestURI().getRawQuery()).get("update_check"))) {
                    return updateCheck(exchange);
                }
                return webPackageZip();
            }
            if (path.startsWith("/handheld/hapi-urls/") && path.endsWith(".json")) {
                // The key is what lies between the prefix and ".json", for example
                // "/handheld/hapi-urls/abc.json" gives "abc".
                return switcher(path.substring("/handheld/hapi-urls/".length(), path.length() - ".json".length()));
            }
            return dataFile(path);
        }
        // A PUT outside this prefix falls through to the 405 at the end, as does any method other
        // than GET, PUT and POST.
        if (method.equals("PUT") && path.startsWith("/CRASH_REPORT_ENDPOINT_ID")) {
            int n = keep("acra", "json", body);
            return text(200, "text/plain", "report " + name + " kept as acra/" + n + ".json",
                    "kept acra/" + n + ".json (" + body.length + " bytes)");
        }
        if (method.equals("POST")) {
            switch (name) {
                case "autopostpodsv2.php":
                    return postPods(formBody(exchange, body), body);
                case "auto_post_files.php":
                    return postFiles(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                case "auto_post_tracking.php":
                    return postBatch("auto_post_tracking", "podmonitorLocationBatch", formBody(exchange, body), body);
                case "auto_post_device_health.php":
                    return postBatch("auto_post_device_health", "podmonitorDeviceHealthBatch", formBody(exchange, body), body);
                case "auto_post_crash.php": {
                    // The stored file's extension comes from the body's content, not from its
                    // Content-Type header.
                    String ext = extensionOf(body);
                    int n = keep("auto_post_crash", ext, body);
                    String kept = "auto_post_crash/" + n + "." + ext;
                    return text(200, "text/plain", "received " + body.length + " bytes, kept as " + kept, "kept " + kept);
                }
                // Only autopostimages.php insists on the field xml; every other endpoint takes the
                // first form field that has a value.
                default:
                    return postFormXml(endpointName(name), name.equals("autopostimages.php") ? "xml" : null,
                            formBody(exchange, body), body);
            }
        }
        // HEAD, DELETE and other methods end here, as do PUTs outside the report path.
        return text(405, "text/plain", method + " is not served for " + path, "method not served");
    }

    // ---------------------------------------------------------------- web package

    private static String currentVersion() throws IOException {
        // The override file is read on every call, so editing it changes the served version
        // without a restart; a file holding only blank lines falls back to the system property.
        File override = new File(dataFolder, "version");
        if (override.isFile()) {
            for (String line : Files.readAllLines(override.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    return line.trim();
                }
            }
        }
        return System.getProperty("server.webPackageVersion", "1");
    }

    private static Reply updateCheck(HttpExchange exchange) throws IOException {
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        // The limit -1 keeps empty trailing fields, and the fifth field is the client's version:
        // "a|b|c|d|7" gives "7". A missing header or fewer than five fields gives "", which
        // differs from any non-empty current version and so asks for an update.
        String[] fields = userAgent == null ? new String[0] : userAgent.split("\\|", -1);
        String theirs = fields.length > 4 ? fields[4] : "";
        String current = currentVersion();
        // Plain string equality, so "7" and "07" count as different versions.
        String answer = current.equals(theirs) ? "webPackageUpToDate" : "webPackageUpdateRequired";
        return text(200, "text/plain", answer, answer + " (User-Agent has '" + theirs + "', current '" + current + "')");
    }

    /**
     * The whole zip is built in memory on each request from the current contents of webpackage/,
     * so files changed there are served at once.
     */
    private static Reply webPackageZip() throws IOException {
        File folder = new File(home, "webpackage");
        if (!folder.isDirectory()) {
            return text(404, "text/plain", "no web package folder " + folder, "no web package folder " + folder);
        }
        String version = currentVersion();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int entries;
        // The zip stream must be closed before toByteArray, because closing writes the archive's
        // central directory; bytes taken earlier would not be a readable zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entries = addToZip(zip, folder, "");
        }
        Reply reply = new Reply(200, "application/zip", bytes.toByteArray(),
                "web package " + version + ".zip, " + entries + " entries");
        // The download name follows the served version, for example version 3 gives "3.zip".
        reply.headers.put("Content-Disposition", "attachment; filename=" + version + ".zip");
        return reply;
    }

    /** Each directory entry goes in before the entries inside it. */
    private static int addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        // listFiles returns null when the path is not a readable folder, which adds nothing and
        // counts 0.
        File[] children = folder.listFiles();
        if (children == null) {
            return 0;
        }
        // Sorting by path makes the entry order the same on every request.
        Arrays.sort(children);
        int entries = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + child.getName() + "/"));
                zip.closeEntry();
                // The count includes directory entries: a folder a/ holding x and y, next to a
                // file z, gives a/, a/x, a/y and z, which is 4.
                entries += 1 + addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
                entries++;
            }
        }
        return entries;
    }

    // ---------------------------------------------------------------- GET data

    private static Reply switcher(String key) throws IOException {
        // hapi-urls.json is read and parsed on every request, so a missing file or invalid JSON
        // turns into a 500 through handle.
        File file = new File(home, "hapi-urls.json");
        Object all = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Object entries = all instanceof Map ? ((Map<?, ?>) all).get(key) : null;
        // Only a non-empty JSON object counts; an array, a string or {} under the key gives 404
        // just as a missing key does.
        if (!(entries instanceof Map) || ((Map<?, ?>) entries).isEmpty()) {
            return text(404, "text/plain", "no switcher entries for key " + key, "unknown switcher key " + key);
        }
        // The entries are written back out with Json.write, so spacing is not kept, but key order
        // is, since the parser builds LinkedHashMaps.
        return text(200, "application/json", Json.write(entries),
                ((Map<?, ?>) entries).size() + " switcher entries for key " + key);
    }

    private static Reply dataFile(String path) throws IOException {
        File root = new File(dataFolder, "files").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        // Both paths are canonical, so ".." and symbolic links are resolved before the containment
        // test, and Path.startsWith compares whole name elements: "/../version" resolves outside
        // files/ and gets 404. A folder, "/" included, also gets 404.
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            return text(404, "text/plain", "no file " + path, "no file files" + path);
        }
        // The type is guessed from the file name's extension alone; an unknown extension is sent
        // as application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()),
                "file files" + path + " (" + file.length() + " bytes)");
    }

    // ---------------------------------------------------------------- POST data

    private static Reply postPods(Map<String, String> form, byte[] body) throws IOException {
        String xml = form.get("xml");
        // Stored before any check, so rejected bodies are kept as well; n also becomes the new
        // pod_id.
        int n = keepForm("autopostpodsv2", xml, body);
        String kept = "autopostpodsv2/" + n;
        if (xml == null || xml.isEmpty()) {
            return xmlError("form field xml missing or empty", kept);
        }
        Document document;
        try {
            document = parseXml(xml);
        } catch (Exception e) {
            return xmlError("xml does not parse: " + e.getMessage(), kept);
        }
        NodeList pods = document.getElementsByTagName("pod");
        // getElementsByTagName searches every descendant, so any pod element below the root
        // passes; the pods wrapper itself is not required.
        if (!document.getDocumentElement().getTagName().equals("thepodfather") || pods.getLength() == 0) {
            return xmlError("expected <thepodfather><pods><pod>, got <" + document.getDocumentElement().getTagName() + ">", kept);
        }
        // Only the first pod's first job_id is read; further pods in the same body are stored but
        // not answered.
        NodeList jobIds = ((Element) pods.item(0)).getElementsByTagName("job_id");
        String jobId = jobIds.getLength() == 0 ? "" : jobIds.item(0).getTextContent().trim();
        if (jobId.isEmpty()) {
            return xmlError("the pod has no job_id", kept);
        }
        // pod_id is the stored file's number, which counts every body kept for this endpoint,
        // rejected ones included: with 1.xml and 2.txt already there, the next pod gets 3.
        String answer = "<autopostpods><job_id>" + escapeXml(jobId) + "</job_id><pod_id>" + n + "</pod_id></autopostpods>";
        return text(200, "text/xml", answer, "kept " + kept + ".xml, job_id " + jobId + ", new pod_id " + n);
    }

    /**
     * Errors still use status 200; the client has to notice the error element in the body.
     */
    private static Reply xmlError(String message, String kept) {
        return text(200, "text/xml", "<BraveRaError>" + escapeXml(message) + "</BraveRaError>", "kept " + kept + ", error: " + message);
    }

    private static Reply postFiles(String contentType, byte[] body) throws IOException {
        // A missing Content-Type becomes "", which has no boundary, yields no parts and so ends in
        // the 400 below.
        List<Part> parts = multipart(body, contentType == null ? "" : contentType);
        Part metadata = null;
        for (Part part : parts) {
            // The first part named metadata wins; later parts with that name are ignored.
            if ("metadata".equals(part.name) && metadata == null) {
                metadata = part;
            }
        }
        if (metadata == null) {
            int n = keep("auto_post_files", "txt", body);
            return text(400, "application/json", "{\"data\":{\"items\":[]},\"error\":\"no metadata part\"}",
                    "kept auto_post_files/" + n + ".txt, no metadata part");
        }
        // The metadata file and the folder of uploaded files share the number n, which ties them
        // together; the folder is made only when at least one file part arrived.
        int n = keep("auto_post_files", "json", metadata.data);
        File folder = new File(new File(dataFolder, "auto_post_files"), String.valueOf(n));
        Set<String> received = new HashSet<>();
        for (Part part : parts) {
            if (part.filename != null) {
                // getName drops any folder part of the client's filename, so "a/b.jpg" is written
                // as b.jpg inside the folder, while received keeps the full name for matching; two
                // parts with the same name overwrite each other.
                String filename = new File(part.filename).getName();
                folder.mkdirs();
                Files.write(new File(folder, filename).toPath(), part.data);
                received.add(part.filename);
            }
        }
        Object entries;
        try {
            // Metadata that does not parse still leaves the metadata and the files stored; the
            // client gets 400.
            entries = Json.parse(new String(metadata.data, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            entries = null;
        }
        if (!(entries instanceof List)) {
            return text(400, "application/json", "{\"data\":{\"items\":[]},\"error\":\"metadata is not a JSON array\"}",
                    "kept auto_post_files/" + n + ".json, metadata is not a JSON array");
        }
        List<Object> items = new ArrayList<>();
        int successes = 0;
        for (Object entry : (List<?>) entries) {
            // An entry that is not an object is treated as empty, so it is answered with a null id
            // and status failed.
            Map<?, ?> fields = entry instanceof Map ? (Map<?, ?>) entry : new LinkedHashMap<>();
            Object fileNames = fields.get("fileNames");
            // An item succeeds only when fileNames is a non-empty array and every name, as text,
            // equals a received filename exactly: ["a.jpg","b.jpg"] with only a.jpg uploaded
            // fails. A number in the array is compared as its decimal text, for example "5".
            boolean allThere = fileNames instanceof List && !((List<?>) fileNames).isEmpty();
            if (allThere) {
                for (Object fileName : (List<?>) fileNames) {
                    allThere &= received.contains(String.valueOf(fileName));
                }
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", fields.get("id"));
            item.put("status", allThere ? "success" : "failed");
            items.add(item);
            successes += allThere ? 1 : 0;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", items);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", data);
        // Answers {"data":{"items":[{"id":...,"status":"success" or "failed"}]}} in metadata
        // order, each id copied as parsed.
        return text(200, "application/json", Json.write(answer), "kept auto_post_files/" + n + ".json + "
                + received.size() + " files, " + successes + "/" + items.size() + " items success");
    }

    private static Reply postBatch(String endpoint, String rootName, Map<String, String> form, byte[] body) throws IOException {
        String xml = form.get("xml");
        // Stored before validation, as in postPods; every answer below is status 200, and the body
        // beginning with "success" or "unsuccessful" tells the outcome.
        int n = keepForm(endpoint, xml, body);
        String kept = "kept " + endpoint + "/" + n;
        if (xml == null || xml.isEmpty()) {
            return text(200, "text/plain", "unsuccessful: form field xml missing or empty", kept + ", no xml");
        }
        Element root;
        try {
            root = parseXml(xml).getDocumentElement();
        } catch (Exception e) {
            return text(200, "text/plain", "unsuccessful: xml does not parse: " + e.getMessage(), kept + ", xml does not parse");
        }
        if (!root.getTagName().equals(rootName)) {
            return text(200, "text/plain", "unsuccessful: expected <" + rootName + ">, got <" + root.getTagName() + ">",
                    kept + ", wrong root <" + root.getTagName() + ">");
        }
        int rows = 0;
        // Only direct element children count as rows; text, whitespace, comments and deeper
        // elements do not: a root holding two row elements gives 2.
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                rows++;
            }
        }
        if (rows == 0) {
            return text(200, "text/plain", "unsuccessful: <" + rootName + "> has no rows", kept + ", 0 rows");
        }
        return text(200, "text/plain", "success: " + rows + " rows received", kept + ", " + rows + " rows");
    }

    private static Reply postFormXml(String endpoint, String requiredField, Map<String, String> form, byte[] body) throws IOException {
        String field = requiredField;
        // The form keeps body order, so for "a=&b=x&c=y" the field chosen is b; an empty form, or
        // a body that is not form-encoded, leaves no field and ends in the error below.
        if (field == null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (field == null && !entry.getValue().isEmpty()) {
                    field = entry.getKey();
                }
            }
        }
        String value = field == null ? null : form.get(field);
        int n = keepForm(endpoint, value, body);
        String kept = endpoint + "/" + n;
        if (value == null || value.isEmpty()) {
            String message = "form field " + (requiredField == null ? "(any)" : requiredField) + " missing or empty";
            return xmlError(message, kept);
        }
        return text(200, "text/xml", "<BraveRaSuccess>" + escapeXml(endpoint + " kept form field " + field + " ("
                + value.length() + " characters) as " + n) + "</BraveRaSuccess>", "kept " + kept + ".xml from field " + field);
    }

    // ---------------------------------------------------------------- request helpers

    private static String bearerToken(HttpExchange exchange) {
        // The prefix must be exactly "Bearer " with that case; "Bearer " followed by nothing gives
        // "", which revokedTokens never contains since it skips blank lines.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    /**
     * Read again on every request, so a token added to the file is refused from the next request
     * on.
     */
    private static Set<String> revokedTokens() throws IOException {
        Set<String> tokens = new HashSet<>();
        File file = new File(dataFolder, "revoked-tokens");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    tokens.add(line.trim());
                }
            }
        }
        return tokens;
    }

    private static Map<String, String> formBody(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The case-insensitive prefix test also accepts a type with parameters such as ";
        // charset=UTF-8"; any other type gives an empty form, and the XML endpoints then answer
        // that the field is missing.
        if (contentType == null || !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            return new LinkedHashMap<>();
        }
        return form(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            // A pair without '=' keeps its key with an empty value; a repeated key keeps its last
            // value.
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            // URLDecoder turns '+' into a space and throws on a broken % escape, which handle
            // turns into a 500; route uses the same method on the raw query string.
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * name and filename stay null when the part's Content-Disposition lacks them; data holds the
     * part's raw bytes.
     */
    private static class Part {
        String name;
        String filename;
        byte[] data;
    }

    /**
     * The ';' and optional spaces must come straight before name=, so "; filename=" does not match
     * PART_NAME.
     */
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        // The boundary may be quoted or bare; a Content-Type without one gives no parts.
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundary.find()) {
            return parts;
        }
        // ISO-8859-1 maps each character to one byte, so the delimiters match the body byte for
        // byte.
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Trace with boundary B and body "--B\r\n<headers>\r\n\r\n[]\r\n--B--": the delimiter is
        // found at 0, the data "[]" runs up to "\r\n--B", position moves onto "--B--", and the
        // "--" after it ends the loop.
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            // Two dashes right after a delimiter mark the closing delimiter, which ends the parts.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, headersEnd, start);
            if (headerEnd < 0) {
                break;
            }
            // A body cut off before the next delimiter drops that last, unfinished part and keeps
            // the earlier ones.
            int dataEnd = indexOf(body, nextDelimiter, headerEnd + 4);
            if (dataEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String header : headers.split("\r\n")) {
                // The header name is matched case-insensitively; if a part has two such headers,
                // the last one sets name and filename.
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    Matcher name = PART_NAME.matcher(header);
                    Matcher filename = PART_FILENAME.matcher(header);
                    part.name = name.find() ? name.group(1) : null;
                    part.filename = filename.find() ? filename.group(1) : null;
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, dataEnd);
            parts.add(part);
            // Adding 2 skips the CRLF, so position lands exactly on the next "--boundary" and
            // start is computed from it without another search.
            position = dataEnd + 2;
        }
        return parts;
    }

    /**
     * Plain byte-by-byte search; it returns -1 when the pattern is longer than what remains, and a
     * negative start counts as 0.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static Document parseXml(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Recoverable errors are rethrown so that they abort the parse, like fatal ones; warnings
        // are ignored.
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    private static String escapeXml(String text) {
        // "&" is replaced first so the entities added for "<" and ">" are not escaped again:
        // "a<b&c" gives "a&lt;b&amp;c". Quotes are left alone, which is enough for element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- keeping what was received

    private static String endpointName(String fileName) {
        // Removes ".php" and turns every character outside letters, digits, '.', '_' and '-' into
        // '_', so "upload v2.php" gives "upload_v2"; an empty name, as for a POST to "/", gives
        // "root".
        String name = fileName.endsWith(".php") ? fileName.substring(0, fileName.length() - 4) : fileName;
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.isEmpty() ? "root" : name;
    }

    private static String extensionOf(byte[] body) {
        // A body starting with "PK" followed by bytes 3 and 4, the zip local file header, is a
        // zip; otherwise any zero byte makes it binary, and the rest, empty bodies included, is
        // text.
        if (body.length >= 4 && body[0] == 'P' && body[1] == 'K' && body[2] == 3 && body[3] == 4) {
            return "zip";
        }
        for (byte b : body) {
            if (b == 0) {
                return "bin";
            }
        }
        return "txt";
    }

    /** Keeps the form field's value as <n>.xml, or the raw body as <n>.txt when the field is absent. */
    private static int keepForm(String endpoint, String value, byte[] body) throws IOException {
        if (value == null || value.isEmpty()) {
            return keep(endpoint, "txt", body);
        }
        return keep(endpoint, "xml", value.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes data to <dataFolder>/<endpoint>/<n>.<ext>, n one above the highest number there, and returns n. */
    private static synchronized int keep(String endpoint, String ext, byte[] data) throws IOException {
        // Synchronized so two request threads cannot pick the same n and overwrite each other's
        // file.
        File folder = new File(dataFolder, endpoint);
        folder.mkdirs();
        int highest = 0;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher digits = Pattern.compile("^\\d+").matcher(name);
            if (digits.find()) {
                // Any name starting with digits counts, whatever the extension, files and folders
                // alike: with 1.xml, 2.txt and a folder 7 present, n becomes 8. Leading digits
                // beyond the int range make parseInt throw, and the request gets a 500.
                highest = Math.max(highest, Integer.parseInt(digits.group()));
            }
        }
        int n = highest + 1;
        Files.write(new File(folder, n + "." + ext).toPath(), data);
        return n;
    }

    // ---------------------------------------------------------------- JSON

    /** Just enough JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as BigDecimal. */
    private static class Json {
        private final String text;
        /**
         * Index of the next unread character; every reader method advances it past what it
         * consumed.
         */
        private int position;

        private Json(String text) {
            this.text = text;
        }

        /**
         * The text must hold exactly one value; anything but whitespace after it is an error.
         * Errors are IllegalArgumentExceptions naming the position.
         */
        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.position != text.length()) {
                throw json.error("trailing text");
            }
            return value;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON " + message + " at " + position);
        }

        private void skipSpace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        /**
         * Skips whitespace and peeks at the next character without consuming it.
         */
        private char next() {
            skipSpace();
            if (position >= text.length()) {
                throw error("ends early");
            }
            return text.charAt(position);
        }

        private void expect(char c) {
            if (next() != c) {
                throw error("expected '" + c + "'");
            }
            position++;
        }

        /**
         * Dispatches on the first non-space character. Empty {} and [] are caught before the
         * loops; a trailing comma, as in "[1,]", fails because value() then meets "]" and finds no
         * number. A repeated object key keeps its last value.
         */
        private Object value() {
            char c = next();
            if (c == '{') {
                position++;
                Map<String, Object> object = new LinkedHashMap<>();
                if (next() == '}') {
                    position++;
                    return object;
                }
                while (true) {
                    String key = string();
                    expect(':');
                    object.put(key, value());
                    if (next() == ',') {
                        position++;
                        continue;
                    }
                    expect('}');
                    return object;
                }
            }
            if (c == '[') {
                position++;
                List<Object> array = new ArrayList<>();
                if (next() == ']') {
                    position++;
                    return array;
                }
                while (true) {
                    array.add(value());
                    if (next() == ',') {
                        position++;
                        continue;
                    }
                    expect(']');
                    return array;
                }
            }
            if (c == '"') {
                return string();
            }
            // Literals are matched as prefixes, so "nullx" reads null and then fails on the rest
            // only at the top level, as trailing text.
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, position)) {
                    position += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            // Takes the longest run of number characters and lets BigDecimal validate it, so
            // "1.2.3" fails while "+1" and "01" are accepted although JSON forbids them.
            int start = position;
            while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
            try {
                return new BigDecimal(text.substring(start, position));
            } catch (NumberFormatException e) {
                throw error("unexpected '" + c + "'");
            }
        }

        /**
         * Escapes \" \\ and \/ reach the default branch and append the character itself, as does
         * any other unknown escape; a backslash at the very end of the text throws
         * StringIndexOutOfBoundsException instead of the parser's own error.
         */
        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (position >= text.length()) {
                    throw error("string ends early");
                }
                char c = text.charAt(position++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(position++);
                switch (escaped) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default: out.append(escaped);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        /**
         * Map keys are written as strings through String.valueOf; values recurse, so nested maps
         * and lists come out in their iteration order.
         */
        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String separator = "";
                for (Object element : (List<?>) value) {
                    out.append(separator);
                    write(element, out);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else {
                // null, Boolean and BigDecimal are written through their text form, giving null,
                // true or false and the number.
                out.append(value);
            }
        }
    }
}

/*
 * Stand-in for the SDK maker's REST backend, which can't be had here (GUIDE §5): a small HTTP server
 * on loopback (the JDK's com.sun.net.httpserver), state in memory, seeded from
 * stubs/host/backend-seed.json. It serves every endpoint the app calls (gaps/agent.md "REST API":
 * A1-A8, G1-G5, C1-C3, U1, P1-P2, and QualityReporter's v2/quality-reports) and does their work:
 * it issues agent tokens for temporary registration tokens, answers identities, use cases and
 * pincodes from its data, deletes pincodes, keeps recordings, case reports (with each report's state
 * history), pictures, signatures, proposition states, ACD agent requests (queued per partner) and
 * quality reports, and serves what it stored. Agent endpoints take the token issued by A1 (unknown:
 * 401); guest endpoints take the call reference of a known reference (unknown: 404).
 *
 * Tests and the start command: RestBackend.start() (free loopback port), baseUrl(), pointAppAt(context,
 * baseUrl) (the app's own setting universal_settings/api_base_url), then calls() and the readers
 * below for what the app sent and what was stored.
 */
package host;

import android.content.Context;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RestBackend {

  public static final String DEFAULT_SEED = "stubs/host/backend-seed.json";
  private static final String JSON_API = "application/vnd.api+json";
  private static final String JSON = "application/json; charset=UTF-8";

  /** One HTTP request the app made, as received, with the status it was answered. */
  public static final class Request {
    public final String method;
    /** Path below the base URL, with the query if any, e.g. "v2/identity?include=...". */
    public final String path;
    /** Header values by lower-case name (the first value of each). */
    public final Map<String, String> headers;
    public final byte[] body;
    public int status;

    Request(String method, String path, Map<String, String> headers, byte[] body) {
      this.method = method;
      this.path = path;
      this.headers = headers;
      this.body = body;
    }

    public String bodyText() {
      return new String(body, StandardCharsets.UTF_8);
    }

    /** The body parsed as JSON (maps, lists, strings, numbers, booleans). */
    public Object json() {
      return parse(bodyText());
    }

    @Override
    public String toString() {
      return method + " " + path + " -> " + status;
    }
  }

  /** An uploaded picture: the decoded image bytes and the metadata sent with them. */
  public static final class Picture {
    public final String agent;
    public final byte[] content;
    public final Map<String, Object> metadata;

    Picture(String agent, byte[] content, Map<String, Object> metadata) {
      this.agent = agent;
      this.content = content;
      this.metadata = metadata;
    }
  }

  private static final Moshi MOSHI = new Moshi.Builder().build();
  private static final JsonAdapter<Object> JSON_ADAPTER = MOSHI.adapter(Object.class);

  private final HttpServer server;
  private final String baseUrl;
  private final List<Request> calls = new ArrayList<>();

  // Seed data, by id
  private final Map<String, Map<String, Object>> agents = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> providers = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> consents = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> usecases = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> languages = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> locations = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> references = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> queues = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> conferences = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> invitations = new LinkedHashMap<>();
  private final Map<String, Object> buttonNumbers;

  // State
  private final Map<String, String> agentTokens = new LinkedHashMap<>(); // token -> agent id
  private final Map<String, Map<String, Object>> pincodes = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> caseReports = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> recordings = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> agentRequests = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> callsCreated = new LinkedHashMap<>();
  private final Map<String, byte[]> signatures = new LinkedHashMap<>();
  private final Map<String, List<String>> propositionStates = new LinkedHashMap<>();
  private final List<Picture> pictures = new ArrayList<>();
  private final Map<String, Object> qualityReports = new LinkedHashMap<>();
  private int counter;

  private RestBackend(Map<String, Object> seed) throws IOException {
    index(seed, "agents", agents);
    index(seed, "providers", providers);
    index(seed, "agent-consents", consents);
    index(seed, "usecases", usecases);
    index(seed, "products", products);
    index(seed, "languages", languages);
    index(seed, "locations", locations);
    index(seed, "pincodes", pincodes);
    index(seed, "case-reports", caseReports);
    index(seed, "queues", queues);
    index(seed, "conferences", conferences);
    index(seed, "conference-invitations", invitations);
    for (Object o : list(seed.get("references"))) {
      references.put(str(map(o).get("reference")), map(o));
    }
    for (Map<String, Object> report : caseReports.values()) {
      List<Object> states = new ArrayList<>();
      if (report.get("state") != null) states.add(report.get("state"));
      report.put("states", states);
      report.put("updates", new ArrayList<>());
    }
    buttonNumbers = map(seed.get("button-numbers"));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
  }

  /** Starts a backend seeded from stubs/host/backend-seed.json on a free loopback port. */
  public static RestBackend start() throws IOException {
    return start(new File(DEFAULT_SEED));
  }

  public static RestBackend start(File seed) throws IOException {
    Map<String, Object> data = map(parse(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
    RestBackend backend = new RestBackend(data);
    backend.server.start();
    return backend;
  }

  /** Points the app at a backend through its own setting (universal_settings / api_base_url). */
  public static void pointAppAt(Context context, String baseUrl) {
    context.getSharedPreferences("universal_settings", Context.MODE_PRIVATE)
        .edit().putString("api_base_url", baseUrl).commit();
  }

  /** http://127.0.0.1:PORT/api/ */
  public String baseUrl() {
    return baseUrl;
  }

  public void stop() {
    server.stop(0);
  }

  // ---------------------------------------------------------------- what was sent and stored

  public synchronized List<Request> calls() {
    return new ArrayList<>(calls);
  }

  /** Requests whose method matches and whose path starts with pathPrefix (e.g. "v2/identity"). */
  public synchronized List<Request> calls(String method, String pathPrefix) {
    List<Request> result = new ArrayList<>();
    for (Request r : calls) {
      if (r.method.equals(method) && r.path.startsWith(pathPrefix)) result.add(r);
    }
    return result;
  }

  /** The stored case report (fields merged from its creation and updates; "states": its history). */
  public synchronized Map<String, Object> caseReport(String id) {
    return caseReports.get(id);
  }

  public synchronized List<String> caseReportIds() {
    return new ArrayList<>(caseReports.keySet());
  }

  /** The states a case report went through, in order. */
  @SuppressWarnings("unchecked")
  public synchronized List<String> caseReportStates(String id) {
    Map<String, Object> report = caseReports.get(id);
    return report == null ? Collections.<String>emptyList() : new ArrayList<>((List<String>) (List<?>) report.get("states"));
  }

  /** A recording: "status" (the last), "statuses" (history), "relationships", "attributes". */
  public synchronized Map<String, Object> recording(String id) {
    return recordings.get(id);
  }

  public synchronized List<String> recordingIds() {
    return new ArrayList<>(recordings.keySet());
  }

  /** A pincode (its resource, plus "agent", "usecase", "case-report", "deleted"). */
  public synchronized Map<String, Object> pincode(String id) {
    return pincodes.get(id);
  }

  public synchronized List<Picture> pictures() {
    return new ArrayList<>(pictures);
  }

  public synchronized byte[] signature(String propositionId) {
    return signatures.get(propositionId);
  }

  public synchronized List<String> propositionStates(String propositionId) {
    List<String> states = propositionStates.get(propositionId);
    return states == null ? Collections.<String>emptyList() : new ArrayList<>(states);
  }

  /** ACD agent requests by id ("status", "waiting_time", "partner", the request's fields). */
  public synchronized Map<String, Map<String, Object>> agentRequests() {
    return new LinkedHashMap<>(agentRequests);
  }

  /** Calls created through POST v2/calls by id ("pincode", "suffix", "state", "next-action"). */
  public synchronized Map<String, Map<String, Object>> pincodeCalls() {
    return new LinkedHashMap<>(callsCreated);
  }

  /** Quality reports by id, as posted. */
  public synchronized Map<String, Object> qualityReports() {
    return new LinkedHashMap<>(qualityReports);
  }

  /** The seeded agent (plus what registration stored: "fcm-token", "device", "os-version", ...). */
  public synchronized Map<String, Object> agent(String login) {
    for (Map<String, Object> agent : agents.values()) {
      if (login.equals(agent.get("login"))) return agent;
    }
    return null;
  }

  // ---------------------------------------------------------------- what the agent's console does

  /**
   * Creates a pincode for an agent's use case, as the agent does from the console, with its case
   * report in state "pincode-created"; returns its value. The app learns of it by a pincode-created push.
   */
  public synchronized String createPincode(String agentLogin, String usecaseId, String media, String recipient) {
    String agentId = str(agent(agentLogin).get("id"));
    String value;
    do {
      value = String.format(Locale.ROOT, "%06d", (long) (Math.random() * 1_000_000));
    } while (pincodes.containsKey(value));
    String caseReportId = "cr-" + (++counter);
    Map<String, Object> report = new LinkedHashMap<>();
    report.put("id", caseReportId);
    report.put("usecase", usecaseId);
    report.put("state", "pincode-created");
    report.put("states", new ArrayList<>(Collections.singletonList("pincode-created")));
    report.put("updates", new ArrayList<>());
    caseReports.put(caseReportId, report);
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put("mpi", String.format(Locale.ROOT, "mp%028d", Long.parseLong(value)));
    attributes.put("reference", "Code " + value);
    attributes.put("recipient", recipient);
    attributes.put("media", media);
    Map<String, Object> pincode = new LinkedHashMap<>();
    pincode.put("id", value);
    pincode.put("agent", agentId);
    pincode.put("usecase", usecaseId);
    pincode.put("case-report", caseReportId);
    pincode.put("attributes", attributes);
    pincodes.put(value, pincode);
    agents.get(agentId).put("pincode", value);
    return value;
  }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getRawPath();
    String query = exchange.getRequestURI().getRawQuery();
    Map<String, String> headers = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
      if (!e.getValue().isEmpty()) headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    String relative = path.startsWith("/api/") ? path.substring(5) : path;
    Request request = new Request(exchange.getRequestMethod(), relative + (query != null ? "?" + query : ""), headers, body);
    Reply reply;
    synchronized (this) {
      try {
        reply = path.startsWith("/api/") ? route(request, relative) : Reply.status(404);
      } catch (RuntimeException e) {
        e.printStackTrace();
        reply = Reply.status(400);
      }
      request.status = reply.status;
      calls.add(request);
    }
    if (reply.body == null) {
      exchange.sendResponseHeaders(reply.status, -1);
    } else {
      byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", reply.contentType);
      exchange.sendResponseHeaders(reply.status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
    exchange.close();
  }

  private static final class Reply {
    final int status;
    final String contentType;
    final String body;

    Reply(int status, String contentType, String body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }

    static Reply status(int status) {
      return new Reply(status, null, null);
    }

    static Reply json(int status, String contentType, Object value) {
      return new Reply(status, contentType, JSON_ADAPTER.toJson(value));
    }
  }

  private Reply route(Request r, String path) {
    String m = r.method;
    boolean update = m.equals("PATCH") || m.equals("PUT");
    Matcher x;
    // Agent API (JSON:API)
    if (path.equals("v2/authorization-tokens") && m.equals("POST")) return createAuthorizationToken(r);
    if (path.equals("v2/identity") && (m.equals("GET") || m.equals("PATCH"))) return identity(r);
    if (path.equals("v2/recordings") && m.equals("POST")) return createRecording(r);
    if ((x = match("v2/recordings/([^/]+)", path)) != null && m.equals("PATCH")) return updateRecording(r, x.group(1));
    if ((x = match("v2/pincodes/([^/]+)", path)) != null && (m.equals("GET") || m.equals("DELETE"))) return pincode(r, x.group(1));
    if ((x = match("v2/usecases/([^/]+)", path)) != null && m.equals("GET")) return usecase(r, x.group(1));
    // Guest API
    if (path.equals("v2/calls") && m.equals("POST")) return createCall(r);
    if ((x = match("v1.7/external/conferenceInvitations/([^/]+)", path)) != null && m.equals("GET")) return invitation(r, x.group(1));
    if (path.equals("v1.7/external/agentRequests") && m.equals("POST")) return createAgentRequest(r);
    if ((x = match("v1.7/external/agentRequests/([^/]+)", path)) != null && m.equals("PUT")) return cancelAgentRequest(r, x.group(1));
    if ((x = match("v1.7/attendee/references/([^/]+)", path)) != null && m.equals("GET")) return reference(r, x.group(1));
    // Case reports
    if (path.equals("v1.7/external/case-reports") && m.equals("POST")) return createCaseReport(r);
    if ((x = match("v1.7/external/case-reports/([^/]+)", path)) != null && update) return updateCaseReport(r, x.group(1), false);
    if ((x = match("v1.7/user/case-reports/([^/]+)", path)) != null && update) return updateCaseReport(r, x.group(1), true);
    // Media upload, propositions
    if (path.equals("v1.7/user/uploadPictures") && m.equals("POST")) return uploadPicture(r);
    if ((x = match("v1.7/external/propositions/([^/]+)/signature", path)) != null && m.equals("POST")) return signature(r, x.group(1));
    if ((x = match("v1.7/external/propositions/([^/]+)", path)) != null && update) return proposition(r, x.group(1));
    // Quality reports
    if (path.equals("v2/quality-reports") && m.equals("POST")) return createQualityReport(r);
    if ((x = match("v2/quality-reports/([^/]+)", path)) != null && m.equals("GET")) {
      Object report = qualityReports.get(x.group(1));
      return report == null ? Reply.status(404) : Reply.json(200, JSON, report);
    }
    return Reply.status(404);
  }

  // ---------------------------------------------------------------- agent API

  /** A1: a seeded temporary registration token becomes an agent token. */
  private Reply createAuthorizationToken(Request r) {
    Map<String, Object> attributes = map(sent(r, "data").get("attributes"));
    Map<String, Object> agent = null;
    for (Map<String, Object> a : agents.values()) {
      if (a.get("temporary-token") != null && a.get("temporary-token").equals(attributes.get("temporary-token"))) agent = a;
    }
    if (agent == null) return Reply.status(401);
    String token = "agt-" + UUID.randomUUID();
    agentTokens.put(token, str(agent.get("id")));
    for (String key : new String[]{"fcm-token", "reference", "device", "os-version"}) {
      agent.put(key, attributes.get(key));
    }
    String now = rfc3339(new Date());
    agent.put("registered-at", now);
    agent.put("connected-at", now);
    Map<String, Object> data = resource("authorization-tokens", token, attributes);
    return Reply.json(201, JSON_API, document(data, null));
  }

  /** A member of the request's JSON body. */
  private static Map<String, Object> sent(Request r, String key) {
    return map(map(r.json()).get(key));
  }

  private Map<String, Object> agentOf(Request r) {
    String agentId = agentTokens.get(r.headers.get("x-authorization-token"));
    return agentId == null ? null : agents.get(agentId);
  }

  /** A2 (GET) / A3 (PATCH: stores the new fcm-token) v2/identity. */
  private Reply identity(Request r) {
    Map<String, Object> agent = agentOf(r);
    if (agent == null) return Reply.status(401);
    if (r.method.equals("PATCH")) {
      Map<String, Object> attributes = map(sent(r, "data").get("attributes"));
      for (String key : new String[]{"fcm-token", "reference", "os-version"}) {
        if (attributes.get(key) != null) agent.put(key, attributes.get(key));
      }
      agent.put("connected-at", rfc3339(new Date()));
    }
    Map<String, Object> attributes = new LinkedHashMap<>();
    for (String key : new String[]{"login", "displayname", "fcm-token", "language", "email-address", "phone-number",
        "registered-at", "connected-at", "require-consent", "recording", "reference", "device", "os-version"}) {
      if (agent.get(key) != null) attributes.put(key, agent.get(key));
    }
    Map<String, Object> relationships = new LinkedHashMap<>();
    List<Object> included = new ArrayList<>();
    included.add(entity("providers", providers.get(str(agent.get("provider")))));
    relate(relationships, included, "consent", "agent-consents", consents, str(agent.get("consent")));
    List<Object> usecaseRefs = new ArrayList<>();
    for (Object id : list(agent.get("usecases"))) {
      usecaseRefs.add(identifier("usecases", str(id)));
      included.add(usecaseResource(str(id)));
    }
    relationships.put("usecases", Collections.singletonMap("data", usecaseRefs));
    String productId = str(agent.get("guest-product"));
    relationships.put("guest-product", relation("products", productId));
    if (productId != null) {
      included.add(productResource(productId));
      String productUsecase = str(products.get(productId).get("usecase"));
      if (productUsecase != null && !list(agent.get("usecases")).contains(productUsecase)) included.add(usecaseResource(productUsecase));
    }
    relate(relationships, included, "guest-language", "languages", languages, str(agent.get("guest-language")));
    relate(relationships, included, "guest-location", "locations", locations, str(agent.get("guest-location")));
    Map<String, Object> pincode = pincodes.get(str(agent.get("pincode")));
    if (pincode != null && !Boolean.TRUE.equals(pincode.get("deleted"))) {
      relationships.put("pincode", relation("pincodes", str(pincode.get("id"))));
      included.add(pincodeResource(pincode));
      if (!list(agent.get("usecases")).contains(pincode.get("usecase"))) included.add(usecaseResource(str(pincode.get("usecase"))));
      included.add(caseReportResource(str(pincode.get("case-report"))));
    } else {
      relationships.put("pincode", Collections.singletonMap("data", null));
    }
    Map<String, Object> data = resource("identities", str(agent.get("id")), attributes);
    data.put("relationships", relationships);
    return Reply.json(200, JSON_API, document(data, included));
  }

  /** A4: a recording of a use case, status "requested". */
  private Reply createRecording(Request r) {
    if (agentOf(r) == null) return Reply.status(401);
    Map<String, Object> sent = sent(r, "data");
    String id = "rec-" + (++counter);
    Map<String, Object> attributes = new LinkedHashMap<>(map(sent.get("attributes")));
    attributes.put("status", "requested");
    Map<String, Object> recording = resource("recordings", id, attributes);
    recording.put("relationships", sent.get("relationships"));
    recording.put("status", "requested");
    recording.put("statuses", new ArrayList<>(Collections.singletonList("requested")));
    recordings.put(id, recording);
    return Reply.json(201, JSON_API, document(resource("recordings", id, attributes), null));
  }

  /** A5: started / completed. */
  @SuppressWarnings("unchecked")
  private Reply updateRecording(Request r, String id) {
    if (agentOf(r) == null) return Reply.status(401);
    Map<String, Object> recording = recordings.get(id);
    if (recording == null) return Reply.status(404);
    Object status = map(sent(r, "data").get("attributes")).get("status");
    if (status != null) {
      recording.put("status", status);
      ((List<Object>) recording.get("statuses")).add(status);
      map(recording.get("attributes")).put("status", status);
    }
    return Reply.json(200, JSON_API, document(resource("recordings", id, map(recording.get("attributes"))), null));
  }

  /** A6 (GET, with its use case and case report) / A7 (DELETE) of the agent's own pincode. */
  private Reply pincode(Request r, String id) {
    Map<String, Object> agent = agentOf(r);
    if (agent == null) return Reply.status(401);
    Map<String, Object> pincode = pincodes.get(id);
    if (pincode == null || Boolean.TRUE.equals(pincode.get("deleted")) || !pincode.get("agent").equals(agent.get("id"))) {
      return Reply.status(404);
    }
    if (r.method.equals("DELETE")) {
      pincode.put("deleted", true);
      appendState(caseReports.get(str(pincode.get("case-report"))), "pincode-deleted", null);
      return Reply.status(204);
    }
    List<Object> included = new ArrayList<>();
    included.add(usecaseResource(str(pincode.get("usecase"))));
    included.add(caseReportResource(str(pincode.get("case-report"))));
    return Reply.json(200, JSON_API, document(pincodeResource(pincode), included));
  }

  /** A8 */
  private Reply usecase(Request r, String id) {
    if (agentOf(r) == null) return Reply.status(401);
    if (!usecases.containsKey(id)) return Reply.status(404);
    return Reply.json(200, JSON_API, document(usecaseResource(id), null));
  }

  // ---------------------------------------------------------------- guest API

  private Map<String, Object> referenceOf(String callReference) {
    return callReference == null ? null : references.get(callReference);
  }

  /** The reference of the guest's call the request is authorized with. */
  private Map<String, Object> callReferenceOf(Request r) {
    return referenceOf(r.headers.get("x-authorization"));
  }

  /**
   * G1: the guest of a pincode call is connected; the next action follows the pincode's state: "call"
   * once its agent accepted or connected, "wait" before. An unknown or deleted pincode: 404.
   */
  private Reply createCall(Request r) {
    if (referenceOf(r.headers.get("x-authorization-hash")) == null) return Reply.status(404);
    Map<String, Object> attributes = map(sent(r, "data").get("attributes"));
    Map<String, Object> pincode = pincodes.get(str(attributes.get("pincode")));
    if (pincode == null || Boolean.TRUE.equals(pincode.get("deleted"))) return Reply.status(404);
    String action = "wait";
    for (String state : caseReportStates(str(pincode.get("case-report")))) {
      if (state.equals("call-accepted") || state.equals("host-connected") || state.equals("call-started")) action = "call";
      if (state.equals("call-declined") || state.equals("call-terminated")) action = "wait";
    }
    String id = "call-" + (++counter);
    Map<String, Object> stored = new LinkedHashMap<>(attributes);
    stored.put("next-action", action);
    callsCreated.put(id, stored);
    return Reply.json(201, JSON_API, document(resource("calls", id, stored), null));
  }

  /** G2 */
  private Reply invitation(Request r, String id) {
    if (callReferenceOf(r) == null) return Reply.status(404);
    Map<String, Object> invitation = invitations.get(id);
    if (invitation == null) return Reply.status(404);
    Map<String, Object> conference = conferences.get(str(invitation.get("conference")));
    Map<String, Object> conferenceOut = new LinkedHashMap<>();
    conferenceOut.put("id", conference.get("id"));
    conferenceOut.put("host", Long.valueOf(str(conference.get("host"))));
    conferenceOut.put("mpi", conference.get("mpi"));
    conferenceOut.put("expired", conference.get("expired"));
    conferenceOut.put("case_id", conference.get("case-report"));
    List<Object> members = new ArrayList<>();
    for (Map<String, Object> agent : agents.values()) {
      Map<String, Object> member = new LinkedHashMap<>();
      member.put("id", Long.valueOf(str(agent.get("id"))));
      member.put("login", agent.get("login"));
      members.add(member);
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("conferenceInvitation", invitation);
    out.put("conferences", Collections.singletonList(conferenceOut));
    out.put("members", members);
    return Reply.json(200, JSON, out);
  }

  /**
   * G3: queues a request on its partner's queue: "waiting_time" with the estimated wait (201), or
   * service_unavailable / service_closed / agent_unavailable (410).
   */
  private Reply createAgentRequest(Request r) {
    if (callReferenceOf(r) == null) return Reply.status(404);
    Map<String, Object> request = new LinkedHashMap<>(sent(r, "agent_request"));
    Map<String, Object> queue = queues.get(str(request.get("partner")));
    String id = "req-" + (++counter);
    request.put("id", id);
    int status = 410;
    if (queue == null) {
      request.put("status", "service_unavailable");
    } else if (!Boolean.TRUE.equals(queue.get("open"))) {
      request.put("status", "service_closed");
    } else if (((Number) queue.get("agents")).intValue() <= 0) {
      request.put("status", "agent_unavailable");
    } else {
      int ahead = 0;
      for (Map<String, Object> other : agentRequests.values()) {
        if ("waiting_time".equals(other.get("status")) && queue.get("id").equals(other.get("partner"))) ahead++;
      }
      long handling = ((Number) queue.get("handling-time")).longValue();
      request.put("status", "waiting_time");
      request.put("waiting_time", (ahead + 1) * handling / ((Number) queue.get("agents")).intValue());
      status = 201;
    }
    agentRequests.put(id, request);
    Map<String, Object> reply = new LinkedHashMap<>(request);
    reply.remove("partner"); // the request is cancelled through v1.7/external/agentRequests/{id}
    return Reply.json(status, JSON, Collections.singletonMap("agent_request", reply));
  }

  /** G4 */
  private Reply cancelAgentRequest(Request r, String id) {
    if (callReferenceOf(r) == null) return Reply.status(404);
    Map<String, Object> request = agentRequests.get(id);
    if (request == null) return Reply.status(404);
    Object status = sent(r, "agent_request").get("status");
    request.put("status", status != null ? status : "attendee_cancel");
    return Reply.status(204);
  }

  /**
   * G5: the attendee-reference document in the format ResponseParser reads (documented there), built
   * from the reference's use case, agent, product, language and location.
   */
  private Reply reference(Request r, String ref) {
    Map<String, Object> reference = referenceOf(ref);
    if (reference == null) return Reply.status(404);
    Map<String, Object> usecase = usecases.get(str(reference.get("usecase")));
    Map<String, Object> a = map(usecase.get("attributes"));
    Map<String, Object> agent = agents.get(str(reference.get("agent")));
    Map<String, Object> provider = map(providers.get(str(agent.get("provider"))).get("attributes"));

    Map<String, Object> doc = new LinkedHashMap<>();
    doc.put("role", reference.get("role") != null ? reference.get("role") : "GUEST");
    String distribution = str(a.get("call-distribution"));
    // The agent the guest calls (direct, code and conference calls); a queue picks one itself
    Object caseId = "acd".equals(distribution) ? null : agent.get("login");
    doc.put("caseId", caseId);
    Map<String, Object> conference = reference.get("conference") != null ? conferences.get(str(reference.get("conference"))) : null;
    Map<String, Object> consent = new LinkedHashMap<>();
    consent.put("agentName", provider.get("webapp-id"));
    consent.put("userId", joinPaths(str(provider.get("rtcc-env")), str(provider.get("hap-path"))));
    consent.put("caseId", caseId);
    consent.put("scenarioName", conference != null ? conference.get("mpi") : null);
    doc.put("consent", consent);

    Map<String, Object> product = reference.get("product") != null ? products.get(str(reference.get("product"))) : null;
    Map<String, Object> language = reference.get("language") != null ? languages.get(str(reference.get("language"))) : null;
    if (language == null) {
      // The reference's own language, else the one asked for, when the provider has it
      String asked = r.headers.get("accept-language");
      for (Map<String, Object> l : languages.values()) {
        if (asked != null && asked.startsWith(str(map(l.get("attributes")).get("code")))) language = l;
      }
    }
    String locationId = str(reference.get("location"));
    String hash = str(a.get("hash-value"));
    if (product != null) {
      doc.put("channel", mapOf("id", Long.valueOf(str(product.get("id"))), "productId", Long.valueOf(str(product.get("id")))));
      hash = str(map(product.get("attributes")).get("hash-value"));
      if (reference.get("language") != null || locationId != null) {
        hash += "," + (reference.get("language") != null ? str(map(language.get("attributes")).get("code")) : "-1")
            + "," + (locationId != null ? locationId : "-1");
      }
    }
    doc.put("hashValue", hash);
    if (locationId != null) doc.put("bar", mapOf("id", Long.valueOf(locationId)));
    if (language != null) doc.put("language", mapOf("id", Long.valueOf(str(language.get("id")))));
    if (reference.get("parameters") != null) doc.put("parameters", reference.get("parameters"));

    Map<String, Object> details = new LinkedHashMap<>();
    details.put("id", Long.valueOf(str(usecase.get("id"))));
    details.put("mobile", Boolean.TRUE.equals(a.get("mobile")));
    details.put("metadata", new LinkedHashMap<>());
    Map<String, Object> recording = map(a.get("recording"));
    if (recording != null) {
      details.put("recording", mapOf("autoStart", Boolean.TRUE.equals(recording.get("autostart")),
          "audioOnly", "audio".equals(recording.get("media"))));
    }
    if (a.get("ocr-collimator-ratio") != null) details.put("ocrCollimatorRatio", a.get("ocr-collimator-ratio"));
    if (a.get("ocr-safe-area") != null) details.put("ocrSafeArea", a.get("ocr-safe-area"));
    Map<String, Object> savePicture = map(a.get("save-picture"));
    if (savePicture != null) details.put("savePicture", mapOf("media", savePicture.get("media"), "type", savePicture.get("type")));
    details.put("callDistribution", "acd".equals(distribution) ? 0L : "code".equals(distribution) ? 2L : 1L);
    if (usecase.get("guest-consent") != null) details.put("consent", usecase.get("guest-consent"));

    Map<String, Object> g = map(a.get("guest"));
    Map<String, Object> guest = participant(g);
    Map<String, Object> chat = map(g.get("chat"));
    guest.put("messageOverlayTimeout", chat != null && chat.get("message-overlay-timeout") != null ? chat.get("message-overlay-timeout") : 0L);
    guest.put("quickbar", chat != null && Boolean.TRUE.equals(chat.get("quickbar")));
    guest.put("enabled", true);
    guest.put("survey", survey(map(g.get("survey"))));
    guest.put("mobileButtons", buttons(a, "mobile"));
    details.put("guest", guest);

    Map<String, Object> ag = map(a.get("agent"));
    Map<String, Object> agentDetails = participant(ag);
    agentDetails.put("guestVideoWhileTakePicture", flag(ag.get("guest-video-while-take-picture")));
    agentDetails.put("survey", survey(map(ag.get("survey"))));
    agentDetails.put("localButtons", buttons(a, "local"));
    agentDetails.put("remoteButtons", buttons(a, "remote"));
    details.put("agent", agentDetails);

    Object multiparty = a.get("multiparty");
    if (multiparty instanceof Map && map(multiparty).get("attendee") != null) {
      Map<String, Object> attendee = participant(map(map(multiparty).get("attendee")));
      attendee.remove("pointer");
      attendee.put("attendeeButtons", buttons(a, "attendee"));
      details.put("attendee", attendee);
    }
    doc.put("details", details);
    return Reply.json(200, JSON, doc);
  }

  private static Map<String, Object> participant(Map<String, Object> p) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("videoProfile", p.get("video-profile"));
    out.put("videoCapture", p.get("video-capture"));
    out.put("camera", flag(p.get("camera")));
    out.put("pointer", flag(p.get("pointer")));
    out.put("muted", flag(p.get("muted")));
    return out;
  }

  private static Map<String, Object> survey(Map<String, Object> survey) {
    if (survey == null || survey.get("mode") == null || "none".equals(survey.get("mode"))) return null;
    return mapOf("immediate", "auto".equals(survey.get("mode")), "button", survey.get("button-label"),
        "title", survey.get("popup-label"), "raw", survey.get("url"));
  }

  /** A bar's buttons, by position, as the comma-separated button numbers of the reference format. */
  private String buttons(Map<String, Object> attributes, String role) {
    for (Object o : list(attributes.get("bars"))) {
      if (!role.equals(map(o).get("role"))) continue;
      List<Map<String, Object>> bar = new ArrayList<>();
      for (Object b : list(map(o).get("buttons"))) bar.add(map(b));
      bar.sort((l, r) -> Long.compare(((Number) l.get("position")).longValue(), ((Number) r.get("position")).longValue()));
      StringBuilder out = new StringBuilder();
      for (Map<String, Object> b : bar) {
        Object number = buttonNumbers.get(str(b.get("role")));
        if (number == null) continue;
        if (out.length() > 0) out.append(',');
        out.append(number);
      }
      return out.toString();
    }
    return null;
  }

  // ---------------------------------------------------------------- case reports

  /** C1: a new case report for a known reference. */
  private Reply createCaseReport(Request r) {
    Map<String, Object> reference = callReferenceOf(r);
    if (reference == null) return Reply.status(404);
    Map<String, Object> sent = sent(r, "case-report");
    String id = "cr-" + (++counter);
    Map<String, Object> report = new LinkedHashMap<>();
    report.put("id", id);
    report.put("call-reference", r.headers.get("x-authorization"));
    report.put("states", new ArrayList<>());
    report.put("updates", new ArrayList<>());
    caseReports.put(id, report);
    appendState(report, null, sent);
    if (report.get("reference") == null) report.put("reference", reference.get("label"));
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("id", id);
    out.put("display_consent", usecases.get(str(reference.get("usecase"))).get("guest-consent") != null);
    out.put("reference", report.get("reference"));
    return Reply.json(201, JSON, Collections.singletonMap("case-report", out));
  }

  /** C2 (call reference) / C3 (agent token): an update of a known case report. */
  private Reply updateCaseReport(Request r, String id, boolean byAgent) {
    if (byAgent ? agentOf(r) == null : callReferenceOf(r) == null) {
      return Reply.status(byAgent ? 401 : 404);
    }
    Map<String, Object> report = caseReports.get(id);
    if (report == null) return Reply.status(404);
    appendState(report, null, sent(r, "case-report"));
    return Reply.status(204);
  }

  @SuppressWarnings("unchecked")
  private static void appendState(Map<String, Object> report, String state, Map<String, Object> update) {
    if (report == null) return;
    if (update != null) {
      ((List<Object>) report.get("updates")).add(update);
      for (Map.Entry<String, Object> e : update.entrySet()) {
        if (!e.getKey().equals("id")) report.put(e.getKey(), e.getValue());
      }
      state = str(update.get("state"));
    }
    if (state != null) {
      report.put("state", state);
      ((List<Object>) report.get("states")).add(state);
    }
  }

  // ---------------------------------------------------------------- pictures, propositions, quality

  /** U1: the picture is decoded from base64 and kept with its metadata. */
  private Reply uploadPicture(Request r) {
    Map<String, Object> agent = agentOf(r);
    if (agent == null) return Reply.status(401);
    Map<String, Object> metadata = new LinkedHashMap<>(sent(r, "uploadPicture"));
    Object content = metadata.remove("content");
    byte[] image;
    try {
      image = Base64.getMimeDecoder().decode(str(content));
    } catch (IllegalArgumentException | NullPointerException e) {
      return Reply.status(400);
    }
    if (image.length == 0) return Reply.status(400);
    pictures.add(new Picture(str(agent.get("login")), image, metadata));
    return Reply.status(201);
  }

  /** P1: the multipart part "signature" (signature.png) is kept for its proposition. */
  private Reply signature(Request r, String id) {
    if (callReferenceOf(r) == null) return Reply.status(404);
    Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.headers.get("content-type")));
    if (!boundary.find()) return Reply.status(400);
    String body = new String(r.body, StandardCharsets.ISO_8859_1);
    for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
      int end = part.indexOf("\r\n\r\n");
      if (end < 0 || !part.substring(0, end).contains("name=\"signature\"")) continue;
      String content = part.substring(end + 4);
      if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
      signatures.put(id, content.getBytes(StandardCharsets.ISO_8859_1));
      return Reply.status(201);
    }
    return Reply.status(400);
  }

  /** P2: {"proposition":{"state":"accepted"|"canceled"}} */
  private Reply proposition(Request r, String id) {
    if (callReferenceOf(r) == null) return Reply.status(404);
    Object state = sent(r, "proposition").get("state");
    if (state == null) return Reply.status(400);
    propositionStates.computeIfAbsent(id, k -> new ArrayList<>()).add(str(state));
    return Reply.status(204);
  }

  /** The quality report is kept; the answer is the link (plain text) under which it is served. */
  private Reply createQualityReport(Request r) {
    String id = "qr-" + (++counter);
    qualityReports.put(id, r.json());
    return new Reply(201, "text/plain; charset=UTF-8", baseUrl + "v2/quality-reports/" + id);
  }

  // ---------------------------------------------------------------- JSON:API resources

  private static Map<String, Object> document(Object data, List<Object> included) {
    Map<String, Object> doc = new LinkedHashMap<>();
    doc.put("data", data);
    if (included != null) doc.put("included", included);
    return doc;
  }

  private static Map<String, Object> resource(String type, String id, Map<String, Object> attributes) {
    Map<String, Object> resource = new LinkedHashMap<>();
    resource.put("type", type);
    resource.put("id", id);
    resource.put("attributes", attributes);
    return resource;
  }

  private static Map<String, Object> entity(String type, Map<String, Object> seeded) {
    return resource(type, str(seeded.get("id")), map(seeded.get("attributes")));
  }

  private static Map<String, Object> identifier(String type, String id) {
    return mapOf("type", type, "id", id);
  }

  private static Map<String, Object> relation(String type, String id) {
    return Collections.singletonMap("data", id != null ? identifier(type, id) : null);
  }

  /** The relationship to a seeded entity, which goes to the included ones too when set. */
  private static void relate(Map<String, Object> relationships, List<Object> included, String key, String type,
      Map<String, Map<String, Object>> seeded, String id) {
    relationships.put(key, relation(type, id));
    if (id != null) included.add(entity(type, seeded.get(id)));
  }

  private Map<String, Object> usecaseResource(String id) {
    return entity("usecases", usecases.get(id));
  }

  private Map<String, Object> productResource(String id) {
    Map<String, Object> product = entity("products", products.get(id));
    product.put("relationships", Collections.singletonMap("usecase", relation("usecases", str(products.get(id).get("usecase")))));
    return product;
  }

  private static Map<String, Object> pincodeResource(Map<String, Object> pincode) {
    Map<String, Object> resource = entity("pincodes", pincode);
    Map<String, Object> relationships = new LinkedHashMap<>();
    relationships.put("usecase", relation("usecases", str(pincode.get("usecase"))));
    relationships.put("case-report", relation("case-reports", str(pincode.get("case-report"))));
    resource.put("relationships", relationships);
    return resource;
  }

  private Map<String, Object> caseReportResource(String id) {
    Map<String, Object> report = caseReports.get(id);
    Map<String, Object> attributes = new LinkedHashMap<>();
    if (report != null) {
      attributes.put("state", report.get("state"));
      attributes.put("reference", report.get("reference"));
    }
    return resource("case-reports", id, attributes);
  }

  // ---------------------------------------------------------------- helpers

  private static Object parse(String json) {
    try {
      return normalize(JSON_ADAPTER.fromJson(json));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Integral numbers become longs, so that they are written back without a fraction. */
  @SuppressWarnings("unchecked")
  private static Object normalize(Object value) {
    if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !Double.isInfinite((Double) value)) {
      return ((Double) value).longValue();
    }
    if (value instanceof Map) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) out.put(e.getKey(), normalize(e.getValue()));
      return out;
    }
    if (value instanceof List) {
      List<Object> out = new ArrayList<>();
      for (Object o : (List<Object>) value) out.add(normalize(o));
      return out;
    }
    return value;
  }

  private static void index(Map<String, Object> seed, String key, Map<String, Map<String, Object>> into) {
    for (Object o : list(seed.get(key))) into.put(str(map(o).get("id")), map(o));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(Object o) {
    return o instanceof Map ? (Map<String, Object>) o : null;
  }

  @SuppressWarnings("unchecked")
  private static List<Object> list(Object o) {
    return o instanceof List ? (List<Object>) o : Collections.emptyList();
  }

  private static String str(Object o) {
    return o == null ? null : String.valueOf(o);
  }

  private static long flag(Object o) {
    return Boolean.TRUE.equals(o) ? 1L : 0L;
  }

  private static Map<String, Object> mapOf(Object... keysAndValues) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return out;
  }

  private static String joinPaths(String a, String b) {
    if (a == null) return b;
    if (b == null) return a;
    return a.replaceAll("/+$", "") + "/" + b.replaceAll("^/+", "");
  }

  private static String rfc3339(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  private static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }
}

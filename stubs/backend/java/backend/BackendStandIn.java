// A stand-in for the operator's backend and for the SMS gateway, which can't be had; it is used by
// the tests and by the start command. One small server answers every https host the app calls
// (HTTPS on 127.0.0.1:443) and the SMS gateway (HTTP on 127.0.0.1:80). It routes by the last path
// segment (the hosts and the /prod/, /api/, /production/ prefixes are placeholders of one backend),
// keeps its own data, seeded from stubs/backend/seed.json, and changes it as the calls come in.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

    // The app writes and reads its server times as local time followed by a literal Z.
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);
    private static final DateTimeFormatter PICKED_DAY = DateTimeFormatter.ofPattern("dd/MM/yy", Locale.US);
    private static final DateTimeFormatter PLAIN_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("hh:mm a dd-MM-yyyy", Locale.US);
    private static final long DUPLICATE_WINDOW_MS = 59_000L;
    private static final long SESSION_MS = 15 * 60_000L;

    private static class Area { String id, name; }

    private static class Pack { String id, name, type; double base, tax; }

    private static class Agent { String id, login, password, phone, name, editPermission, offlineLimit; }

    private static class Box {
        String id, number, vc, status;
        LocalDate start, end;
        List<String> packs = new ArrayList<>();
    }

    private static class Customer {
        String id, managedId, name, aliasName, address, areaId, areaName, city, state, gender, phone, gstin,
                accountId, status, agentId, agreementNo, displayField;
        double previousPending;
        LocalDate endDate;
        List<Box> boxes = new ArrayList<>();
        List<History> history = new ArrayList<>();
    }

    private static class History { String stbNumber, vc, connectionType, status; LocalDate date; LocalDateTime updated; }

    private static class Txn {
        String id, customerId, agentId, type, invoice;
        int mode;
        double amount, balance;
        LocalDateTime time;
        long receivedAt;
    }

    private static class Complaint { String id, customerId, agentId, type, detail, status, remark; LocalDateTime date; }

    // Operator
    private String operatorId, operatorName, operatorGstin, supportNumber, operatorAddress, merchantId, apiKey,
            gatewayName, sendSms, companyStatus;
    private double remainingBalance;

    private final Map<String, Area> areas = new LinkedHashMap<>();
    private final Map<String, Pack> packs = new LinkedHashMap<>();
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final List<Txn> transactions = new ArrayList<>();
    private final Map<String, Complaint> complaints = new LinkedHashMap<>();
    private final List<JSONObject> visits = new ArrayList<>();
    private final List<JSONObject> gatewayPayments = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final List<JSONObject> leads = new ArrayList<>();
    private final List<String> smsNumbers = new ArrayList<>();
    private final List<String> smsMessages = new ArrayList<>();
    private int invoiceCounter, customerCounter, boxCounter, smsCounter;

    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    private BackendStandIn() {
    }

    /** Loads the seed, binds HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, and returns the running server. */
    public static BackendStandIn start() {
        BackendStandIn server = new BackendStandIn();
        try {
            server.loadSeed(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("backend.seed", "stubs/backend/seed.json"))), StandardCharsets.UTF_8));
            server.bind();
        } catch (Exception e) {
            server.stop();
            throw new IllegalStateException("backend stand-in could not start: " + e, e);
        }
        return server;
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The operator pays its subscription: the only way companyStatus becomes "Active" with nothing due. */
    public synchronized void markOperatorPaid() {
        companyStatus = "Active";
        remainingBalance = 0;
    }

    /** Texts of the SMS messages the gateway was asked to send, oldest first. */
    public synchronized List<String> smsMessages() {
        return new ArrayList<>(smsMessages);
    }

    /** The mobile numbers of those messages, in the same order. */
    public synchronized List<String> smsNumbers() {
        return new ArrayList<>(smsNumbers);
    }

    /** The payments the gateway accepted (session_id, customer_number, amount, transaction_number), oldest first. */
    public synchronized List<JSONObject> gatewayPayments() {
        return new ArrayList<>(gatewayPayments);
    }

    /** Registration leads kept from user-register-sms and sales-form, oldest first; "form" names the call. */
    public synchronized List<JSONObject> leads() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject lead : leads) {
            try {
                copy.add(new JSONObject(lead.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }

    // ---------------------------------------------------------------- server

    private void bind() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Under Robolectric, Conscrypt is the first security provider and cannot describe every
        // curve the JDK's TLS lists when it first loads; that one-time loading is done without it.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().startsWith("Conscrypt")) Security.removeProvider(provider.getName());
        }
        try {
            tls.createSSLEngine().getSession();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].getName().startsWith("Conscrypt")) Security.insertProviderAt(providers[i], i + 1);
            }
        }

        executor = Executors.newFixedThreadPool(4);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        https.start();
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String method = exchange.getRequestMethod();
            if (name.equals("sendsms.php") && method.equals("GET")) {
                String id = sendSms(exchange.getRequestURI().getRawQuery());
                reply(exchange, id == null ? 400 : 200, "text/plain; charset=utf-8", id == null ? "Invalid parameters" : id);
                return;
            }
            if (!method.equals("POST")) {
                reply(exchange, 404, "text/plain; charset=utf-8", "Not Found");
                return;
            }
            JSONObject body;
            try {
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                body = new JSONObject();
            }
            JSONObject answer;
            synchronized (this) {
                answer = route(name, body);
            }
            if (answer == null) {
                reply(exchange, 404, "text/plain; charset=utf-8", "Not Found");
            } else {
                reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain; charset=utf-8", "Internal Server Error");
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String name, JSONObject body) throws JSONException {
        switch (name) {
            case "soldaza2-validatenewuser": return validateUser(body);
            case "soldaza2-mobile-user-login-vk": return login(body);
            case "soldaza-mobile-all-packs":
            case "mobile-all-packs": return allPacks(body);
            case "soldaza2-get-area-and-agent-list":
            case "get-area-and-agent-list": return areasAndAgents(body);
            case "user-register-sms": return registerLead(body);
            case "sales-form": return salesForm(body);
            case "down-sync-offline": return downSync(body);
            case "appupsync": return upSync(body);
            case "getagentsummary": return agentSummary(body);
            case "addcustomertest": return addCustomer(body);
            case "mobileeditcustomer": return editCustomer(body);
            case "mobile-data-fetch-test":
            case "billapp2-mobile-data-fetch-test": return dataFetch(body);
            case "billapp-appupsyncmodified": return collect(body);
            case "getmobilelastbill": return lastBill(body);
            case "getcustomerbillhistory": return billHistory(body);
            case "acmecableezybillgetauthentication": return gatewayAuth(body);
            case "acmecableezybillprocesscustomerpayment": return gatewayPayment(body);
            case "get-active-packs-test": return activePacks(body);
            case "mobile-modify-packs-test": return modifyPacks(body);
            case "stb-details": return stbDetails(body);
            case "get-customer-stb-details": return stbHistory(body);
            case "visit-log": return visitLog(body);
            case "managecomplaints": return registerComplaint(body);
            case "getmobileassignedcomplaints": return assignedComplaints(body);
            case "updatecomplaintstatus": return updateComplaint(body);
            case "mobilecollectionreport":
            case "filtermobilecollectionreport": return collectionReport(body);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- login and registration

    private JSONObject validateUser(JSONObject body) throws JSONException {
        Agent agent = agentByLogin(body.optString("login_id"));
        boolean valid = agent != null && agent.password.equals(body.optString("password"))
                && agent.phone.equals(body.optString("phone"));
        return new JSONObject().put("p_out_mssg_flg", valid ? "S" : "E")
                .put("p_out_mssg", valid ? "User validated" : "Invalid user details");
    }

    private JSONObject login(JSONObject body) throws JSONException {
        Agent agent = agentByLogin(body.optString("username"));
        if (agent == null || !agent.password.equals(body.optString("password"))) {
            return new JSONObject().put("messageFlag", "E").put("messageText", "UNAUTHORIZED");
        }
        return new JSONObject().put("messageFlag", "S").put("messageText", "SUCCESS")
                .put("agentName", agent.name).put("agentId", agent.id).put("agentPhone", agent.phone)
                .put("offlineLimit", agent.offlineLimit).put("editPermission", agent.editPermission)
                .put("operatorId", operatorId).put("operatorName", operatorName).put("operatorGSTIN", operatorGstin)
                .put("merchantId", merchantId).put("apiKey", apiKey).put("gatewayName", gatewayName)
                .put("operatorSupport", supportNumber).put("operatorAddress", operatorAddress)
                .put("remainingBalance", remainingBalance).put("companyStatus", companyStatus)
                .put("operatorSendSMS", sendSms);
    }

    private JSONObject allPacks(JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        if (operatorId.equals(body.optString("operatorId"))) {
            for (Pack pack : packs.values()) {
                list.put(new JSONObject().put("packId", pack.id).put("packName", pack.name).put("packType", pack.type)
                        .put("packBasePrice", money(pack.base)).put("packTaxPrice", money(pack.tax))
                        .put("packTotalPrice", money(pack.base + pack.tax)));
            }
        }
        return new JSONObject().put("all_packs", list);
    }

    private JSONObject areasAndAgents(JSONObject body) throws JSONException {
        JSONArray areaList = new JSONArray();
        JSONArray agentList = new JSONArray();
        if (operatorId.equals(body.optString("operatorId"))) {
            for (Area area : areas.values()) {
                areaList.put(new JSONObject().put("id", area.id).put("area_name", area.name));
            }
            for (Agent agent : agents.values()) {
                agentList.put(new JSONObject().put("agentId", agent.id).put("agentName", agent.name)
                        .put("agentPhone", agent.phone));
            }
        }
        return new JSONObject().put("all_areas", areaList).put("all_agents", agentList);
    }

    private JSONObject registerLead(JSONObject body) throws JSONException {
        if (blank(body.optString("customer_name")) || blank(body.optString("phone"))) {
            return new JSONObject().put("response", "FAILURE");
        }
        leads.add(new JSONObject(body.toString()).put("form", "user-register-sms"));
        return new JSONObject().put("response", "SUCCESS");
    }

    private JSONObject salesForm(JSONObject body) throws JSONException {
        if (blank(body.optString("name")) || blank(body.optString("phone"))) {
            return new JSONObject().put("p_out_mssg_flg", "E").put("p_out_mssg", "Name and phone are required");
        }
        leads.add(new JSONObject(body.toString()).put("form", "sales-form"));
        return new JSONObject().put("p_out_mssg_flg", "S").put("p_out_mssg", "Lead registered");
    }

    // ---------------------------------------------------------------- customers and sync

    private JSONObject downSync(JSONObject body) throws JSONException {
        JSONArray results = new JSONArray();
        String agentId = body.optString("agentId");
        for (Customer customer : customers.values()) {
            if (customer.agentId.equals(agentId)) results.put(customerRow(customer, false));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject upSync(JSONObject body) throws JSONException {
        JSONObject device = body.optJSONObject("deviceVerify");
        String agentId = device == null ? "" : device.optString("agentId");
        JSONArray bills = body.optJSONArray("collectBillList");
        if (!agents.containsKey(agentId) || bills == null) {
            return new JSONObject().put("result", "FAILURE");
        }
        for (int i = 0; i < bills.length(); i++) {
            JSONObject bill = bills.optJSONObject(i);
            if (bill == null) continue;
            Customer customer = customers.get(bill.optString("customerId"));
            double amount = number(bill.optString("amountCollected"));
            String transactionId = bill.optString("transactionId");
            // An upload repeated after a lost reply carries the same transaction ids: store each once.
            if (customer == null || !(amount > 0) || blank(transactionId) || transactionById(transactionId) != null) continue;
            record(customer, transactionId, agentId, amount, bill.optInt("paymentMode", 1),
                    parseTime(bill.optString("collectionDate")), "mobile_collection");
        }
        return new JSONObject().put("result", "SUCCESS");
    }

    private JSONObject agentSummary(JSONObject body) throws JSONException {
        String agentId = body.optString("agent_id");
        JSONArray report = new JSONArray();
        if (agents.containsKey(agentId)) {
            YearMonth month = YearMonth.now();
            double collected = 0;
            int count = 0;
            LocalDateTime last = null;
            for (Txn txn : transactions) {
                if (!txn.agentId.equals(agentId)) continue;
                if (YearMonth.from(txn.time).equals(month)) {
                    collected += txn.amount;
                    count++;
                }
                if (last == null || txn.time.isAfter(last)) last = txn.time;
            }
            double pending = 0;
            int pendingCustomers = 0, total = 0;
            for (Customer customer : customers.values()) {
                if (!customer.agentId.equals(agentId)) continue;
                total++;
                double due = totalPayable(customer);
                if (due > 0) {
                    pending += due;
                    pendingCustomers++;
                }
            }
            report.put(new JSONObject().put("collected_amount", money(collected))
                    .put("no_of_transactions", String.valueOf(count)).put("pending_amount", money(pending))
                    .put("pending_customers", String.valueOf(pendingCustomers))
                    .put("last_updated_time", last == null ? "-" : SHOWN_TIME.format(last))
                    .put("total_customers", String.valueOf(total)));
        }
        return new JSONObject().put("report", report);
    }

    private JSONObject addCustomer(JSONObject body) throws JSONException {
        String agentId = body.optString("agent_id");
        String managedId = body.optString("customer_managed_id").trim();
        String stbNumber = body.optString("customer_stb").trim();
        String vcNumber = body.optString("customer_vc").trim();
        String failure = null;
        if (!agents.containsKey(agentId) || !operatorId.equals(body.optString("operator_id"))) {
            failure = "Unknown agent or operator";
        } else if (blank(body.optString("customer_name")) || blank(managedId) || blank(body.optString("customer_phone"))
                || blank(stbNumber) || blank(vcNumber)) {
            failure = "Name, customer id, phone, STB and VC are required";
        } else if (customerByManagedId(managedId) != null) {
            failure = "Customer ID already exists";
        } else if (boxByNumber(stbNumber) != null) {
            failure = "STB already assigned";
        }
        if (failure != null) {
            return new JSONObject().put("p_out_mssg_flg", "E").put("p_out_mssg", failure);
        }
        Customer customer = new Customer();
        customer.id = String.valueOf(++customerCounter);
        customer.managedId = managedId;
        customer.name = body.optString("customer_name").trim();
        customer.aliasName = "";
        customer.address = body.optString("customer_address").trim();
        setArea(customer, null, body.optString("customer_area"));
        customer.city = body.optString("customer_city").trim();
        customer.state = body.optString("customer_state").trim();
        customer.gender = body.optString("customer_gender");
        customer.phone = body.optString("customer_phone").trim();
        customer.previousPending = body.optDouble("customer_open_balance", 0);
        customer.gstin = "";
        customer.accountId = "AC" + customer.id;
        customer.status = blank(body.optString("status")) ? "Active" : body.optString("status");
        customer.agentId = agentId;
        customer.agreementNo = "AGR" + customer.id;
        Box box = new Box();
        box.id = String.valueOf(++boxCounter);
        box.number = stbNumber;
        box.vc = vcNumber;
        box.status = "Active";
        box.start = LocalDate.now();
        customer.boxes.add(box);
        addHistory(customer, box, "NEW CONNECTION", box.start);
        customers.put(customer.id, customer);
        return new JSONObject().put("p_out_mssg_flg", "S").put("p_out_mssg", "Customer added").put("customer_id", customer.id);
    }

    private JSONObject editCustomer(JSONObject body) throws JSONException {
        Customer customer = customers.get(body.optString("customer_id"));
        if (customer == null || blank(body.optString("customer_name")) || blank(body.optString("customer_phone"))) {
            return new JSONObject().put("p_out_mssg_flg", "E").put("p_out_mssg", "Unknown customer or missing details");
        }
        customer.name = body.optString("customer_name").trim();
        customer.phone = body.optString("customer_phone").trim();
        customer.address = body.optString("customer_address", customer.address).trim();
        String status = body.optString("status");
        if (status.equals("Active") || status.equals("Suspend") || status.equals("Cancelled")) customer.status = status;
        if (!blank(body.optString("AreaId")) || !blank(body.optString("Area"))) {
            setArea(customer, body.optString("AreaId"), body.optString("Area"));
        }
        return new JSONObject().put("p_out_mssg_flg", "S").put("p_out_mssg", "Customer updated");
    }

    private JSONObject dataFetch(JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        Customer customer = customers.get(body.optString("customerId"));
        if (customer != null) list.put(customerRow(customer, true));
        return new JSONObject().put("customerDetailsList", list);
    }

    // ---------------------------------------------------------------- payments

    private JSONObject collect(JSONObject body) throws JSONException {
        Customer customer = customers.get(body.optString("customerId"));
        double amount = number(body.optString("collectedAmount"));
        if (customer == null) return collectionFailure("Customer not found");
        if (!(amount > 0)) return collectionFailure("Invalid amount");
        long now = System.currentTimeMillis();
        for (Txn txn : transactions) {
            if (txn.customerId.equals(customer.id) && now - txn.receivedAt < DUPLICATE_WINDOW_MS) {
                return collectionFailure("Record duplication prevention(59 seconds)");
            }
        }
        String transactionId = body.optString("transactionId");
        if (blank(transactionId) || transactionById(transactionId) != null) {
            transactionId = "9" + now;
        }
        String agentId = blank(body.optString("agentID")) ? customer.agentId : body.optString("agentID");
        String newEndDate = body.optString("pre_end_date");
        if (!blank(newEndDate)) {
            try {
                customer.endDate = LocalDate.parse(newEndDate.trim());
            } catch (Exception e) {
                return collectionFailure("Invalid end date");
            }
            // The payment renews the customer's service: the active boxes now run to the new end date.
            for (Box box : customer.boxes) {
                if ("Active".equals(box.status)) box.end = customer.endDate;
            }
        }
        Txn txn = record(customer, transactionId, agentId, amount, body.optInt("paymentMode", 1),
                parseTime(body.optString("collectionTimestamp")), "mobile_collection");
        return new JSONObject().put("result", "SUCCESS").put("p_out_mssg", txn.invoice);
    }

    private static JSONObject collectionFailure(String message) throws JSONException {
        return new JSONObject().put("result", "FAILURE").put("p_out_mssg", message);
    }

    private JSONObject lastBill(JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        Txn last = null;
        for (Txn txn : transactions) {
            if (txn.customerId.equals(body.optString("customer_id")) && (last == null || !txn.time.isBefore(last.time))) {
                last = txn;
            }
        }
        if (last != null) {
            list.put(new JSONObject().put("INV_NUM", last.invoice).put("TRAN_ID", last.id)
                    .put("COLLECTED_AMOUNT", money(last.amount)).put("BALANCE", money(last.balance))
                    .put("COLLECTION_DATE", ISO.format(last.time)));
        }
        return new JSONObject().put("customerDetailsList", list);
    }

    private JSONObject billHistory(JSONObject body) throws JSONException {
        List<Txn> list = new ArrayList<>();
        for (Txn txn : transactions) {
            if (txn.customerId.equals(body.optString("customerId"))) list.add(txn);
        }
        list.sort((a, b) -> b.time.compareTo(a.time));
        JSONArray history = new JSONArray();
        // modeOfPayment is the code the app sent (1 = Cash ... 8 = Net Banking); the app shows its label.
        for (Txn txn : list) {
            history.put(new JSONObject().put("transactionId", txn.id).put("transactionTime", ISO.format(txn.time))
                    .put("transactionType", txn.type).put("modeOfPayment", String.valueOf(txn.mode))
                    .put("collectedAmount", money(txn.amount)).put("balanceAmount", money(txn.balance)));
        }
        return new JSONObject().put("customerTranList", history);
    }

    private JSONObject gatewayAuth(JSONObject body) throws JSONException {
        if (!gatewayName.equals(body.optString("gateway_name")) || !merchantId.equals(body.optString("merchant_id"))
                || !apiKey.equals(body.optString("api_key"))) {
            return new JSONObject().put("Status_msg", "Invalid gateway credentials");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, System.currentTimeMillis() + SESSION_MS);
        return new JSONObject().put("Status_msg", "success").put("session_id", session);
    }

    private JSONObject gatewayPayment(JSONObject body) throws JSONException {
        Long expiry = sessions.get(body.optString("session_id"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return new JSONObject().put("Status_msg", "Session expired or invalid");
        }
        Customer customer = null;
        for (Customer c : customers.values()) {
            if (c.agreementNo.equals(body.optString("customer_number"))) customer = c;
        }
        if (customer == null) return new JSONObject().put("Status_msg", "Customer number not found");
        if (!(number(body.optString("amount")) > 0)) return new JSONObject().put("Status_msg", "Invalid amount");
        gatewayPayments.add(new JSONObject(body.toString()));
        return new JSONObject().put("Status_msg", "Customer Payment was success");
    }

    private String sendSms(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                try {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        String mobile = query.get("mobile");
        String message = query.get("message");
        if (blank(mobile) || blank(message) || blank(query.get("user")) || blank(query.get("apikey"))) return null;
        synchronized (this) {
            smsNumbers.add(mobile);
            smsMessages.add(message);
            return String.valueOf(++smsCounter);
        }
    }

    // ---------------------------------------------------------------- packs and set-top boxes

    private JSONObject activePacks(JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        Customer customer = customers.get(body.optString("customerId"));
        Box box = customer == null ? null : boxOf(customer, body.optString("stbId"));
        if (box != null) {
            for (String packId : box.packs) list.put(new JSONObject().put("packId", packId));
        }
        return new JSONObject().put("active_pac", list);
    }

    private JSONObject modifyPacks(JSONObject body) throws JSONException {
        JSONObject details = body.optJSONObject("other_details");
        JSONArray chosen = body.optJSONArray("pack_details");
        Customer customer = details == null ? null : customers.get(details.optString("customer_id"));
        if (customer == null || chosen == null) return packFailure("Unknown customer");
        if (body.optString("flag").equals("S") && customer.boxes.size() > 1) {
            return new JSONObject().put("p_out_mssg_flg", "E").put("p_out_mssg", "Customer has more than 1 stb");
        }
        Box box = boxOf(customer, body.optString("stb_id"));
        if (box == null) return packFailure("STB not found for the customer");
        if (!"Active".equals(customer.status)) return packFailure("Only active customers' packs can be modified");
        List<String> packIds = new ArrayList<>();
        boolean basePack = false;
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject item = chosen.optJSONObject(i);
            Pack pack = item == null ? null : packs.get(item.optString("packId"));
            if (pack == null) return packFailure("Unknown pack");
            if (!packIds.contains(pack.id)) packIds.add(pack.id);
            if (!pack.type.equals("Pay Channel")) basePack = true;
        }
        if (!basePack) return packFailure("At least one base pack is needed");
        LocalDate start;
        int months;
        try {
            start = LocalDate.parse(details.optString("startdate").trim(), PICKED_DAY);
            months = blank(details.optString("duration")) ? 1 : Integer.parseInt(details.optString("duration").trim());
        } catch (Exception e) {
            return packFailure("Invalid start date or duration");
        }
        if (months < 1) return packFailure("Invalid duration");
        box.packs = packIds;
        box.start = start;
        box.end = start.plusMonths(months);
        if (customer.endDate == null || box.end.isAfter(customer.endDate)) customer.endDate = box.end;
        addHistory(customer, box, "PACK CHANGE", start);
        return new JSONObject().put("p_out_mssg_flg", "S").put("p_out_mssg", "Packs updated");
    }

    private static JSONObject packFailure(String message) throws JSONException {
        return new JSONObject().put("p_out_mssg_flg", "F").put("p_out_mssg", message);
    }

    private JSONObject stbDetails(JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        Customer customer = customers.get(body.optString("customer_num"));
        if (customer != null) {
            for (Box box : customer.boxes) {
                double base = 0, tax = 0;
                for (String packId : box.packs) {
                    base += packs.get(packId).base;
                    tax += packs.get(packId).tax;
                }
                list.put(new JSONObject().put("STB_ID", box.id).put("STB_NUMBER", box.number).put("VC_NUMBER", box.vc)
                        .put("SERVICE_STATUS", box.status).put("PRE_START_DATE", DAY.format(box.start))
                        .put("PRE_END_DATE", box.end == null ? "" : DAY.format(box.end))
                        .put("monthly", money(base)).put("tax", money(tax)));
            }
        }
        return new JSONObject().put("stbList", list);
    }

    private JSONObject stbHistory(JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        Customer customer = customers.get(body.optString("cust_num"));
        if (customer != null && operatorId.equals(body.optString("operator_id"))) {
            for (int i = customer.history.size() - 1; i >= 0; i--) {
                History entry = customer.history.get(i);
                list.put(new JSONObject().put("STB_NUMBER", entry.stbNumber).put("VC_NUMBER", entry.vc)
                        .put("CONNECTION_TYPE", entry.connectionType)
                        .put("START_END_DATE", ISO.format(entry.date.atStartOfDay()))
                        .put("UPD_TIMESTAMP", ISO.format(entry.updated)).put("STATUS", entry.status));
            }
        }
        return new JSONObject().put("stb_history", list);
    }

    private JSONObject visitLog(JSONObject body) throws JSONException {
        String scanned = body.optString("customerId").trim();
        Customer customer = customers.get(scanned);
        if (customer == null) customer = customerByManagedId(scanned);
        if (customer == null || !agents.containsKey(body.optString("agentId"))) {
            return new JSONObject().put("p_out_mssg_flg", "E").put("p_out_mssg", "Unknown customer");
        }
        visits.add(new JSONObject().put("customerId", customer.id).put("agentId", body.optString("agentId"))
                .put("dateTime", body.optString("dateTime")));
        return new JSONObject().put("p_out_mssg_flg", "S").put("p_out_mssg", "Visit logged");
    }

    // ---------------------------------------------------------------- complaints

    private JSONObject registerComplaint(JSONObject body) throws JSONException {
        Customer customer = customers.get(body.optString("customerId"));
        String id = body.optString("complaintId");
        if (customer == null || blank(id) || complaints.containsKey(id) || blank(body.optString("complaintType"))
                || !agents.containsKey(body.optString("agentId"))) {
            return new JSONObject().put("messageFlag", "E").put("messageText", "Complaint not registered");
        }
        Complaint complaint = new Complaint();
        complaint.id = id;
        complaint.customerId = customer.id;
        complaint.agentId = body.optString("agentId");
        complaint.type = body.optString("complaintType");
        complaint.detail = body.optString("complaintDetails");
        complaint.status = "REGISTERED";
        complaint.remark = "";
        complaint.date = parseTime(body.optString("complaintDate"));
        complaints.put(id, complaint);
        return new JSONObject().put("messageFlag", "S").put("messageText", "Complaint registered");
    }

    private JSONObject assignedComplaints(JSONObject body) throws JSONException {
        List<Complaint> list = new ArrayList<>();
        for (Complaint complaint : complaints.values()) {
            if (complaint.agentId.equals(body.optString("agent_id"))) list.add(complaint);
        }
        list.sort((a, b) -> b.date.compareTo(a.date));
        JSONArray array = new JSONArray();
        for (Complaint complaint : list) {
            Customer customer = customers.get(complaint.customerId);
            array.put(new JSONObject().put("NAME", customer.name).put("CUSTOMER_ID", customer.id)
                    .put("ADDRESS", customer.address).put("COMP_STATUS", complaint.status)
                    .put("COMP_DATE", ISO.format(complaint.date)).put("COMP_ID", complaint.id)
                    .put("CMP_TYPE", complaint.type).put("CMP_DETAIL", complaint.detail));
        }
        return new JSONObject().put("complaints", array);
    }

    private JSONObject updateComplaint(JSONObject body) throws JSONException {
        Complaint complaint = complaints.get(body.optString("mcomp_id"));
        String status = body.optString("mcmp_Type");
        if (complaint == null || !(status.equals("ON PROCESS") || status.equals("CLOSED")
                || status.equals("NOT ABLE TO FIX") || status.equals("OTHERS"))) {
            return new JSONObject().put("p_out_mssg_flg", "E").put("p_out_mssg", "Unknown complaint or status");
        }
        complaint.status = status;
        complaint.remark = body.optString("mcmp_detail");
        return new JSONObject().put("p_out_mssg_flg", "S").put("p_out_mssg", "Complaint status updated");
    }

    // ---------------------------------------------------------------- reports

    private JSONObject collectionReport(JSONObject body) throws JSONException {
        String agentId = body.optString("agentId");
        String kind = body.optString("dailyReport");
        LocalDate today = LocalDate.now();
        LocalDate from = today.withDayOfMonth(1);
        LocalDate to = today;
        if (kind.equals("Y")) {
            from = today;
        } else {
            try {
                if (!blank(body.optString("Startdate"))) from = LocalDate.parse(body.optString("Startdate").trim(), PICKED_DAY);
                if (!blank(body.optString("Enddate"))) to = LocalDate.parse(body.optString("Enddate").trim(), PICKED_DAY);
            } catch (Exception e) {
                return new JSONObject().put("report", new JSONArray());
            }
        }
        List<Txn> rows = new ArrayList<>();
        double total = 0;
        for (Txn txn : transactions) {
            LocalDate day = txn.time.toLocalDate();
            if (txn.agentId.equals(agentId) && !day.isBefore(from) && !day.isAfter(to)) {
                rows.add(txn);
                total += txn.amount;
            }
        }
        rows.sort((a, b) -> a.time.compareTo(b.time));
        JSONArray report = new JSONArray();
        for (Txn txn : rows) {
            report.put(new JSONObject().put("customerId", txn.customerId)
                    .put("customerName", customers.get(txn.customerId).name)
                    .put("collectedAmount", money(txn.amount)).put("totalCollectedAmount", money(total)));
        }
        return new JSONObject().put("report", report);
    }

    // ---------------------------------------------------------------- the data

    /** One customer as the app stores it (CUSTOMER_DATA_TABLE keys); endDate dd-MM-yyyy, or ISO for the fetch calls. */
    private JSONObject customerRow(Customer customer, boolean isoEndDate) throws JSONException {
        StringBuilder stbNumbers = new StringBuilder(), vcNumbers = new StringBuilder(), stbIds = new StringBuilder();
        for (Box box : customer.boxes) {
            String sep = stbIds.length() == 0 ? "" : ",";
            stbNumbers.append(sep).append(box.number);
            vcNumbers.append(sep).append(box.vc);
            stbIds.append(sep).append(box.id);
        }
        Txn last = null;
        for (Txn txn : transactions) {
            if (txn.customerId.equals(customer.id) && (last == null || !txn.time.isBefore(last.time))) last = txn;
        }
        String endDate = customer.endDate == null ? ""
                : isoEndDate ? ISO.format(customer.endDate.atStartOfDay()) : DAY.format(customer.endDate);
        return new JSONObject().put("customerId", customer.id).put("managedCustomerId", customer.managedId)
                .put("customerName", customer.name).put("aliasName", customer.aliasName)
                .put("address", customer.address).put("area", customer.areaName).put("city", customer.city)
                .put("phone", customer.phone).put("GSTIN", customer.gstin).put("accountId", customer.accountId)
                .put("status", customer.status)
                .put("baseBillAmount", money(bill(customer, false))).put("taxBillAmount", money(bill(customer, true)))
                .put("previousPendingAmount", money(customer.previousPending))
                .put("totalPayableAmount", money(totalPayable(customer)))
                .put("amountCollected", money(collectedThisMonth(customer)))
                .put("monthId", String.valueOf(LocalDate.now().getMonthValue()))
                .put("lastCollectedAmount", money(last == null ? 0 : last.amount))
                .put("lastCollectedTime", last == null ? JSONObject.NULL : ISO.format(last.time))
                .put("stbNumber", stbNumbers.toString()).put("vcNumber", vcNumbers.toString())
                .put("stb_ID", stbIds.toString()).put("endDate", endDate)
                .put("displayField", customer.displayField == null ? JSONObject.NULL : customer.displayField)
                .put("agreement_no", customer.agreementNo);
    }

    /** This month's bill: the active boxes' packs of an active customer (tax or base part). */
    private double bill(Customer customer, boolean tax) {
        double sum = 0;
        if (!"Active".equals(customer.status)) return 0;
        for (Box box : customer.boxes) {
            if (!"Active".equals(box.status)) continue;
            for (String packId : box.packs) sum += tax ? packs.get(packId).tax : packs.get(packId).base;
        }
        return round(sum);
    }

    private double collectedThisMonth(Customer customer) {
        double sum = 0;
        YearMonth month = YearMonth.now();
        for (Txn txn : transactions) {
            if (txn.customerId.equals(customer.id) && YearMonth.from(txn.time).equals(month)) sum += txn.amount;
        }
        return round(sum);
    }

    private double totalPayable(Customer customer) {
        return round(customer.previousPending + bill(customer, false) + bill(customer, true) - collectedThisMonth(customer));
    }

    private Txn record(Customer customer, String id, String agentId, double amount, int mode, LocalDateTime time, String type) {
        Txn txn = new Txn();
        txn.id = id;
        txn.customerId = customer.id;
        txn.agentId = agentId;
        txn.amount = round(amount);
        txn.mode = mode;
        txn.time = time;
        txn.type = type;
        txn.invoice = String.format(Locale.US, "INV%06d", ++invoiceCounter);
        txn.receivedAt = System.currentTimeMillis();
        transactions.add(txn);
        txn.balance = totalPayable(customer);
        return txn;
    }

    private void addHistory(Customer customer, Box box, String type, LocalDate date) {
        History entry = new History();
        entry.stbNumber = box.number;
        entry.vc = box.vc;
        entry.connectionType = type;
        entry.status = box.status;
        entry.date = date;
        entry.updated = LocalDateTime.now();
        customer.history.add(entry);
    }

    private void setArea(Customer customer, String areaId, String areaName) {
        Area area = areaId == null ? null : areas.get(areaId);
        if (area == null) {
            for (Area a : areas.values()) {
                if (a.name.equalsIgnoreCase(areaName == null ? "" : areaName.trim())) area = a;
            }
        }
        customer.areaId = area == null ? "" : area.id;
        customer.areaName = area == null ? (areaName == null ? "" : areaName.trim()) : area.name;
    }

    private Agent agentByLogin(String login) {
        for (Agent agent : agents.values()) {
            if (agent.login.equals(login)) return agent;
        }
        return null;
    }

    private Customer customerByManagedId(String managedId) {
        for (Customer customer : customers.values()) {
            if (customer.managedId.equalsIgnoreCase(managedId)) return customer;
        }
        return null;
    }

    private Box boxByNumber(String number) {
        for (Customer customer : customers.values()) {
            for (Box box : customer.boxes) {
                if (box.number.equalsIgnoreCase(number)) return box;
            }
        }
        return null;
    }

    private static Box boxOf(Customer customer, String stbId) {
        for (Box box : customer.boxes) {
            if (box.id.equals(stbId)) return box;
        }
        return null;
    }

    private Txn transactionById(String id) {
        for (Txn txn : transactions) {
            if (txn.id.equals(id)) return txn;
        }
        return null;
    }

    private void loadSeed(String text) throws JSONException {
        JSONObject seed = new JSONObject(text);
        JSONObject operator = seed.getJSONObject("operator");
        operatorId = operator.getString("operatorId");
        operatorName = operator.getString("name");
        operatorGstin = operator.getString("GSTIN");
        supportNumber = operator.getString("supportNumber");
        operatorAddress = operator.getString("address");
        merchantId = operator.getString("merchantId");
        apiKey = operator.getString("apiKey");
        gatewayName = operator.getString("gatewayName");
        sendSms = operator.getString("sendSMS");
        companyStatus = operator.getString("companyStatus");
        remainingBalance = operator.getDouble("remainingBalance");
        if (companyStatus.equals("Active") || !(remainingBalance > 0)) {
            throw new IllegalStateException("the seed must leave the operator's subscription unpaid");
        }
        LocalDate today = LocalDate.now();

        JSONArray array = seed.getJSONArray("areas");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Area area = new Area();
            area.id = o.getString("id");
            area.name = o.getString("name");
            areas.put(area.id, area);
        }
        array = seed.getJSONArray("packs");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Pack pack = new Pack();
            pack.id = o.getString("packId");
            pack.name = o.getString("name");
            pack.type = o.getString("type");
            pack.base = o.getDouble("base");
            pack.tax = o.getDouble("tax");
            packs.put(pack.id, pack);
        }
        array = seed.getJSONArray("agents");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Agent agent = new Agent();
            agent.id = o.getString("agentId");
            agent.login = o.getString("login");
            agent.password = o.getString("password");
            agent.phone = o.getString("phone");
            agent.name = o.getString("name");
            agent.editPermission = o.getString("editPermission");
            agent.offlineLimit = o.getString("offlineLimit");
            agents.put(agent.id, agent);
        }
        array = seed.getJSONArray("customers");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Customer customer = new Customer();
            customer.id = o.getString("customerId");
            customer.managedId = o.getString("managedCustomerId");
            customer.name = o.getString("name");
            customer.aliasName = o.optString("aliasName", "");
            customer.address = o.getString("address");
            setArea(customer, o.getString("areaId"), null);
            customer.city = o.optString("city", "Pune");
            customer.state = o.optString("state", "Maharashtra");
            customer.gender = o.optString("gender", "");
            customer.phone = o.getString("phone");
            customer.gstin = o.optString("GSTIN", "");
            customer.accountId = o.optString("accountId", "AC" + customer.id);
            customer.status = o.getString("status");
            customer.agentId = o.getString("agentId");
            customer.agreementNo = o.getString("agreementNo");
            customer.displayField = o.has("displayField") ? o.getString("displayField") : null;
            customer.previousPending = o.getDouble("previousPendingAmount");
            customer.endDate = today.plusDays(o.getInt("endsInDays"));
            JSONArray boxes = o.getJSONArray("boxes");
            for (int j = 0; j < boxes.length(); j++) {
                JSONObject b = boxes.getJSONObject(j);
                Box box = new Box();
                box.id = b.getString("stbId");
                box.number = b.getString("stbNumber");
                box.vc = b.getString("vcNumber");
                box.status = b.optString("status", "Active");
                box.start = today.minusDays(b.getInt("startedDaysAgo"));
                box.end = customer.endDate;
                JSONArray packIds = b.getJSONArray("packs");
                for (int k = 0; k < packIds.length(); k++) box.packs.add(packIds.getString(k));
                customer.boxes.add(box);
                addHistory(customer, box, "NEW CONNECTION", box.start);
                customer.history.get(customer.history.size() - 1).updated = box.start.atTime(10, 0);
                boxCounter = Math.max(boxCounter, Integer.parseInt(box.id));
            }
            customers.put(customer.id, customer);
            customerCounter = Math.max(customerCounter, Integer.parseInt(customer.id));
        }
        array = seed.getJSONArray("complaints");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Complaint complaint = new Complaint();
            complaint.id = o.getString("complaintId");
            complaint.customerId = o.getString("customerId");
            complaint.agentId = o.getString("agentId");
            complaint.type = o.getString("type");
            complaint.detail = o.getString("details");
            complaint.status = o.getString("status");
            complaint.remark = "";
            complaint.date = today.minusDays(o.getInt("daysAgo")).atTime(11, 30);
            complaints.put(complaint.id, complaint);
        }
        array = seed.getJSONArray("transactions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Txn txn = new Txn();
            txn.id = o.getString("transactionId");
            txn.customerId = o.getString("customerId");
            txn.agentId = o.getString("agentId");
            txn.amount = o.getDouble("amount");
            txn.mode = o.getInt("paymentMode");
            txn.time = today.minusDays(o.getInt("daysAgo")).atTime(17, 15);
            txn.type = o.getString("type");
            txn.balance = o.getDouble("balance");
            txn.invoice = String.format(Locale.US, "INV%06d", ++invoiceCounter);
            transactions.add(txn);
        }
        Collections.sort(transactions, (a, b) -> a.time.compareTo(b.time));
    }

    // ---------------------------------------------------------------- small helpers

    private static LocalDateTime parseTime(String text) {
        String value = text == null ? "" : text.trim();
        try {
            return LocalDateTime.parse(value, ISO);
        } catch (Exception e) {
            try {
                return LocalDateTime.parse(value, PLAIN_TIME);
            } catch (Exception e2) {
                return LocalDateTime.now();
            }
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}

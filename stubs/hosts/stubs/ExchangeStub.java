/*
 * Stand-in for the Exchange server (autodiscover and EWS), which can't be had here: a small HTTPS
 * server on localhost:443 that keeps one mailbox, read from a data file that its caller gives it,
 * and answers the calls the app makes from that store. It checks credentials for real, the Basic
 * header of the SOAP calls and NTLM (with jcifs) for the others; a wrong password gets 401.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ExchangeStub {

    private static ExchangeStub instance;

    public String user;
    public String password;
    /** The mailbox address; empty when ResolveNames can't resolve it. */
    public String email;
    /** While true the server answers every request with 503, as when it is out of service. */
    public boolean outOfService;
    /** While false the server takes NTLM alone, as when Basic authentication is turned off. */
    public boolean basic;
    /** The answers to invitations received, as "itemId:Accept". */
    public final List<String> answers = new ArrayList<String>();
    private Document store;
    private final Map<String, Type2Message> challenges = new HashMap<String, Type2Message>();
    private int counter;

    /** Starts the server once, then (re)loads the mailbox from the data file. */
    public static synchronized ExchangeStub start(InputStream mailbox) throws Exception {
        if (instance == null) {
            instance = new ExchangeStub();
        }
        instance.load(mailbox);
        return instance;
    }

    private ExchangeStub() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.keyStore")), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private synchronized void load(InputStream mailbox) throws Exception {
        store = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mailbox);
        Element root = store.getDocumentElement();
        user = root.getAttribute("user");
        password = root.getAttribute("password");
        email = root.getAttribute("email");
        outOfService = false;
        basic = true;
        answers.clear();
        prepare(root);
    }

    /** Sets a property of a stored item, as a change made on the server by another client. */
    public synchronized void edit(String id, String property, String value) {
        set(item(id), property, value);
    }

    public synchronized void remove(String id) {
        store.getDocumentElement().removeChild(item(id));
    }

    /** The text of a stored item's property, or null when the item or property is missing. */
    public synchronized String get(String id, String property) {
        Element item = item(id);
        Element found = item == null ? null : find(item, property.substring(2));
        return found == null ? null : found.getTextContent();
    }

    /** The id of the item with this subject, or null. */
    public synchronized String idOf(String subject) {
        for (Element found : findAll(store.getDocumentElement(), "Subject")) {
            if (found.getTextContent().equals(subject)) {
                return find(found.getParentNode(), "ItemId").getAttribute("Id");
            }
        }
        return null;
    }

    /** Drops the white space between elements, and turns day offsets ("+2T09:00:00Z") into dates. */
    private static void prepare(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().matches("[+-]\\d+T.*")) {
                String text = child.getTextContent();
                int t = text.indexOf('T');
                child.setTextContent(LocalDate.now(ZoneOffset.UTC).plusDays(Long.parseLong(text.substring(0, t))) + text.substring(t));
            } else {
                prepare(child);
            }
            child = next;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (outOfService) {
            exchange.sendResponseHeaders(503, -1);
            return;
        }
        if (!authorized(exchange)) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String path = exchange.getRequestURI().getPath().toLowerCase();
        String reply;
        if (path.equals("/autodiscover/autodiscover.svc")) {
            // The server's domain is the name that it is reached at, as for a server at its
            // domain's own address.
            String host = exchange.getRequestHeaders().getFirst("Host");
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            reply = domainSettings("https://" + host + "/EWS/Exchange.asmx",
                    host.replaceFirst(":.*", "").equalsIgnoreCase(find(request, "Domain").getTextContent()));
        } else if (path.equals("/ews/exchange.asmx")) {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            reply = envelope(ews(first(find(request, "Body"))));
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String connection = exchange.getRemoteAddress().toString();
        if (auth != null && auth.startsWith("Basic ") && basic) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && credentials[0].equals(user) && credentials[1].equals(password);
        }
        if (auth != null && auth.startsWith("NTLM ")) {
            byte[] message = Base64.getDecoder().decode(auth.substring(5));
            if (message[8] == 1) {
                byte[] challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                Type2Message type2 = new Type2Message(new Type1Message(message), challenge, "STUB");
                challenges.put(connection, type2);
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
                return false;
            }
            Type3Message type3 = new Type3Message(message);
            Type2Message type2 = challenges.remove(connection);
            byte[] lm = type3.getLMResponse();
            return type2 != null && user.equalsIgnoreCase(type3.getUser()) && Arrays.equals(lm, Type3Message.getLMv2Response(
                    type2, type3.getDomain(), type3.getUser(), password, Arrays.copyOfRange(lm, 16, 24)));
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
        if (basic) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"exchange\"");
        }
        return false;
    }

    /** The EWS address for the server's own domain, and InvalidDomain for any other. */
    private static String domainSettings(String ewsUrl, boolean ownDomain) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
                + "<s:Header><a:Action>http://schemas.microsoft.com/exchange/2010/Autodiscover/Autodiscover/GetDomainSettingsResponse</a:Action>"
                + "<h:ServerVersionInfo xmlns:h=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\">"
                + "<h:MajorVersion>14</h:MajorVersion><h:MinorVersion>2</h:MinorVersion><h:MajorBuildNumber>247</h:MajorBuildNumber>"
                + "<h:MinorBuildNumber>5</h:MinorBuildNumber><h:Version>Exchange2010_SP2</h:Version></h:ServerVersionInfo></s:Header>"
                + "<s:Body><GetDomainSettingsResponseMessage xmlns=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\">"
                + "<Response><ErrorCode>NoError</ErrorCode><ErrorMessage/><DomainResponses><DomainResponse>"
                + (ownDomain ? "<ErrorCode>NoError</ErrorCode><ErrorMessage/><DomainSettingErrors/><DomainSettings><DomainSetting>"
                + "<Name>ExternalEwsUrl</Name><Value>" + ewsUrl + "</Value></DomainSetting></DomainSettings>"
                : "<ErrorCode>InvalidDomain</ErrorCode><ErrorMessage>Invalid domain.</ErrorMessage><DomainSettingErrors/><DomainSettings/>")
                + "</DomainResponse></DomainResponses></Response></GetDomainSettingsResponseMessage></s:Body></s:Envelope>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
                + "<s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"2\" Version=\"Exchange2010_SP2\"/></s:Header>"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String response(String operation, String messages) {
        return "<m:" + operation + "Response><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + operation + "Response>";
    }

    private static String message(String operation, String code, String content) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"" + ("NoError".equals(code) ? "Success" : "Error")
                + "\"><m:ResponseCode>" + code + "</m:ResponseCode>" + content + "</m:" + operation + "ResponseMessage>";
    }

    private String ews(Element request) throws Exception {
        String operation = local(request);
        switch (operation) {
            case "ResolveNames":
                return response(operation, email.isEmpty() ? message(operation, "ErrorNameResolutionNoResults", "")
                        : message(operation, "NoError", "<m:ResolutionSet TotalItemsInView=\"1\"><t:Resolution><t:Mailbox><t:Name>"
                        + user + "</t:Name><t:EmailAddress>" + email + "</t:EmailAddress></t:Mailbox></t:Resolution></m:ResolutionSet>"));
            // Every GetFolder gets the same fixed folder id, whichever folder the request names,
            // where Exchange answers with the folder's own long opaque id.
            case "GetFolder":
                return response(operation, message(operation, "NoError",
                        "<m:Folders><t:CalendarFolder><t:FolderId Id=\"calendar\"/></t:CalendarFolder></m:Folders>"));
            case "FindItem": {
                Element view = find(request, "CalendarView");
                Instant from = LocalDateTime.parse(view.getAttribute("StartDate")).toInstant(ZoneOffset.UTC);
                Instant to = LocalDateTime.parse(view.getAttribute("EndDate")).toInstant(ZoneOffset.UTC);
                StringBuilder items = new StringBuilder();
                int count = 0;
                for (Node item = store.getDocumentElement().getFirstChild(); item != null; item = item.getNextSibling()) {
                    Instant start = Instant.parse(find(item, "Start").getTextContent());
                    // An item counts only when its start falls in the view, both ends included,
                    // and IncludesLastItemInRange is always true. Exchange's CalendarView takes
                    // every item that overlaps the window, expands recurring series into
                    // occurrences and can stop at MaxEntriesReturned.
                    if (!start.isBefore(from) && !start.isAfter(to)) {
                        items.append(shape(item, request));
                        count++;
                    }
                }
                return response(operation, message(operation, "NoError", "<m:RootFolder TotalItemsInView=\"" + count
                        + "\" IncludesLastItemInRange=\"true\"><t:Items>" + items + "</t:Items></m:RootFolder>"));
            }
            case "GetItem": {
                StringBuilder messages = new StringBuilder();
                for (Element id : findAll(find(request, "ItemIds"), "ItemId")) {
                    Element item = item(id.getAttribute("Id"));
                    messages.append(item == null ? message(operation, "ErrorItemNotFound", "<m:Items/>")
                            : message(operation, "NoError", "<m:Items>" + shape(item, request) + "</m:Items>"));
                }
                return response(operation, messages.toString());
            }
            case "CreateItem": {
                Element created = first(find(request, "Items"));
                Element item;
                // New items get ids of the form AAMk plus a counter, the same counter that makes
                // change keys, where Exchange issues long opaque strings. The organizer is always
                // this mailbox, whatever the request holds.
                if ("CalendarItem".equals(local(created))) {
                    item = (Element) store.getDocumentElement().appendChild(store.importNode(created, true));
                    ((Element) item.insertBefore(store.createElement("t:ItemId"), item.getFirstChild())).setAttribute("Id", "AAMk" + (++counter));
                    set(item, "t:Organizer", "<t:Mailbox><t:Name>" + user + "</t:Name><t:EmailAddress>" + email + "</t:EmailAddress></t:Mailbox>");
                    set(item, "t:MyResponseType", "Organizer");
                } else {
                    // AcceptItem, TentativelyAcceptItem or DeclineItem, about the referenced item.
                    item = item(find(created, "ReferenceItemId").getAttribute("Id"));
                    String answer = local(created).replace("Item", "").replace("TentativelyAccept", "Tentative");
                    set(item, "t:MyResponseType", answer);
                    answers.add(find(item, "ItemId").getAttribute("Id") + ":" + answer);
                }
                return response(operation, message(operation, "NoError", "<m:Items>" + changed(item) + "</m:Items>"));
            }
            case "UpdateItem": {
                StringBuilder messages = new StringBuilder();
                for (Element change : findAll(request, "ItemChange")) {
                    Element item = item(find(change, "ItemId").getAttribute("Id"));
                    for (Element field : findAll(change, "SetItemField")) {
                        Element value = first(find(field, "CalendarItem"));
                        // Each SetItemField replaces the stored property outright. The request's
                        // ChangeKey and ConflictResolution are not looked at, where Exchange can
                        // refuse a change made against a stale change key.
                        item.replaceChild(store.importNode(value, true), set(item, value.getNodeName(), null));
                    }
                    messages.append(message(operation, "NoError", "<m:Items>" + changed(item) + "</m:Items>"));
                }
                return response(operation, messages.toString());
            }
            default:
                return response(operation, message(operation, "ErrorInvalidOperation", ""));
        }
    }

    /** A new change key and modification time for an item, and its ItemId as a reply. */
    private String changed(Element item) {
        find(item, "ItemId").setAttribute("ChangeKey", "CK" + (++counter));
        set(item, "t:LastModifiedTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        return "<t:CalendarItem>" + xml(find(item, "ItemId")) + "</t:CalendarItem>";
    }

    /** Sets the text or the markup of an item's property, adding the property when missing. */
    private Element set(Element item, String name, String content) {
        Element property = find(item, name.substring(2));
        if (property == null) {
            property = (Element) item.appendChild(store.createElement(name));
        }
        if (content != null && content.startsWith("<")) {
            try {
                Document fragment = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                        new ByteArrayInputStream(("<x>" + content + "</x>").getBytes(StandardCharsets.UTF_8)));
                property.setTextContent(null);
                property.appendChild(store.importNode(fragment.getDocumentElement().getFirstChild(), true));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        } else if (content != null) {
            property.setTextContent(content);
        }
        return property;
    }

    private Element item(String id) {
        for (Element itemId : findAll(store.getDocumentElement(), "ItemId")) {
            if (itemId.getAttribute("Id").equals(id)) {
                return (Element) itemId.getParentNode();
            }
        }
        return null;
    }

    /** The item with its ItemId and the properties that the request's FieldURIs ask for. */
    private static String shape(Node item, Element request) {
        List<String> fields = new ArrayList<String>();
        for (Element uri : findAll(request, "FieldURI")) {
            String field = uri.getAttribute("FieldURI");
            fields.add(field.substring(field.indexOf(':') + 1));
        }
        StringBuilder sb = new StringBuilder("<t:CalendarItem>");
        for (Node property = item.getFirstChild(); property != null; property = property.getNextSibling()) {
            if (local(property).equals("ItemId") || fields.contains(local(property))) {
                sb.append(xml(property));
            }
        }
        return sb.append("</t:CalendarItem>").toString();
    }

    private static String xml(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            return node.getTextContent().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        StringBuilder sb = new StringBuilder("<").append(node.getNodeName());
        // As Exchange writes them, an Id comes before the other attributes (ItemId Id, then ChangeKey).
        NamedNodeMap attributes = node.getAttributes();
        List<Node> ordered = new ArrayList<Node>();
        for (int i = 0; i < attributes.getLength(); i++) {
            ordered.add("Id".equals(attributes.item(i).getNodeName()) ? 0 : ordered.size(), attributes.item(i));
        }
        for (Node attribute : ordered) {
            sb.append(' ').append(attribute.getNodeName()).append("=\"")
                    .append(attribute.getNodeValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
        }
        sb.append('>');
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            sb.append(xml(child));
        }
        return sb.append("</").append(node.getNodeName()).append('>').toString();
    }

    private static String local(Node node) {
        return node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
    }

    private static Element first(Node node) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) child;
            }
        }
        return null;
    }

    private static Element find(Node node, String localName) {
        List<Element> found = findAll(node, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> findAll(Node node, String localName) {
        List<Element> found = new ArrayList<Element>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (local(child).equals(localName)) {
                    found.add((Element) child);
                }
                found.addAll(findAll(child, localName));
            }
        }
        return found;
    }
}

/*
 * Stand-in for China Everbright Bank's direct-connect front end (HTTP) and the SFTP server it
 * drops files on, which are not to be had here. Every answer is computed from the data folder
 * (<data>/<accNo>/<yyyy-MM-dd>/ with PDF receipts <BillNumber>_<FlowNumber>_<Amount>.pdf, OFD
 * receipts *.ofd and the day's statement files under statement/) and from the request.
 */
package standin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class BankStandIn implements AutoCloseable {
    private static final String GBK = "GBK";

    private static final Namespace BANK = Namespace.getNamespace("http://www.cebbank.com/wangshangyh/ebankToBiz");

    private static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    private final File data;

    private final File outbox;

    private final HttpServer http;

    private final SshServer sftp;

    // booked batches: "<receipt|statement>/<BatchID>/<ClientPatchID>" -> "<accNo>/<yyyy-MM-dd>"
    private final Map<String, String> bookings = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 only; a port of 0 takes a free one. */
    public BankStandIn(int httpPort, int sftpPort, String user, String password, File data, File outbox) throws IOException {
        this.data = data;
        this.outbox = outbox;
        Files.createDirectories(outbox.toPath());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/ent/", this::handle);
        http.start();
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.sshd", "warn");
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(sftpPort);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sftp.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(outbox.getAbsoluteFile().toPath()));
        sftp.start();
    }

    /** Arguments: HTTP port, SFTP port, SFTP user, SFTP password, data folder, outbox folder. */
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: BankStandIn <httpPort> <sftpPort> <sftpUser> <sftpPassword> <dataDir> <outboxDir>");
            System.exit(2);
        }
        BankStandIn bank = new BankStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3],
                new File(args[4]), new File(args[5]));
        System.out.println("bank stand-in: HTTP on 127.0.0.1:" + bank.getHttpPort() + ", SFTP on 127.0.0.1:"
                + bank.getSftpPort() + " serving " + bank.outbox.getAbsolutePath());
        Thread.currentThread().join();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSftpPort() {
        return sftp.getPort();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        sftp.stop(true);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String transCode = path.substring("/ent/".length(), path.length() - ".do".length());
        String body = CharStreams.toString(new InputStreamReader(exchange.getRequestBody(), GBK));
        Answer answer;
        try {
            answer = answer(transCode, body);
        } catch (RuntimeException | JDOMException | IOException e) {
            answer = new Answer("request not understood: " + e.getMessage(), error("request not understood"));
        }
        System.out.println(transCode + " " + answer.outcome);
        byte[] bytes = new XMLOutputter(Format.getCompactFormat().setEncoding(GBK)).outputString(answer.root).getBytes(GBK);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=GBK");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer answer(String transCode, String body) throws IOException, JDOMException {
        switch (transCode) {
            case "b2e005023":
                return receipts(reqData(body));
            case "b2e005008":
                return bill(reqData(body));
            case "b2e004032":
                return book("receipt", body);
            case "b2e004036":
                return book("statement", body);
            case "b2e004034":
                return query("receipt", reqData(body));
            case "b2e004037":
                return query("statement", reqData(body));
            case "downloadFile":
                return drop(JSONObject.parseObject(body));
            default:
                return new Answer("unknown transcode", error("unknown transcode " + transCode));
        }
    }

    // b2e005023: OperationType 0 lists a page of the day's PDF receipts; 1 names one bill's file.
    private Answer receipts(Element reqData) {
        String accNo = reqData.getChildText("ActNo");
        File day = new File(new File(data, accNo), reqData.getChildText("BeginDate"));
        if (!day.isDirectory()) {
            return new Answer(accNo + " " + day.getName() + ": not held", error("no receipts of account " + accNo + " on " + day.getName()));
        }
        List<File> pdfs = files(day, name -> name.endsWith(".pdf"));
        Element root = bankRoot();
        Element content = add(root, "TransContent", null);
        if ("1".equals(reqData.getChildText("OperationType"))) {
            String billNumber = reqData.getChildText("BillNumber");
            for (File pdf : pdfs) {
                if (pdf.getName().startsWith(billNumber + "_")) {
                    add(add(content, "RespData", null), "fileName", pdf.getName());
                    return new Answer(accNo + " bill " + billNumber + ": " + pdf.getName(), root);
                }
            }
            return new Answer(accNo + " bill " + billNumber + ": not held", error("no bill " + billNumber));
        }
        int begin = Integer.parseInt(reqData.getChildText("BeginNum"));
        int count = Integer.parseInt(reqData.getChildText("QueryNum"));
        add(content, "ReturnCode", "0000");
        add(content, "ReturnMsg", "OK");
        add(content, "TotalNum", pdfs.size());
        Element list = add(content, "BatchRespList", null);
        List<File> page = pdfs.subList(Math.min(begin - 1, pdfs.size()), Math.min(begin - 1 + count, pdfs.size()));
        for (File pdf : page) {
            String[] parts = pdf.getName().substring(0, pdf.getName().length() - ".pdf".length()).split("_");
            Element respData = add(list, "RespData", null);
            add(respData, "BillNumber", parts[0]);
            add(respData, "WriteDate", day.getName());
            add(respData, "Amount", parts[2]);
            add(respData, "FlowNumber", parts[1]);
        }
        return new Answer(accNo + " " + day.getName() + ": " + page.size() + " of " + pdfs.size() + " from " + begin, root);
    }

    // b2e005008: the data of one bill of the account, on whatever day it lies.
    private Answer bill(Element reqData) {
        String accNo = reqData.getChildText("ActNo");
        String billNumber = reqData.getChildText("BillNumber");
        for (File day : files(new File(data, accNo), name -> true)) {
            for (File pdf : files(day, name -> name.startsWith(billNumber + "_") && name.endsWith(".pdf"))) {
                Element root = new Element("Transaction");
                Element content = add(root, "TransContent", null);
                add(content, "ReturnCode", "0000");
                Element respData = add(content, "RespData", null);
                add(respData, "BillNumber", billNumber);
                add(respData, "WriteDate", day.getName());
                add(respData, "FileName", pdf.getName());
                return new Answer(accNo + " bill " + billNumber + ": found", root);
            }
        }
        return new Answer(accNo + " bill " + billNumber + ": not held", error("no bill " + billNumber));
    }

    // b2e004032 / b2e004036: books the account's day under the request's batch id.
    private Answer book(String kind, String body) throws IOException, JDOMException {
        Element request = new SAXBuilder().build(new StringReader(body)).getRootElement();
        Element reqData = request.getChild("TransContent").getChild("ReqData");
        String accNo = reqData.getChildText("ActNo");
        String date = reqData.getChildText("BeginDate");
        if (!new File(data, accNo).isDirectory()) {
            return new Answer(accNo + ": not held", transContent("E1001", "account " + accNo + " not held"));
        }
        String batchId = request.getChild("TransHead").getChildText("BatchID");
        bookings.put(kind + "/" + batchId + "/" + reqData.getChildText("ClientPatchID"), accNo + "/" + date);
        Element root = transContent("0000", "booked");
        add(add(root.getChild("TransContent"), "RespData", null), "Flag", "0");
        return new Answer(accNo + " " + date + ": " + kind + " booked as " + batchId, root);
    }

    // b2e004034 / b2e004037: the booked day's zip (Status 0), no files (3), or never booked (1).
    private Answer query(String kind, Element reqData) {
        String batchId = reqData.getChildText("ClientBchID");
        String booked = bookings.get(kind + "/" + batchId + "/" + reqData.getChildText("ClientPchID"));
        if (booked == null) {
            Element root = transContent("E1002", "batch " + batchId + " not booked");
            add(root.getChild("TransContent"), "Status", "1");
            return new Answer(batchId + ": not booked", root);
        }
        Element root = transContent("0000", "OK");
        Element content = root.getChild("TransContent");
        if (bookedFiles(kind, booked).isEmpty()) {
            add(content, "Status", "3");
            return new Answer(batchId + " " + booked + ": no " + kind + " files", root);
        }
        add(content, "Status", "0");
        Element respData = add(add(content, "BatchRespList", null), "RespData", null);
        String zipName = batchId + ("receipt".equals(kind) ? "_ofd.zip" : "_statement.zip");
        add(respData, "FileName", zipName);
        add(respData, "FilePath", booked);
        return new Answer(batchId + " " + booked + ": " + zipName, root);
    }

    // downloadFile: drops a PDF receipt, or the zip of a booked day, into <outbox>/<today>/.
    private Answer drop(JSONObject request) throws IOException {
        String transCode = request.getString("transcode");
        String fileName = request.getString("fileName");
        File target = new File(new File(outbox, LocalDate.now().toString()), fileName);
        Files.createDirectories(target.getParentFile().toPath());
        if ("b2e005023".equals(transCode)) {
            for (File account : files(data, name -> true)) {
                for (File day : files(account, name -> true)) {
                    File pdf = new File(day, fileName);
                    if (pdf.isFile()) {
                        Files.copy(pdf.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        return new Answer(fileName + ": dropped", transContent("0000", "OK"));
                    }
                }
            }
            return new Answer(fileName + ": not held", error("no receipt file " + fileName));
        }
        List<File> files = bookedFiles("b2e004034".equals(transCode) ? "receipt" : "statement", request.getString("filePath"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
        return new Answer(fileName + ": dropped with " + files.size() + " files", transContent("0000", "OK"));
    }

    private List<File> bookedFiles(String kind, String accountDay) {
        File day = new File(data, accountDay);
        return "receipt".equals(kind) ? files(day, name -> name.endsWith(".ofd")) : files(new File(day, "statement"), name -> true);
    }

    private static List<File> files(File dir, Predicate<String> nameMatches) {
        File[] files = dir.listFiles(file -> nameMatches.test(file.getName()));
        List<File> sorted = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(sorted);
        return sorted;
    }

    private static Element reqData(String body) throws IOException, JDOMException {
        return new SAXBuilder().build(new StringReader(body)).getRootElement().getChild("TransContent").getChild("ReqData");
    }

    private static Element transContent(String returnCode, String returnMsg) {
        Element root = new Element("Transaction");
        Element content = add(root, "TransContent", null);
        add(content, "ReturnCode", returnCode);
        add(content, "ReturnMsg", returnMsg);
        return root;
    }

    private static Element error(String reason) {
        Element root = bankRoot();
        add(root, "error", reason);
        return root;
    }

    // The root of a b2e005023 answer carries the bank's namespace declaration.
    private static Element bankRoot() {
        Element root = new Element("Transaction", BANK);
        root.addNamespaceDeclaration(XSI);
        root.setAttribute("schemaLocation", BANK.getURI() + " schema_v0.5.5.xsd", XSI);
        return root;
    }

    private static Element add(Element parent, String name, Object text) {
        Element child = new Element(name, parent.getNamespace());
        if (text != null) {
            child.setText(String.valueOf(text));
        }
        parent.addContent(child);
        return child;
    }

    private static final class Answer {
        final String outcome;

        final Element root;

        Answer(String outcome, Element root) {
            this.outcome = outcome;
            this.root = root;
        }
    }
}

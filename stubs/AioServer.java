/*
 * Stand-in for the archive's AIO server, which can't be reached from here; it answers what
 * AioWEBClient asks, on loopback:
 * - /lpfsa-int/aio/data-action?<ENTITY>.<ATTRIBUTE>=<name>: the file <data folder>/<ENTITY>/<name>
 *   as a download (Content-Disposition), or 404 when the entity holds no such record;
 * - /lpfsa-int/aio/metadata-action?RESOURCE_CLASS=<ENTITY>[&QUERY=...]&PAGE=n&PAGE_SIZE=m: a VOTable
 *   of that page of the entity's records, sorted by name, each with the DATA_LINK that fetches it.
 *   QUERY takes only "<ENTITY>.<ATTRIBUTE> like '<pattern>'", % standing for any run of characters.
 * Started with a user and a password, data-action answers 401 unless USERNAME and PASSWORD match.
 *
 * java stubs/AioServer.java <port> <data folder> [<user> <password>]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AioServer {

  private static final Pattern LIKE_QUERY = Pattern.compile("(\\w+)\\.(\\w+) like '(.*)'");

  public static void main(String[] args) throws IOException {
    if (args.length != 2 && args.length != 4) {
      System.out.println("USAGE: java stubs/AioServer.java <port> <data folder> [<user> <password>]");
      return;
    }
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
        args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
    System.out.println("AIO stand-in listening on localhost:" + server.getAddress().getPort());
  }

  public static HttpServer start(int port, File dataFolder, String user, String password) throws IOException {
    System.setProperty("sun.net.httpserver.nodelay", "true"); // answers without TCP's delayed-ACK wait
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/lpfsa-int/aio/data-action", exchange -> {
      Map<String, String> params = parameters(exchange);
      if (user != null && !(user.equals(params.get("USERNAME")) && password.equals(params.get("PASSWORD")))) {
        answer(exchange, 401, null, new byte[0]);
        return;
      }
      String key = params.keySet().stream().filter(name -> name.indexOf('.') > 0).findFirst().orElse("");
      String entity = key.isEmpty() ? "" : key.substring(0, key.indexOf('.'));
      List<String> records = records(dataFolder, entity);
      if (records != null && records.contains(params.get(key))) {
        File file = new File(new File(dataFolder, entity), params.get(key));
        answer(exchange, 200, params.get(key), Files.readAllBytes(file.toPath()));
        return;
      }
      answer(exchange, 404, null, "No such record".getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/lpfsa-int/aio/metadata-action", exchange -> {
      Map<String, String> params = parameters(exchange);
      String entity = params.getOrDefault("RESOURCE_CLASS", "");
      List<String> records = records(dataFolder, entity);
      String error = records == null ? "No records of entity " + entity : null;
      String query = params.get("QUERY");
      if (error == null && query != null) {
        Matcher like = LIKE_QUERY.matcher(query.trim());
        if (like.matches()) {
          String regex = Arrays.stream(like.group(3).split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
          records = records.stream().filter(name -> name.matches(regex)).collect(Collectors.toList());
        } else {
          error = "Unsupported query: " + query;
        }
      }
      StringBuilder rows = new StringBuilder();
      if (error == null) {
        int pageSize = Integer.parseInt(params.get("PAGE_SIZE"));
        int first = (Integer.parseInt(params.get("PAGE")) - 1) * pageSize;
        String linkBase = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/lpfsa-int/aio/data-action?"
            + entity + "." + entity + "_ID=";
        for (String name : records.subList(Math.min(first, records.size()), Math.min(first + pageSize, records.size()))) {
          rows.append("<TR><TD>").append(xml(name)).append("</TD><TD>")
              .append(xml(linkBase + URLEncoder.encode(name, StandardCharsets.UTF_8))).append("</TD></TR>\n");
        }
      }
      String votable = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
          + "<VOTABLE version=\"1.2\" xmlns=\"http://www.ivoa.net/xml/VOTable/v1.2\">\n<RESOURCE type=\"results\">\n"
          + (error == null ? "<INFO name=\"QUERY_STATUS\" value=\"OK\"/>\n"
              : "<INFO name=\"QUERY_STATUS\" value=\"ERROR\">" + xml(error) + "</INFO>\n")
          + "<TABLE>\n<FIELD name=\"" + xml(entity) + "_ID\" datatype=\"char\" arraysize=\"*\"/>\n"
          + "<FIELD ID=\"DATA_LINK\" name=\"DATA_LINK\" datatype=\"char\" arraysize=\"*\"/>\n"
          + "<DATA><TABLEDATA>\n" + rows + "</TABLEDATA></DATA>\n</TABLE>\n</RESOURCE>\n</VOTABLE>\n";
      answer(exchange, 200, "metadata.vot", votable.getBytes(StandardCharsets.UTF_8));
    });
    server.start();
    return server;
  }

  /** The names of the files in the entity's folder, sorted; null when the entity has no folder. */
  private static List<String> records(File dataFolder, String entity) {
    File[] files = entity.matches("\\w+") ? new File(dataFolder, entity).listFiles(File::isFile) : null;
    return files == null ? null : Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
  }

  private static Map<String, String> parameters(HttpExchange exchange) {
    Map<String, String> params = new LinkedHashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int equals = pair.indexOf('=');
      String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
      params.putIfAbsent(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return params;
  }

  private static void answer(HttpExchange exchange, int status, String fileName, byte[] body) throws IOException {
    if (fileName != null) {
      exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String xml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

package ir.garlelio.app;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.*;
import javax.net.ssl.*;

/**
 * Stand-in for the app's origin server: https on 443 with the build's certificate.
 * Run from the project: java stubs/OriginServer.java TOKEN [FOLDER VERSION_CODE]
 * POST /api/notifications stores the posted event with createdAt = now; GET ?since= answers the
 * events after that cursor, 401 unless the bearer token is TOKEN. /app/live-update.json and .zip
 * offer FOLDER as web bundle VERSION_CODE.
 */
public class OriginServer {
  public static void main(String[] args) throws Exception {
    List<String[]> events = new ArrayList<>(); // createdAt, event
    char[] pw = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream("target/origin.p12"), pw);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      int status = 200;
      if (path.equals("/api/notifications") && ex.getRequestMethod().equals("POST")) {
        String event = new String(ex.getRequestBody().readAllBytes(), "UTF-8").trim();
        String at = String.format("%tFT%<tT.%<tLZ", ZonedDateTime.now(ZoneOffset.UTC));
        events.add(new String[] {at, event.replaceFirst("}$", ",\"createdAt\":\"" + at + "\"}")});
        body.write(("{\"createdAt\":\"" + at + "\"}").getBytes());
      } else if (path.equals("/api/notifications")) {
        String since = query == null ? "" : query.replaceFirst("^since=", "");
        if (!("Bearer " + args[0]).equals(ex.getRequestHeaders().getFirst("Authorization"))) status = 401;
        else body.write(events.stream().filter(e -> e[0].compareTo(since) > 0).map(e -> e[1])
            .collect(Collectors.joining(",", "{\"events\":[", "]}")).getBytes("UTF-8"));
      } else if (args.length < 3) {
        status = 404;
      } else if (path.equals("/app/live-update.json")) {
        body.write(("{\"versionCode\":" + args[2] + "}").getBytes());
      } else if (path.equals("/app/live-update.zip")) {
        Path root = Paths.get(args[1]);
        try (ZipOutputStream zip = new ZipOutputStream(body)) {
          for (Path f : (Iterable<Path>) Files.walk(root).filter(Files::isRegularFile)::iterator) {
            zip.putNextEntry(new ZipEntry(root.relativize(f).toString()));
            zip.write(Files.readAllBytes(f));
          }
        }
      } else {
        status = 404;
      }
      ex.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
      ex.getResponseBody().write(body.toByteArray());
      ex.close();
    });
    server.start();
    System.out.println("origin up: https://fitpair.example");
  }
}

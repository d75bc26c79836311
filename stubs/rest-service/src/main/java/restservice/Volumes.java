/*
 * Part of the REST service stand-in (see RestService): a project's volumes, kept as directories
 * (volume/partition/files) under the warehouse, with the SDK stand-in's .volume file (type, comment).
 */
package restservice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.stream.Stream;

import org.w3c.dom.Element;

class Volumes {

  private final File root;

  Volumes(File root) {
    this.root = root;
  }

  RestService.Response handle(String method, String[] path, Map<String, String> query, byte[] body)
      throws Exception {
    if (path.length == 0 && method.equals("POST")) {
      Element volume = Xml.parse(body);
      File dir = new File(root, Xml.text(volume, "Name"));
      if (dir.exists()) {
        return RestService.Response.error(409, "ObjectAlreadyExists", "Volume exists.");
      }
      dir.mkdirs();
      String comment = Xml.text(volume, "Comment");
      Files.write(new File(dir, ".volume").toPath(),
                  ("OLD\n" + (comment == null ? "" : comment)).getBytes(StandardCharsets.UTF_8));
      return RestService.Response.empty(201);
    }
    if (path.length == 0 && method.equals("GET") && query.containsKey("meta")) {
      File dir = query.get("name") == null ? root : new File(root, query.get("name"));
      if (!dir.isDirectory()) {
        return RestService.Response.error(404, "NoSuchObject", "No such volume.");
      }
      File info = new File(dir, ".volume");
      String[] typeAndComment = info.isFile()
          ? new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).split("\n", 2)
          : new String[0];
      return meta(dir, "<Comment>" + Xml.escape(typeAndComment.length > 1 ? typeAndComment[1] : "")
                       + "</Comment>");
    }
    if (path.length == 0 || path.length > 2) {
      return RestService.Response.error(404, "NoSuchObject", "Unknown volume resource.");
    }
    File dir = new File(root, String.join("/", path));
    if (!dir.isDirectory()) {
      return RestService.Response.error(404, "NoSuchObject", "No such volume or partition.");
    }
    if (method.equals("DELETE")) {
      delete(dir);
      return RestService.Response.empty(204);
    }
    if (!method.equals("GET")) {
      return RestService.Response.error(405, "MethodNotAllowed", method);
    }
    if (path.length == 1) {
      StringBuilder xml = new StringBuilder("<Partitions>");
      for (File partition : sorted(dir.listFiles(File::isDirectory))) {
        xml.append("<Partition><Name>").append(Xml.escape(partition.getName()))
            .append("</Name><LastModifiedTime>")
            .append(RestService.httpDate(new Date(partition.lastModified())))
            .append("</LastModifiedTime></Partition>");
      }
      return RestService.Response.xml(200, xml.append("<Marker></Marker></Partitions>").toString());
    }
    File files = query.get("path") == null ? dir : new File(dir, query.get("path"));
    if (query.containsKey("meta")) {
      return meta(files, "");
    }
    StringBuilder xml = new StringBuilder("<Items>");
    for (File file : sorted(files.listFiles(File::isFile))) {
      xml.append("<Item><Name>").append(Xml.escape(file.getName())).append("</Name></Item>");
    }
    return RestService.Response.xml(200, xml.append("<Marker></Marker></Items>").toString());
  }

  /** Length and number of the files under dir (the .volume files aside). */
  private static RestService.Response meta(File dir, String fields) throws IOException {
    long[] lengthAndNumber = new long[2];
    try (Stream<Path> files = Files.walk(dir.toPath())) {
      files.filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().equals(".volume"))
          .forEach(f -> {
            lengthAndNumber[0] += f.toFile().length();
            lengthAndNumber[1]++;
          });
    }
    return RestService.Response.xml(200, "<Meta>" + fields + "<Length>" + lengthAndNumber[0]
                                         + "</Length><FileNumber>" + lengthAndNumber[1]
                                         + "</FileNumber></Meta>");
  }

  private static File[] sorted(File[] files) {
    File[] result = files == null ? new File[0] : files;
    Arrays.sort(result, Comparator.comparing(File::getName));
    return result;
  }

  private static void delete(File file) throws IOException {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    Files.delete(file.toPath());
  }
}

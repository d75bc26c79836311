/*
 * Part of the REST service stand-in (see RestService): a project's volumes, kept as directories
 * (volume/partition/files) under the warehouse.
 */
package restservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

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
      return RestService.Response.empty(201);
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
    StringBuilder xml = new StringBuilder("<Items>");
    for (File file : sorted(files.listFiles(File::isFile))) {
      xml.append("<Item><Name>").append(Xml.escape(file.getName())).append("</Name></Item>");
    }
    return RestService.Response.xml(200, xml.append("<Marker></Marker></Items>").toString());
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

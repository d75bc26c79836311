/*
 * Part of the REST service stand-in (see RestService): a project's table resources, kept as the
 * local SDK warehouse keeps resources (resources/<name> names "[project.]table[/partition]",
 * resources/<name>.meta its type), so that local jobs over the same warehouse read them.
 */
package restservice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class Resources {

  private final File root;

  Resources(File root) {
    this.root = root;
  }

  /** POST creates, PUT overwrites, DELETE removes the resource named by the one path element. */
  RestService.Response handle(String method, String[] path, byte[] body) throws Exception {
    if (path.length != 1) {
      return RestService.Response.error(404, "NoSuchObject", "Unknown resource.");
    }
    File file = new File(root, path[0]);
    File meta = new File(root, path[0] + ".meta");
    boolean exists = file.isFile();
    switch (method) {
      case "POST":
      case "PUT":
        if (method.equals("POST") && exists) {
          return RestService.Response.error(409, "ObjectAlreadyExists", "Resource exists.");
        }
        if (method.equals("PUT") && !exists) {
          return RestService.Response.error(404, "NoSuchObject", "Resource not found.");
        }
        root.mkdirs();
        Files.write(file.toPath(), body);
        // The type is always TABLE here; the real service also keeps file, jar and archive
        // resources.
        Files.write(meta.toPath(), "TABLE\n".getBytes(StandardCharsets.UTF_8));
        return RestService.Response.empty(method.equals("POST") ? 201 : 200);
      case "DELETE":
        if (!exists) {
          return RestService.Response.error(404, "NoSuchObject", "Resource not found.");
        }
        Files.delete(file.toPath());
        Files.deleteIfExists(meta.toPath());
        return RestService.Response.empty(204);
      default:
        return RestService.Response.error(405, "MethodNotAllowed", method);
    }
  }
}

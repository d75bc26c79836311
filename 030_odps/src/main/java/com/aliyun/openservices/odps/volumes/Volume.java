/*
 * Client-side handle for one volume in a project, with REST calls to create, delete and inspect
 * volumes and to list their partitions and files. Each request path is built under the project
 * URI, below volumes and the volume name. Each request goes through the project's connection. Its
 * response is either closed at once or parsed by a JAXBResultParser into a listing or meta object.
 * The listing methods follow the server's Marker from page to page and merge all pages into the
 * first page's list.
 */
package com.aliyun.openservices.odps.volumes;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.ProjectEntity;
import com.aliyun.openservices.odps.authorization.AccessControllable;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSUtils;
import com.aliyun.openservices.odps.internal.ObjectMarshaller;
import com.aliyun.openservices.odps.volumes.internal.FileListing;
import com.aliyun.openservices.odps.volumes.internal.PartitionListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Volume extends ProjectEntity implements AccessControllable {

  /**
   * Only the name is set, by the constructor. Owner, comment and times are never fetched into this
   * object.
   */
  private VolumeInfo info;

  public Volume(Project project, String volumeName) {
    super(project);
    info = new VolumeInfo(volumeName);
  }

  public String getName() {
    return info.getName();
  }

  /**
   * Posts the marshalled VolumeInfo (name plus comment) to the project's volumes path and returns
   * that same local object, so its owner and times are null. The response is closed without
   * reading its body.
   */
  public static VolumeInfo create(Project project, String volumeName, String comment)
      throws ODPSException, ClientException {
    CodingUtils.assertParameterNotNull(project, "project");
    CodingUtils.assertParameterNotNull(volumeName, "volumeName");
    CodingUtils.assertParameterNotNull(comment, "comment");

    String path = new PathBuilder().append(project.getUriPath(), "volumes").toString();

    VolumeInfo info = new VolumeInfo(volumeName);
    info.setComment(comment);
    ObjectMarshaller.MarshalledResult content = ODPSUtils.getMarshalledResult(info);

    ResponseMessage response = project.getConnection().
            request(path, HttpMethod.POST, null, null, content.getInput(), content.getLength());
    ODPSUtils.closeResponseSilently(response);

    return info;
  }

  /**
   * Sends DELETE to the volume's path under the project and discards the response.
   */
  public static void delete(Project project, String volumeName) throws ODPSException, ClientException {
    CodingUtils.assertParameterNotNull(project, "project");
    CodingUtils.assertParameterNotNull(volumeName, "volumeName");

    String path = new PathBuilder().append(project.getUriPath(), "volumes", volumeName).toString();

    ResponseMessage response = project.getConnection().
            request(path, HttpMethod.DELETE, null, null, null, 0);
    ODPSUtils.closeResponseSilently(response);
  }

  /**
   * The partition name is appended as one more path segment after the volume name.
   */
  public static void deletePartition(Project project, String volumeName, String partitionName) throws ODPSException, ClientException {
    CodingUtils.assertParameterNotNull(project, "project");
    CodingUtils.assertParameterNotNull(volumeName, "volumeName");
    CodingUtils.assertParameterNotNull(partitionName, "partitionName");

    String path = new PathBuilder().append(project.getUriPath(), "volumes", volumeName, partitionName).toString();

    ResponseMessage response = project.getConnection().
            request(path, HttpMethod.DELETE, null, null, null, 0);
    ODPSUtils.closeResponseSilently(response);
  }

  /**
   * Fetches the first page with no filters, then asks again with each returned marker until the
   * marker is null or empty. Every later page is appended to the first page's list. For example, a
   * first page with marker m1 followed by a page with an empty marker means two requests and one
   * merged list.
   */
  public List<PartitionInfo> listPartitions() throws ClientException, ODPSException {

    PartitionListing ps = matchPartitions(null, null, null, null);
    String marker = ps.getMarker();
    while (marker != null && !"".equals(marker)) {
      PartitionListing nextListing = matchPartitions(null, null, marker, null);
      marker = nextListing.getMarker();
      ps.getPartitions().addAll(nextListing.getPartitions());
    }

    // Returns the merged list, or a new empty list when the first page carried no partition list.
    return ps != null && ps.getPartitions() != null ? ps.getPartitions() : new ArrayList<PartitionInfo>();
  }

  /**
   * Sends a GET to this volume's path, adding only the non-null arguments as the query parameters
   * name, owner, marker and maxitems. Callers in this class pass only a marker.
   */
  private PartitionListing matchPartitions(String prefix, String owner,
                                           String marker, Integer maxitems)
          throws ClientException, ODPSException {
    String path = getUriPath();
    Map<String, String> parameters = new HashMap<String, String>();
    if (prefix != null) {
      parameters.put("name", prefix);
    }
    if (owner != null) {
      parameters.put("owner", owner);
    }
    if (marker != null) {
      parameters.put("marker", marker);
    }
    if (maxitems != null) {
      parameters.put("maxitems", maxitems.toString());
    }

    PartitionListing pListing =
            (PartitionListing) getProject().getConnection().request(path, HttpMethod.GET, null, parameters, null, 0,
                    new JAXBResultParser(PartitionListing.class));
    return pListing;
  }

  /**
   * Pages through the files of one partition, optionally limited by a path, in the same way
   * listPartitions pages partitions. It repeats with each non-empty marker and merges the results
   * into the first page's file list.
   */
  public List<FileItem> listFiles(String partitionName, String path) throws ClientException, ODPSException {

    FileListing fs = matchFiles(null, null, partitionName, path);
    String marker = fs.getMarker();
    while (marker != null && !"".equals(marker)) {
      // matchFiles takes the marker as its first argument, unlike matchPartitions, so keep this
      // argument order when editing.
      FileListing nextListing = matchFiles(marker, null, partitionName, path);
      marker = nextListing.getMarker();
      fs.getFileItems().addAll(nextListing.getFileItems());
    }

    return fs != null && fs.getFileItems() != null ? fs.getFileItems() : new ArrayList<FileItem>();
  }

  /**
   * Requests the volume path plus the partition name. listFiles always passes null for maxitems,
   * so no maxitems parameter is sent from there.
   */
  private FileListing matchFiles(String marker, Integer maxitems, String partitionName, String path)
          throws ClientException, ODPSException {
    String uriPath = new PathBuilder().append(getUriPath(), partitionName).toString();
    Map<String, String> parameters = new HashMap<String, String>();

    if (marker != null) {
      parameters.put("marker", marker);
    }
    if (maxitems != null) {
      parameters.put("maxitems", maxitems.toString());
    }

    if (path != null) {
      parameters.put("path", path);
    }


    FileListing fListing =
            (FileListing) getProject().getConnection().request(uriPath, HttpMethod.GET, null, parameters, null, 0,
                    new JAXBResultParser(FileListing.class));

    return fListing;
  }

  /**
   * Reads volume metadata with a GET to the project's volumes path. The meta key is put with a
   * null value as a flag, and name is added only when volumeName is given.
   */
  public static VolumeMeta getVolumnMeta(Project project, String volumeName) throws ClientException, ODPSException {
    CodingUtils.assertParameterNotNull(project, "project");

    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("meta", null);
    if (volumeName != null) {
      parameters.put("name", volumeName);
    }

    String uriPath = new PathBuilder().append(project.getUriPath(), "volumes").toString();

    VolumeMeta vMeta =
            (VolumeMeta) project.getConnection().request(uriPath, HttpMethod.GET, null, parameters, null, 0,
                    new JAXBResultParser(VolumeMeta.class));

    return vMeta;
  }

  /**
   * Issues the same meta request against the partition's path under the volume, optionally
   * narrowed by path. The volume must be non-null because its URI and its project's connection are
   * both used.
   */
  public static VolumePartitionMeta getPartitionMeta(Volume volumn, String pName, String path) throws ClientException, ODPSException {

    CodingUtils.assertParameterNotNull(volumn, "volumn");
    CodingUtils.assertParameterNotNull(pName, "partitionName");

    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("meta", null);
    if (path != null) {
      parameters.put("path", path);
    }

    String uriPath = new PathBuilder().append(volumn.getUriPath(), pName).toString();

    VolumePartitionMeta pMeta =
            (VolumePartitionMeta) volumn.getProject().getConnection().request(uriPath, HttpMethod.GET, null,
                    parameters, null, 0, new JAXBResultParser(VolumePartitionMeta.class));

    return pMeta;
  }

  /**
   * Builds the project URI followed by volumes and this volume's name. The instance listing
   * requests start from this path.
   */
  @Override
  public String getUriPath() {
    return new PathBuilder().append(getProject().getUriPath(), "volumes", info.getName())
            .toString();
  }
}

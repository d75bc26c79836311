package com.aliyun.openservices.odps.internal;

/**
 * Shared string constants for the client: header names read or written by the signers, response
 * parsers and the error handler, account type names, charsets, and resource path segments.
 */
public interface ODPSConstants {
  String DEFAULT_ODPS_ENDPOINT           = "";
  /**
   * Package holding the JAXB model classes such as ODPSErrorResult, ProjectModel and
   * ProjectListing.
   */
  String CLASS_CONTEXT_PATH              = "com.aliyun.openservices.odps.internal.model";

  String CHARSET                         = "utf-8";
  /**
   * Charset that XmlObjectMarshaller uses to turn marshalled XML into bytes. The byte count it
   * reports depends on this value.
   */
  String DEFAULT_XML_CHARSET             = "utf-8";

  /**
   * The project response parser reads this header and the owner header into ProjectModel.
   */
  String HEADER_ODPS_CREATION_TIME       = "x-odps-creation-time";
  String HEADER_ODPS_OWNER               = "x-odps-owner";
  String HEADER_ODPS_START_TIME          = "x-odps-start-time";
  String HEADER_ODPS_END_TIME            = "x-odps-end-time";
  String HEADER_ODPS_COPY_TABLE_SOURCE   = "x-odps-copy-table-source";
  String HEADER_ODPS_COPY_FILE_SOURCE    = "x-odps-copy-file-source";
  String HEADER_ODPS_COMMENT             = "x-odps-comment";
  String HEADER_ODPS_RESOURCE_NAME       = "x-odps-resource-name";
  String HEADER_ODPS_RESOURCE_TYPE       = "x-odps-resource-type";
  String HEADER_ODPS_RESOURCE_ISTEMP     = "x-odps-resource-istemp";
  /**
   * All three signers write to this header.
   */
  String HEADER_ODPS_AUTHORIZATION       = "Authorization";

  /**
   * AliyunRequestSigner passes this prefix to the canonical string builder. AliRequestSigner
   * passes the literal "x-ali-data-", which matches the three headers below.
   */
  String HEADER_ODPS_PREFIX              = "x-odps-";

  /**
   * The error handler copies this value into its messages.
   */
  String HEADER_ODPS_REQUEST_ID          = "x-odps-request-id"; // odps service ResponseMessage Header

  String HEADER_ODPS_AUTH_SIGNATURE_TYPE = "x-ali-data-auth-signature-type";

  String HEADER_ODPS_AUTH_METHOD         = "x-ali-data-auth-method";

  String HEADER_ODPS_DATA_SERVICE        = "x-ali-data-service";

  String ODPS_ACCOUNT_TYPE_TAOBAO        = "taobao";

  /**
   * DomainRequestSigner only acts for this type.
   */
  String ODPS_ACCOUNT_TYPE_DOMAIN        = "domain";

  String ODPS_ACCOUNT_TYPE_ALIYUN        = "aliyun";

  String ODPS_ROOT_PATH                  = "projects";
  String ODPS_TABLES_PATH                = "tables";
  String ODPS_VOLUMES_PATH               = "volumes";
  String ODPS_AUTHORIZATION_PATH         = "authorization";
  String ODPS_REGISTRATION_PATH          = "registration";
  String ODPS_FUNCTION_PATH              = "functions";
  String ODPS_JOBS_PATH                  = "jobs";
  String ODPS_INSTANCES_PATH             = "instances";
  String ODPS_RESOURCE_PATH              = "resources";
  /**
   * Already contains a slash and nests under the registration segment, unlike the single-word
   * segments around it.
   */
  String ODPS_EVENTS_PATH                = "registration/events";
  String ODPS_ROLES_PATH                 = "roles";
  String ODPS_USERS_PATH                 = "users";
}

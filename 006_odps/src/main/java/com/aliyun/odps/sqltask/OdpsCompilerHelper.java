/*
 * Helpers around compiled SQL jobs: dumping tasks and playback data, loading a serialized data
 * task, sending plan explanations to the native side under a size cap, choosing the explain parse
 * mode, and rewriting storage paths of external tables in a POT execution plan. The rewrite first
 * maps each project and table to its owner from the task's input, output and view tables. It then
 * visits every table scan and table sink builder, rewrites locations through PotProtoHelper and
 * tags the nodes it changed. The plan is rebuilt only when some node changed.
 */
package com.aliyun.odps.sqltask;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.datatask.Datatask;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.compiler.OdpsDataJob;
import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.compiler.ParseMode;
import com.aliyun.odps.compiler.PbExecutionPlan;
import com.aliyun.odps.compiler.PotExecutionPlan;
import com.aliyun.odps.compiler.PotGenerator;
import com.aliyun.odps.compiler.RelNodeExecutionPlan;
import com.aliyun.odps.compiler.TableInfo;
import com.aliyun.odps.compiler.ViewInfo;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.log.PlaybackLogger;
import com.aliyun.odps.compiler.lot.LotUtil;
import com.aliyun.odps.compiler.lot.ProtocolBufferObject;
import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.SqlTaskNativeConnector;
import com.aliyun.odps.sqltask.pot.Table;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.aliyun.odps.sqltask.project.ProjectReleaseRange;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class OdpsCompilerHelper {
	
	/**
	 * Parameter key added, with value true, to a scan or sink whose location was rewritten.
	 */
	static final String EXTERNAL_TABLE_PATH_REWRITTEN = "external.table.path.rewritten";

    /**
     * 1 MiB. It is halved when applied to strings because each Java char takes two bytes.
     */
    private static final int MAX_PB_STRING_SIZE_IN_BYTES = 1 * 1024 * 1024;

    public static void dumpDataTaskNode(OdpsDataTask task, boolean verify, String scratchDir) throws IOException {
        // Nothing is written unless verify is set. Files use the stem odps-compiler-task- under
        // scratchDir.
        if (verify) {
            String stem =
                    scratchDir + System.getProperty("file.separator") + "odps-compiler-task-";
            LotUtil.dumpDataTaskNode(task, stem);
        }
    }

    /**
     * Records the settings as strings, the job plan as Base64 of its protobuf bytes when present,
     * and the default project, then flushes. Returns null on success; any failure is rethrown
     * wrapped in RuntimeException.
     */
    public static String dumpPlaybackInfo(PlaybackLogger logger, OdpsDataJob jobPlan,
                                          CompileCommand cmd) {
        try {

            JsonObject sqlProperties = new JsonObject();

            for (Object k : cmd.getProperties().keySet()) {
                sqlProperties.addProperty(String.valueOf(k), cmd.getProperty(String.valueOf(k)));
            }

            logger.put("settings", sqlProperties);
            if (jobPlan != null) {
                Base64.Encoder encoder = Base64.getEncoder();
                byte[] base64DataTask = encoder.encode(jobPlan.toByteArray());
                logger.put("datatask", new JsonPrimitive(new String(base64DataTask)));
            }
            logger.put("project", new JsonPrimitive(cmd.getDefaultProject()));
            logger.flush();
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public static Datatask.DataTask loadDataTask(InputStream input, String scratchDir) throws IOException {
        try {
            return LotUtil.loadDataTask(input);
        } catch (Exception t) {
            // On a load failure, the stream is rewound and its bytes are saved to datatask_bytes
            // for inspection. This needs a stream that supports reset. Any error while saving is
            // swallowed, so the caller sees the original exception.
            try {
                input.reset();
                IOUtil.writeInputStream(scratchDir + "/" + "datatask_bytes", input);
            } catch (Exception ignore) {
                // ignore
            }
            throw t;
        }
    }

    /**
     * Each plan is sent only when it has the expected type. A RelNode logical plan is sent as its
     * escaped explain text. A POT physical plan is sent after hideSecurityInfo, with external
     * controlling that step. Both pass through the size cap.
     */
    public static void dumpDiagnosticInfo(OdpsDataTask leafTask,
                                          SqlTaskNativeConnector sqlTaskNativeConnector, boolean external) {
        ExecutionPlan logicalPlan = leafTask.getLogicalPlan();
        if (logicalPlan != null && logicalPlan instanceof RelNodeExecutionPlan) {
            sqlTaskNativeConnector.setInformation("java_sqltask_set_midlot_info",
                    PotGenerator.escapeDetail(getStringAndCheckSize(((RelNodeExecutionPlan) logicalPlan).explain(true, true))));
        }

        ExecutionPlan physicalPlan = leafTask.getPhysicalPlan();
        if (physicalPlan != null && physicalPlan instanceof PotExecutionPlan) {
            Message cleaned =
                    PbExecutionPlan.PbExplainHelper.hideSecurityInfo(((PotExecutionPlan) physicalPlan).getData(), external);
            sqlTaskNativeConnector.setInformation("java_sqltask_set_pot_info",
                    getStringAndCheckSize(cleaned.toString()));
        }

    }

    /**
     * The cap is 524288 chars. Longer text keeps its first 524287 chars plus a note giving the
     * size in MB at two bytes per char; for example, 1048576 chars reports 2.0 M.
     */
    public static String getStringAndCheckSize(String str) {
        if (str.length() > (MAX_PB_STRING_SIZE_IN_BYTES >> 1)) {
            str =
                    str.substring(0, (MAX_PB_STRING_SIZE_IN_BYTES >> 1) - 1) + "\nTruncated... Pb string too large " + (str.length() * 2.0 / (1024.0 * 1024)) + " M";
        }
        return str;
    }
    
    public static Pot.ExecutionPlan processUnstruncturedInputOutput(Pot.ExecutionPlan pot,
                                                                DataTaskDetail details, SettingsManager settingsManager) {
		// Owner lookup shared by both branches. A table seen with two different owners aborts with
		// an internal error.
		Map<String, String> tableOwnerMap = new HashMap<String, String>();
		buildMapFromTableInfos(tableOwnerMap, details.getInputTables());
		buildMapFromTableInfos(tableOwnerMap, details.getOutputTables());
		buildMapFromViewInfos(tableOwnerMap, details.getViews());
		
		ProtocolBufferObject<Message> taskObj = new ProtocolBufferObject<Message>(pot);
		// The callback returns whether it changed the node, and scanAndRebuild reports whether any
		// call did.
		boolean refilled = taskObj.scanAndRebuild((o) -> {
			if (o instanceof Tablescan.TableScan.Builder) {
				Tablescan.TableScan.Builder tableScan = (Tablescan.TableScan.Builder)o;
				Table table = Table.from(tableScan.build());
				// Only external tables are rewritten; every other scan is left as it is.
				if (!table.isExternal()) {
					return false;
				}
				String owner = PotProtoHelper.checkExternalTablesOwner(tableOwnerMap, table.getProject(),
						table.getTable());
				ProjectReleaseRange projectReleaseRange = ProjectMetaUtil
						.getProjectReleaseRange(Context.getInstance().getProjectName());
				// 外部项目读取白名单配置
				if (projectReleaseRange.isExternal) {
					Map<String, String> listEntries = new HashMap<>();
					String ossWhitelist = settingsManager.getValueByKey("odps.public.oss.white.list");
					if (ossWhitelist != null) {
						listEntries.put("oss", ossWhitelist);

					}
					String tableStoreBlacklist = settingsManager.getValueByKey("odps.public.tablestore.white.list");
					if (tableStoreBlacklist != null) {
						listEntries.put("tablestore", tableStoreBlacklist);
					}
				}
				List<KeyValuePropertyProtos.KeyValueProperty> properties = null;
				if (table.getSd().hasSerdeInfo()) {
					properties = table.getSd().getSerdeInfo().getParametersList();
				}
				// Scan paths are rewritten in Read mode, and a changed scan gets the rewritten
				// marker parameter.
				boolean rewritten = rewritePathIfNeeded(table, properties, owner, tableScan);
				if (rewritten) {
					setPathRewrittenProperty(tableScan.addParametersBuilder());
				}
				return rewritten;
			} else if (o instanceof Tablesink.TableSink.Builder) {
				Tablesink.TableSink.Builder builder = (Tablesink.TableSink.Builder)o;
				Table table = Table.from(builder.build());
				if (!table.isExternal()) {
					return false;
				}
				String owner = PotProtoHelper.checkExternalTablesOwner(tableOwnerMap, table.getProject(),
						table.getTable());
				List<KeyValuePropertyProtos.KeyValueProperty> properties = null;
				if (table.getSd().hasSerdeInfo()) {
					properties = table.getSd().getSerdeInfo().getParametersList();
				}
				boolean modified = false;
				String oldPath = table.getSd().getLocation();
				// Sink paths are rewritten in Write mode and compared against the old location.
				String newPath = PotProtoHelper.processUnstructuredPath(properties, owner, "Write", oldPath);
				if (!Objects.equals(newPath, table.getSd().getLocation())) {
					StorageDescriptorProtos.StorageDescriptor.Builder sdBuilder = builder.getSdBuilder();
					sdBuilder.setLocation(newPath);
					setPathRewrittenProperty(builder.addParametersBuilder());
					modified = true;
				}
				// A static partition without its own storage descriptor gets the location newPath
				// plus the partition prefix, with a slash added only when newPath lacks one. This
				// counts as a change even when newPath itself did not change.
				if (builder.hasPartition() && builder.getPartition().getItemsCount() > 0 && !builder.getPartition().hasSd()) {
					String staticPartitionPrefix = PotProtoHelper.getPartitionPathPrefix(builder.getPartition().getItemsList());
					String partLoc;
					if (newPath.endsWith("/")) {
						partLoc = newPath + staticPartitionPrefix;
					} else {
						partLoc = newPath + "/" + staticPartitionPrefix;
					}
					builder.getPartitionBuilder().getSdBuilder().setLocation(partLoc);
					modified = true;
				}

				return modified;
			} else {
				return false;
			}
		});
		// Freezes a new plan only when something changed; otherwise the caller gets the original
		// plan object.
		return refilled ? (Pot.ExecutionPlan) taskObj.freeze() : pot;
	}
    
    static boolean rewritePathIfNeeded(Table table, List<KeyValuePropertyProtos.KeyValueProperty> properties, String owner, Tablescan.TableScan.Builder builder) {
    	if (!table.getPartitionKeys().isEmpty()
    			&& table.getSd().getLocation().toLowerCase().startsWith("volume://")) {
    		boolean ret = false;
    		int i = 0;
    		for (PartitionSpecProtos.PartitionSpec partitionSpec : table.getPartitions()) {
    			String location = partitionSpec.getSd().getLocation();
    			String newPath = PotProtoHelper.processUnstructuredPath(properties, owner, "Read", location);
    			if (!newPath.equals(location)) {
    				StorageDescriptorProtos.StorageDescriptor.Builder sdBuilder = builder.getPartitionsBuilder(i).getSdBuilder();
    				sdBuilder.setLocation(newPath);
    				ret = true;
    			}
    			++i;
    		}
    		return ret;
    	}
    	String newPath = PotProtoHelper.processUnstructuredPath(properties, owner, "Read", table.getSd().getLocation());
        if (!Objects.equals(newPath, table.getSd().getLocation())) {
            StorageDescriptorProtos.StorageDescriptor.Builder sdBuilder = builder.getSdBuilder();
            sdBuilder.setLocation(newPath);
            return true;
        }
        return false;
    }

    private static void setPathRewrittenProperty(KeyValuePropertyProtos.KeyValueProperty.Builder builder) {
        builder.setKey(EXTERNAL_TABLE_PATH_REWRITTEN);
        builder.setValue("true");
    }
    
	/**
	 * Keys come from PotProtoHelper.makeLookupKey. The same table listed again with the same owner
	 * is accepted.
	 */
	static void buildMapFromTableInfos(Map<String, String> tableOwnerMap, TableInfo[] tables) {
		for (TableInfo table : tables) {
			String key = PotProtoHelper.makeLookupKey(table.getProject(), table.getName());
			String owner = tableOwnerMap.get(key);
			if (owner != null && !Objects.equals(owner, table.getOwner())) {
				throw new OdpsSqlTaskException("ODPS-0010000:System internal error - Inconsistent table owner in pot");
			}

			tableOwnerMap.put(key, table.getOwner());
		}

	}

	/**
	 * Walks nested views depth first, adding each view's input tables; the views themselves are
	 * not added.
	 */
	static void buildMapFromViewInfos(Map<String, String> tableOwnerMap, ViewInfo[] views) {
		for (ViewInfo view : views) {
			buildMapFromViewInfos(tableOwnerMap, view.getViewReferenced());
			buildMapFromTableInfos(tableOwnerMap, view.getInputTables());
		}

	}

    /**
     * The explain option must be exactly EXTENDED or FORMATTED. Any other value, lowercase
     * included, falls through to the plain explain flag, which must be exactly true; otherwise the
     * mode is NORMAL.
     */
    public static ParseMode getParseMode(OdpsDataJob jobPlan) {
        Properties props = jobPlan.getProperties();
        String explainOption = props.getProperty("odps.compiler.query.explain.option");
        if (explainOption != null) {
            if ("EXTENDED".equals(explainOption)) {
                return ParseMode.EXPLAIN_EXTENDED;
            } else if ("FORMATTED".equals(explainOption)) {
                return ParseMode.EXPLAIN_FORMATTED;
            }
        }
        String explainProp = props.getProperty("odps.compiler.query.explain");
        if ("true".equals(explainProp)) {
            return ParseMode.EXPLAIN;
        }
        return ParseMode.NORMAL;
    }

}

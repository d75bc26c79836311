/*
 * A Swing panel embeds a JavaFX WebView that loads a bundled HTML page (a dark or light variant,
 * picked by theme) to show one ODPS table's information, schema, partitions and a data preview.
 * When the page finishes loading, an FXService is exposed to the page's JavaScript as "Service",
 * and a background task fills the page. FXService reads metadata through the Table and an Odps
 * client, turns it into JSON and pushes it into the page with executeScript on the JavaFX thread;
 * the page calls FXService's public methods back for preview, filtering, export and import.
 * Preview rows are cached in dataList and filter results in filterList, which preview, filter and
 * export all share. Swing changes go through SwingUtilities.invokeLater and page calls through
 * Platform.runLater.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Shard;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.intellij.project.WebViewService;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.transfer.DataTransferHelper;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The panel's only child is either infoLabel or jfxPanel; showContent and showInfoLabel swap
 * between them on the Swing event thread.
 */
public class TableWebView extends JPanel {

    /**
     * A callback supplied by the creator. FXService invokes it on the Swing thread, passing a
     * PartitionSpec built from the partition string the page sends.
     */
    public interface TableWebviewWorker {
        void exportTable(StudioOdpsProject project, Table table, PartitionSpec spec);

        void importTable(StudioOdpsProject project, Table table, PartitionSpec spec);
    }

    private StudioOdpsProject odpsProject;
    private TableWebviewWorker worker;
    /**
     * Volatile because background tasks, the JavaFX thread and the Swing thread all read it.
     */
    private volatile Table table;
    /**
     * The default preview row count. It is sent to the page in initGlobal and used for the
     * automatic preview, and previewData parses it as an int.
     */
    private final String DEFAULT_PREVIEW_COUNT = "200";
    /**
     * Resolved once, from the theme active at construction; reload() loads this same URL again.
     */
    private String url = TableWebView.class.getResource("/html/table/" +
            String.format("table_%s.html", UIUtil.isUnderDarcula() ? "black" : "white")).toString();

    private final JFXPanel jfxPanel = new JFXPanel();
    /**
     * A placeholder that stays visible until getData calls showContent.
     */
    private final JLabel infoLabel = new JLabel(StudioBundle.msg("projectExplorer.tableDetail.table.fetch"));
    /**
     * Rows from the latest preview, one ordered JSONObject per row keyed by column name; each
     * preview clears and refills it.
     */
    private final ArrayList<JSONObject> dataList = new ArrayList<>();
    /**
     * The rows matched by the latest dataFilter call; when it is non-empty, exportGrid exports it
     * instead of dataList.
     */
    private final ArrayList<JSONObject> filterList = new ArrayList<>();
    /**
     * Set only when the constructor receives a partition string; for a partitioned table it
     * triggers an automatic preview of that partition.
     */
    private PartitionSpec previewPartitionSpec;
    /**
     * Enables an automatic whole-table preview, but only for non-partitioned tables.
     */
    private volatile boolean shouldShowPreviewData = false;

    public TableWebView(StudioOdpsProject odpsProject,
                        Table table,
                        TableWebviewWorker worker,
                        String partition,
                        boolean shouldShowPreviewData) {
        super(new BorderLayout());
        this.odpsProject = odpsProject;
        this.table = table;
        this.worker = worker;
        // With a null partition, previewPartitionSpec stays null, so a partitioned table gets no
        // automatic preview.
        if (null != partition) {
            previewPartitionSpec = new PartitionSpec(partition);
        }
        this.shouldShowPreviewData = shouldShowPreviewData;
        createFxUI();
    }

    /**
     * Called from the background getData after the information script is queued, so the page
     * replaces the label while the rest loads.
     */
    private void showContent() {
        SwingUtilities.invokeLater(() -> {
            removeAll();
            add(jfxPanel);
            revalidate();
        });
    }

    private void showInfoLabel() {
        SwingUtilities.invokeLater(() -> {
            removeAll();
            add(infoLabel);
            revalidate();
        });
    }

    /**
     * The label is added first so that something shows while the JavaFX scene is built
     * asynchronously.
     */
    private void createFxUI() {
        add(infoLabel);
        setSize(0, 0);
        // Keeps the JavaFX runtime alive when its last window closes; otherwise later
        // Platform.runLater calls from this or other views would no longer run.
        Platform.setImplicitExit(false);
        // JavaFX nodes and the WebEngine must be created and used on the JavaFX application
        // thread.
        Platform.runLater(() -> {
            Group root = new Group();
            Scene scene = new Scene(root);
            jfxPanel.setScene(scene);

            WebView webView = new WebView();
            // An initial size that is used until the first resize event arrives.
            webView.setPrefSize(1500, 1500);
            // load the web page
            final WebEngine engine = webView.getEngine();
            engine.load(url);
            root.getChildren().add(webView);

            // One service per view. Its constructor builds the Odps client and captures the
            // table's project and name.
            final FXService service = new FXService(engine);

            // Keeps the WebView the same size as this panel: the size is read on the Swing thread
            // and applied on the JavaFX thread.
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    int width = e.getComponent().getWidth();
                    int height = e.getComponent().getHeight();
                    Platform.runLater(() -> webView.setPrefSize(width, height));
                }
            });

            // The listener fires on every state change. Because reload() loads the page again,
            // SUCCEEDED can occur more than once, and each time Service is re-bound and the data
            // reloaded.
            engine.getLoadWorker().stateProperty().
                    addListener((ov, oldState, newState) ->
                    {
                        if (newState == Worker.State.SUCCEEDED) {
                            // Setting a member on the page's window object makes the service
                            // callable from the page script as Service.
                            final JSObject win = (JSObject) engine.executeScript("window");
                            win.setMember("Service", service);
                            // The call hops to the Swing thread, and getDataTask then moves the
                            // remote calls onto a background task, so the JavaFX thread never
                            // blocks on them.
                            EventQueue.invokeLater(() -> {
                                service.getDataTask();
                            });
                        }
                    });
        });
    }

    /**
     * Drops cached preview and filter rows, so a data export run before the next preview emits
     * only the header row.
     */
    public void clearCacheData() {
        dataList.clear();
        filterList.clear();
    }

    /**
     * The bridge object whose public methods the page script calls. All page updates are queued
     * through Platform.runLater, and their scripts run in submission order.
     */
    public class FXService extends WebViewService {

        Odps odps;
        String project;
        String name;
        /**
         * A token identifying the newest partition-detail load. Each getPartitionDetail sets a
         * fresh one, so the asynchronous loop of an older load stops when the token no longer
         * matches. It is volatile because that loop reads it on another thread.
         */
        private volatile String updateKey = UUID.randomUUID().toString().replaceAll("-", "");


        public FXService(WebEngine engine) {
            super(engine, TableWebView.this);
            odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
            project = table.getProject();
            name = table.getName();
            // This client is the one previewData hands to DataTransferHelper. The later setter
            // leaves its retry count at 60, and its connect timeout is set to 5.
            odps.getRestClient().setRetryTimes(1);
            odps.getRestClient().setRetryTimes(60);
            odps.getRestClient().setConnectTimeout(5);
        }

        /**
         * Runs getData in a studio background task with a progress indicator, keeping the remote
         * reads off the Swing and JavaFX threads.
         */
        public void getDataTask() {
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg("projectExplorerView.showDetail")) {
                @Override
                public void run(ProgressIndicator pi) {
                    getData();
                }
            });
        }

        /**
         * initEvent runs first, so the page has its labels and globals before any data function is
         * called. Since Platform.runLater keeps order, the page receives init, information, schema
         * and then partitions.
         */
        public void getData() {
            this.initEvent();
            this.getInformation();
            showContent();
            this.getSchema();

            this.getPartitionDetail();
        }

        /**
         * Works in two phases: it first shows every partition with sizes shown as "...", then an
         * asynchronous loader replaces each row with its full details.
         */
        private void getPartitionDetail() {
            try {
                // A new key makes any loader still running from an earlier call stop at its next
                // check.
                String currentKey = UUID.randomUUID().toString().replaceAll("-", "");
                setUpdateKey(currentKey);
                // For a non-partitioned table partitions is null, and the page receives no
                // partition script at all.
                List<Partition> partitions = table.isPartitioned() ? table.getPartitions() : null;
                JSONArray jsonArray = new JSONArray();
                if (partitions != null) {
                    for (Partition partition : partitions) {
                        // The true flag makes fastjson keep insertion order, so the page receives
                        // the fields in this order.
                        JSONObject jo = new JSONObject(true);
                        jo.put("spec", partition.getPartitionSpec().toString());
                        jo.put("physicalSize", "...");
                        jo.put("logicalSize", "...");
                        jo.put("fileNum", "...");
                        jo.put("lifeCycle", "...");
                        jo.put("createTime", TimeUtil.date2formattedDate(partition.getCreatedTime()));
                        jo.put("modifiedTime", TimeUtil.date2formattedDate(partition.getLastDataModifiedTime()));
                        jsonArray.add(jo);
                    }
                    // escapeJavaScript escapes quotes and backslashes, so the JSON survives inside
                    // the single-quoted JavaScript string literal.
                    String script = "showPartitionInfo('" + StringEscapeUtils.escapeJavaScript(jsonArray.toString()) + "')";
                    System.out.println("run script:" + script);
                    Platform.runLater(() -> {
                        engine.executeScript(script);
                    });
                    // Each partition's sizes, file count and life cycle are sent in their own
                    // updatePartitionInfo call as soon as they are read.
                    RemoteProxy.asynLoadTask(() -> {
                        for (Partition partition : partitions) {
                            final JSONObject jo = new JSONObject(true);
                            jo.put("spec", partition.getPartitionSpec().toString());
                            jo.put("physicalSize", partition.getPhysicalSize());
                            jo.put("logicalSize", partition.getSize());
                            jo.put("fileNum", partition.getFileNum());
                            jo.put("lifeCycle", partition.getLifeCycle());
                            jo.put("createTime", TimeUtil.date2formattedDate(partition.getCreatedTime()));
                            jo.put("modifiedTime", TimeUtil.date2formattedDate(partition.getLastDataModifiedTime()));
                            // The check comes after the row is built and before it is sent. If
                            // refresh started a newer load in the meantime, this stale row and all
                            // later ones are dropped.
                            if (!currentKey.equals(updateKey)) {
                                break;
                            }
                            String updateScript = "updatePartitionInfo('" + StringEscapeUtils.escapeJavaScript(jo.toString()) + "')";
                            Platform.runLater(() -> {
                                engine.executeScript(updateScript);
                            });
                        }
                    });
                }
            } catch (OdpsException e) {
                e.printStackTrace();
            }

        }

        private void setUpdateKey(String currentKey) {
            updateKey = currentKey;
        }

        /**
         * Regular columns are listed first, then partition columns, each flagged by "partitioned";
         * the second argument, '0', is passed through unchanged.
         */
        private void getSchema() {
            List<Column> columnList = table.getSchema().getColumns();
            List<Column> partitionList = table.getSchema().getPartitionColumns();
            JSONArray json = new JSONArray();
            for (Column col : columnList) {
                JSONObject jo = new JSONObject(true);
                jo.put("name", col.getName());
                jo.put("type", col.getTypeInfo().getTypeName());
                jo.put("comments", col.getComment());
                jo.put("partitioned", false);
                json.add(jo);
            }
            for (Column col : partitionList) {
                JSONObject jo = new JSONObject(true);
                jo.put("name", col.getName());
                jo.put("type", col.getTypeInfo().getTypeName());
                jo.put("comments", col.getComment());
                jo.put("partitioned", true);
                json.add(jo);
            }
            String script = "showSchema('" + StringEscapeUtils.escapeJavaScript(json.toString()) + "','0')";
            Platform.runLater(() -> {
                engine.executeScript(script);
            });
        }

        /**
         * The JSON keys serve as the row labels the page shows, and every value is sent as text.
         */
        private void getInformation() {
            Shard sharding = table.getShard();
            List<String> partitions = new ArrayList<>();
            for (Column col : table.getSchema().getPartitionColumns()) {
                partitions.add(col.getName());
            }
            JSONObject jo = new JSONObject(true);
            jo.put("Project", table.getProject());
            jo.put("Name", table.getName());
            jo.put("Comments", table.getComment());
            jo.put("Owner", table.getOwner());
            jo.put("Created time", TimeUtil.date2formattedDate(table.getCreatedTime()));
            jo.put("Meta Modified time", TimeUtil.date2formattedDate(table.getLastMetaModifiedTime()));
            jo.put("Data Modified time", TimeUtil.date2formattedDate(table.getLastDataModifiedTime()));
            jo.put("size", String.valueOf(table.getSize()));
            jo.put("Physical size", String.valueOf(table.getPhysicalSize()));
            // The partition count is fetched only when partition columns exist; a table without
            // them shows "0" and getPartitions is never called.
            jo.put("Partitions", partitions.isEmpty() ? "0" : String.valueOf(table.getPartitions().size()));
            jo.put("Partition columns", StringUtil.join(",", partitions));
            // Without a shard, both sharding fields are empty strings.
            jo.put("Sharding", (sharding == null ? "" : String.valueOf(sharding.getShardNum())));
            jo.put("Sharding columns", (sharding == null ? "" : StringUtil.join(", ", sharding.getSortColumnNames())));

            String script = "showInformation('" + StringEscapeUtils.escapeJavaScript(jo.toString()) + "')";
            System.out.println("run script:" + script);
            Platform.runLater(() -> {
                engine.executeScript(script);
            });
            try {
                // Example: a partitioned table opened with "pt=a" previews that partition, and a
                // non-partitioned table with the flag set previews the whole table using an empty
                // spec. A partitioned table opened without a partition gets no automatic preview.
                if ((previewPartitionSpec != null && table.isPartitioned())
                        || (shouldShowPreviewData && !table.isPartitioned())) {
                    // a non-partitioned table has no partition spec to preview
                    String previewSpec = previewPartitionSpec == null ? "" : previewPartitionSpec.toString();
                    // previewDataTask only schedules the read and returns at once. The page is
                    // then told to switch to its data view with the same spec while the rows load.
                    previewDataTask(previewSpec, DEFAULT_PREVIEW_COUNT);
                    Platform.runLater(() -> {
                        engine.executeScript("directPreviewDataHandle('" + StringEscapeUtils.escapeJavaScript(previewSpec) + "')");
                    });
                }
            } catch (OdpsException e) {
                e.printStackTrace();
                StudioManager.getInstance().getStudioLogger().error(TableWebView.class, "Preview data fail.", e);
                StudioUIManager.getInstance().getUI().showErrorMessage(e.getLocalizedMessage(), "Preview Data Failed.");
            }
        }

        /**
         * Public so that the page can start a preview. It records the usage statistic, then starts
         * a background task from the Swing thread that runs previewData.
         */
        public void previewDataTask(String spec, String lineCount) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_PREVIEW_TABLE_DATA);
            EventQueue.invokeLater(() -> {
                StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("preview table data") {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        previewData(spec, lineCount);
                    }
                });
            });
        }

        private void previewData(String spec, String lineCount) {
            try {
                // Only 1 to 5000 rows are accepted: "200" passes, and "0" or "6000" raise the
                // localized message. Text that is not a number throws NumberFormatException, and
                // the catch below shows it as an error too.
                Integer limit = Integer.parseInt(lineCount);
                if (limit == null || limit <= 0 || limit > 5000) {
                    throw new Exception(StudioBundle.msg("projectExplorerView.table.preview.invalidRowNum.msg"));
                }
                // columns holds the regular names followed by the partition names, the same order
                // used to map row values by index. headsObj maps each name to whether it is a
                // partition column.
                List<String> columns = new ArrayList<>();
                JSONObject headsObj = new JSONObject(true);
                if (table.getSchema().getColumns() != null) {
                    for (Column col : table.getSchema().getColumns()) {
                        columns.add(col.getName());
                        headsObj.put(col.getName(), false);
                    }
                }
                List<String> partitionColumns = new ArrayList<>();
                if (table.getSchema().getPartitionColumns() != null) {
                    for (Column col : table.getSchema().getPartitionColumns()) {
                        columns.add(col.getName());
                        partitionColumns.add(col.getName());
                        headsObj.put(col.getName(), true);
                    }
                }

                String updateHeadScript = "updateData('" + StringEscapeUtils.escapeJavaScript(JSONObject.toJSONString(headsObj)) + "','head')";
                PartitionSpec partitionSpec = null;
                // An empty or null spec leaves partitionSpec null, so the helper reads from the
                // whole table.
                if (spec != null && spec.length() > 0) {
                    partitionSpec = new PartitionSpec(spec);
                }
                // Reads at most limit rows from the table or partition through the project's
                // tunnel endpoint.
                DataTransferHelper datahub = new DataTransferHelper(odps, table, null == partitionSpec ? null : partitionSpec.toString(), limit, odpsProject.getProjectAccess().getTunnelEndPoint());
                Vector<Vector> tableData = datahub.readDataSetFromTable();

                // Both caches are reset, so a filter from an earlier preview does not apply to the
                // new rows.
                dataList.clear();
                filterList.clear();
                int index = 0;
                for (Vector row : tableData) {
                    JSONObject json = new JSONObject(true);
                    // When a spec is given, each partition column's value is appended from the
                    // spec, so the row lines up with columns, whose partition names come last.
                    if (partitionSpec != null && partitionColumns.size() > 0) {
                        for (String pColumn : partitionColumns) {
                            row.add(partitionSpec.get(pColumn));
                        }
                    }
                    for (Object temp : row) {
                        String key = columns.get(index).toString();
                        // A null cell becomes the two-character text backslash-N.
                        String value = temp == null ? "\\N" : temp.toString();
                        json.put(key, value);
                        index++;
                    }
                    dataList.add(json);
                    // The index is reset so that each row maps again from the first column name.
                    index = 0;
                }
                // With no rows, neither the header nor the data is sent, but enablePreview below
                // still runs.
                if (dataList.size() > 0) {
                    Platform.runLater(() -> {
                        engine.executeScript(updateHeadScript);
                    });
                    String script = "updateData('" + StringEscapeUtils.escapeJavaScript(JSONArray.toJSONString(dataList)) + "','data')";
                    Platform.runLater(() -> {
                        engine.executeScript(script);
                    });
                }
                // Runs on success and, in the catch, on failure, so the page's preview control is
                // re-enabled either way.
                Platform.runLater(() -> {
                    engine.executeScript("enablePreview()");
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    engine.executeScript("enablePreview()");
                });
                // A message equal to the localized empty-partition text for this table ends the
                // preview quietly, after the control is re-enabled.
                if (e.getMessage().equals(StudioBundle.msg("odps.table.export.exception.emptyPartition", table.getName()))) {
                    // an empty partition is not reported as an error
                    return;
                }
                StudioManager.getInstance().getStudioLogger().error(TableWebView.class, "Preview data fail.", e);
                StudioUIManager.getInstance().getUI().showErrorMessage(e.getLocalizedMessage(), "Preview Data Failed.");
            }
        }


        /**
         * Views return at once. For other tables only the partition rows are reloaded, and the new
         * update key stops any loader still running.
         */
        public void refresh() {
            if (table.isVirtualView()) {
                return;
            }
            getPartitionDetail();
        }

        /**
         * Reloading fires the SUCCEEDED listener again, which re-binds Service and runs
         * getDataTask anew.
         */
        public void reload() {
            Platform.runLater(() -> {
                engine.load(url);
            });
        }

        /**
         * When isData is false, jsons already holds the whole grid. Otherwise it is only the
         * header row, and one array of cell values per cached row follows it; a header plus two
         * rows gives three arrays.
         */
        public void exportGrid(String jsons, boolean isData) {
            if (!isData) {
                JSONArray array = JSONArray.parseArray(jsons);
                SwingUtilities.invokeLater(() -> {
                    StudioUIManager.getInstance().getUI().exportWebGrid(array, getRootPane());
                });
            } else {
                JSONArray array = new JSONArray();
                array.add(JSONArray.parseArray(jsons));
                // Filtered rows are used when any exist. A filter that matched nothing falls back
                // to all preview rows.
                for (JSONObject temp : filterList.size() > 0 ? filterList : dataList) {
                    JSONArray data = new JSONArray();
                    data.addAll(temp.values());
                    array.add(data);
                }
                SwingUtilities.invokeLater(() -> {
                    StudioUIManager.getInstance().getUI().exportWebGrid(array, getRootPane());
                });
            }
        }

        /**
         * The page passes the partition as a string, and the spec is built from it here.
         */
        public void exportDataFromRegion(String partition) {
            SwingUtilities.invokeLater(() -> {
                worker.exportTable(odpsProject, table, new PartitionSpec(partition));
            });
        }

        public void importDataToRegion(String partition) {
            SwingUtilities.invokeLater(() -> {
                worker.importTable(odpsProject, table, new PartitionSpec(partition));
            });
        }

        /**
         * jsons is [column, query] or [column, query, sortColumn, order]. A column of "-1"
         * searches every column, and matching is a case-sensitive substring test, so an empty
         * query keeps every row.
         */
        public void dataFilter(String jsons) {
            JSONArray array = JSONArray.parseArray(jsons);
            int len = array.size();
            String column = array.getString(0);
            String query = array.getString(1);
            filterList.clear();
            for (JSONObject object : dataList) {
                if (column.equals("-1")) {
                    for (String key : object.keySet()) {
                        String value = object.get(key).toString();
                        if (value.contains(query)) {
                            filterList.add(object);
                            break;
                        }
                    }
                } else {
                    if (object.get(column).toString().contains(query)) {
                        filterList.add(object);
                    }
                }
            }

            // Sorting runs only with four elements and a non-zero order: 1 gives ascending and -1
            // descending. Values are compared as text, so "10" sorts before "9".
            if (len == 4) {
                String sortColumn = array.getString(2);
                int order = Integer.parseInt(array.getString(3));
                if (order != 0) {
                    Collections.sort(filterList, (o1, o2) -> {
                        // Collections.sort is stable, so rows with equal values keep their preview
                        // order.
                        int result = o1.get(sortColumn).toString().compareTo(o2.get(sortColumn).toString());
                        if (result > 0) {
                            return order;
                        } else if (result < 0) {
                            return -order;
                        } else {
                            return 0;
                        }
                    });
                }
            }
            // The page grid is replaced with the filtered rows, and filterList keeps them for a
            // later data export.
            String script = "updateData('" + StringEscapeUtils.escapeJavaScript(JSONArray.toJSONString(filterList)) + "','data')";
            Platform.runLater(() -> {
                engine.executeScript(script);
            });
        }

        /**
         * Adds the table page's own globals to the common set prepared by the base class.
         */
        @Override
        public void initEvent() {
            super.initEvent();
            initGlobal();
        }

        private void initGlobal() {
            // Extends the common global object with theme-specific icon paths and the localized
            // table-page texts.
            JSONObject jo = super.initCommonGlobal();
            if (UIUtil.isUnderDarcula()) {
                jo.put("icon1", "../../icons/preview_dark.png");
                jo.put("icon2", "../../icons/import_dark.png");
                jo.put("icon3", "../../icons/export_dark.png");
            } else {
                jo.put("icon1", "../../icons/preview.png");
                jo.put("icon2", "../../icons/import.png");
                jo.put("icon3", "../../icons/export.png");
            }

            // Lets the page show the same default row count that the automatic preview uses.
            jo.put("defaultPreviewCount", DEFAULT_PREVIEW_COUNT);

            jo.put("webview.table.tab.info", StudioBundle.msg("webview.table.tab.info"));
            jo.put("webview.table.tab.scheme", StudioBundle.msg("webview.table.tab.scheme"));
            jo.put("webview.table.tab.partition", StudioBundle.msg("webview.table.tab.partition"));
            jo.put("webview.table.tab.data", StudioBundle.msg("webview.table.tab.data"));

            jo.put("webview.table.partition.tip", StudioBundle.msg("webview.table.partition.tip"));
            jo.put("webview.table.partition.head.partation", StudioBundle.msg("webview.table.partition.head.partation"));
            jo.put("webview.table.partition.head.size.physical", StudioBundle.msg("webview.table.partition.head.size.physical"));
            jo.put("webview.table.partition.head.size.logic", StudioBundle.msg("webview.table.partition.head.size.logic"));
            jo.put("webview.table.partition.head.number.file", StudioBundle.msg("webview.table.partition.head.number.file"));
            jo.put("webview.table.partition.head.life", StudioBundle.msg("webview.table.partition.head.life"));
            jo.put("webview.table.partition.head.time.create", StudioBundle.msg("webview.table.partition.head.time.create"));
            jo.put("webview.table.partition.head.time.modify", StudioBundle.msg("webview.table.partition.head.time.modify"));
            jo.put("webview.table.partition.head.operate", StudioBundle.msg("webview.table.partition.head.operate"));

            jo.put("webview.table.data.tip.partition", StudioBundle.msg("webview.table.data.tip.partition"));
            jo.put("webview.table.data.tip.number.line", StudioBundle.msg("webview.table.data.tip.number.line"));
            jo.put("webview.table.data.filter.text", StudioBundle.msg("webview.table.data.filter.text"));
            jo.put("webview.table.data.filter.select", StudioBundle.msg("webview.table.data.filter.select"));
            jo.put("webview.table.data.filter.placeholder", StudioBundle.msg("webview.table.data.filter.placeholder"));

            jo.put("webview.table.title.refresh", StudioBundle.msg("webview.table.title.refresh"));
            jo.put("webview.table.title.settings", StudioBundle.msg("webview.table.title.settings"));
            jo.put("webview.table.title.partition.preview", StudioBundle.msg("webview.table.title.partition.preview"));
            jo.put("webview.table.title.partition.import", StudioBundle.msg("webview.table.title.partition.import"));
            jo.put("webview.table.title.partition.export", StudioBundle.msg("webview.table.title.partition.export"));

            // getData calls initEvent first, so this is queued on the JavaFX thread ahead of every
            // data script.
            Platform.runLater(() -> {
                engine.executeScript("initGlobal('" + jo.toJSONString() + "')");
            });
        }
    }

}

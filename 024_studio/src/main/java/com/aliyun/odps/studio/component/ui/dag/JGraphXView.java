/*
 * Builds a Swing panel that shows a JGraphX graph of vertices and edges, laid out hierarchically.
 * Each setVertexEdgeAndRefresh overload first stores its lists. It then makes a fresh mxGraph in
 * beginGenerateGraph and inserts cells inside one model update. Finally endGenerateGraph runs the
 * layout, wraps the graph in a new mxGraphComponent with listeners and swaps it into the
 * long-lived view panel. In group mode, group vertices are shown collapsed; double-clicks and the
 * popup menu rebuild the whole graph from the stored lists, either to show one group's operations
 * or all operations, or to return to the folded overview. Labels, tooltips and progress bars come
 * from the IObject2String callback when one is given.
 */
package com.aliyun.odps.studio.component.ui.dag;

import com.aliyun.odps.studio.component.model.Nullable;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.graph.model.InputOutputTable;
import com.mxgraph.layout.hierarchical.model.mxGraphHierarchyModel;
import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxICellOverlay;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxHtmlColor;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxGraphView;
import com.mxgraph.view.mxStylesheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class JGraphXView {

    /**
     * Overwritten by the constructor with the given title, which may be null; used as the title
     * whenever no group title can be resolved.
     */
    private String graphTitle = "";
    private String graphId;
    //是否全部折叠
    private boolean allCellsAreFolded = true;
    /**
     * Padding in pixels applied on all four sides of the view panel.
     */
    private static final int EMPTY_BORDER_SIZE_BETWEEN_POTS = 6;
    /**
     * Id of an invisible container vertex that becomes the common parent of the shown vertices in
     * the folded and show-all views.
     */
    private static final String FAKE_PARENT = "fake_parent";
    /**
     * No fill and no stroke, so the container vertex draws nothing.
     */
    private static final String FAKE_VERTEX_STYLE = "fillColor=none;fontColor=;arcSize=50;strokeColor=none";
    /**
     * Computed once when the class loads, from the current look and feel's panel colour, and used
     * as the edge label background.
     */
    private static String labelBackgroud = mxHtmlColor.hexString(UIManager.getColor("Panel.background"));
    //当前展示的任务状态，折叠为 true，展开为 false
    private boolean isFuxiTaskGraph = true;
    /**
     * The one panel callers embed; its children are replaced on every rebuild, so the reference
     * returned by getView stays valid.
     */
    private final JPanel view = new JPanel(new BorderLayout());
    /**
     * Replaced on each rebuild, and null until the first setVertexEdgeAndRefresh call, so zoom,
     * scale and refresh calls must come after one.
     */
    private mxGraph graph;
    private mxGraphComponent component;

    /**
     * May be null; getString then falls back to the cell's own toString.
     */
    private IObject2String object2String;
    private IDoubleClickedHandler doubleClickedHandler;
    private GraphActionHandler graphActionHandler;

    //自定义功能
    private List<ICustomAction> customActions;

    /**
     * Group vertices, operation vertices and both edge lists are kept so that fold and unfold can
     * rebuild the graph from scratch.
     */
    private List<Vertex> groupVertics;
    /**
     * Cells of the group vertices in the current graph; used to decide which cells can fold, which
     * get a blank label and which get progress bars in group mode.
     */
    private List<Object> groupVerticsCelles = new ArrayList<>();
    private List<Vertex> vertices;

    private List<Edge> groupEdges;
    private List<Edge> edges;
    /**
     * Once either grouping path sets this, progress bars are limited to group cells.
     */
    private boolean isGroupMode = false;

    /**
     * Until a graph is set, the panel shows only the title and a placeholder text area.
     */
    public JGraphXView(@Nullable String title, String graphId, @Nullable IObject2String object2String, @Nullable IDoubleClickedHandler doubleClickedHandler) {
        this.graphTitle = title;
        this.graphId = graphId;

        this.object2String = object2String;
        this.doubleClickedHandler = doubleClickedHandler;

        // Passing null skips the cell lookup, which would need a graph that does not exist yet.
        setTitleComponent(null);

        JTextArea contentTextArea = new JTextArea("Empty Info");
        contentTextArea.setLineWrap(true);
        contentTextArea.setEditable(false);
        contentTextArea.setBorder(new EmptyBorder(1, 1, 1, 1));

        view.setBorder(new EmptyBorder(EMPTY_BORDER_SIZE_BETWEEN_POTS, EMPTY_BORDER_SIZE_BETWEEN_POTS, EMPTY_BORDER_SIZE_BETWEEN_POTS, EMPTY_BORDER_SIZE_BETWEEN_POTS));
        view.add(contentTextArea, BorderLayout.CENTER);
    }

    /**
     * Uses "0" as the graph id handed to the converter.
     */
    public JGraphXView(@Nullable String title, @Nullable IObject2String object2String, @Nullable IDoubleClickedHandler doubleClickedHandler) {
        this(title, "0", object2String, doubleClickedHandler);
    }

    /**
     * Resolves the title from the converter when a group id names an existing cell; a missing
     * cell, no converter or a null result falls back to graphTitle.
     */
    private void setTitleComponent(String groupVertexId) {
        String title = null;
        if (groupVertexId != null) {
            mxCell cell = (mxCell) getCell(groupVertexId);
            if (cell != null && object2String != null) {
                title = object2String.convertObject2Title(cell.getValue());
            }
        }
        if (title == null) {
            title = this.graphTitle;
        }
        JLabel titleLabel = new JLabel(title);
        titleLabel.setToolTipText(title);
        titleLabel.setBorder(new EmptyBorder(1, 1, 1, 1));
        // Adds a new label each call; endGenerateGraph calls removeAll first, so only one title
        // label is kept.
        view.add(titleLabel, BorderLayout.NORTH);
    }

    public void setVertexEdgeAndRefresh(List<Vertex> vertices, List<Edge> edges) {
        setVertexEdgeAndRefresh(vertices, edges, false);
    }

    /**
     * With isFakeParent, every vertex goes under FAKE_PARENT regardless of its own parent field,
     * and group mode turns on.
     */
    public void setVertexEdgeAndRefresh(List<Vertex> vertices, List<Edge> edges, boolean isFakeParent) {
        this.vertices = vertices;
        this.edges = edges;

        beginGenerateGraph();

        // Batches all inserts into one model update; the finally block ends the update even if an
        // insert throws.
        graph.getModel().beginUpdate();
        try {
            if (isFakeParent) {
                isGroupMode = true;
                insertVertex(null, FAKE_PARENT, "", FAKE_VERTEX_STYLE);
            }
            for (Vertex v : vertices) {
                // A parent id must belong to a vertex inserted earlier in the list; otherwise
                // getCell returns null and the vertex goes under the default parent.
                String parentId = v.parent;
                if (isFakeParent) {
                    parentId = FAKE_PARENT;
                }
                insertVertex(parentId, v.id, v.value);
            }

            for (Edge e : edges) {
                // Endpoints and edge parent are looked up by id, so every vertex must be inserted
                // before the edges.
                graph.insertEdge(getCell(e.parent), e.id, e.value, getCell(e.fromId), getCell(e.toId));
            }
        } finally {
            graph.getModel().endUpdate();
        }

        // The fake parent id is passed to the layout and the title lookup only when the container
        // was inserted.
        endGenerateGraph(isFakeParent ? FAKE_PARENT : null);
    }

    /**
     * 默认全部折叠的情况
     */
    public void setVertexEdgeAndRefresh(List<Vertex> groupVertics, List<Vertex> vertices, List<Edge> groupEdges, List<Edge> edges) {
        setVertexEdgeAndRefresh(groupVertics, vertices, groupEdges, edges, null);
    }

    /**
     * With a null unfoldedGroupVertexId, all groups are drawn collapsed under the fake parent.
     * Otherwise only that group and its own operations and inner edges are drawn.
     */
    public void setVertexEdgeAndRefresh(List<Vertex> groupVertics, List<Vertex> operationVertices, List<Edge> groupEdges, List<Edge> edges, String unfoldedGroupVertexId) {
        this.isGroupMode = true;
        // Cells from the previous graph belong to a discarded model, so the list is rebuilt for
        // this graph.
        this.groupVerticsCelles.clear();
        this.groupVertics = groupVertics;
        this.vertices = operationVertices;

        this.groupEdges = groupEdges;
        this.edges = edges;

        beginGenerateGraph();

        graph.getModel().beginUpdate();
        try {
            if (unfoldedGroupVertexId == null) {
                insertVertex(null, FAKE_PARENT, "", FAKE_VERTEX_STYLE);

                for (Vertex v : groupVertics) {
                    groupVerticsCelles.add(insertVertex(FAKE_PARENT, v.id, v.value));
                }

                for (Edge groupEdge : groupEdges) {
                    // Group edges get no parent cell; endpoints are found by the group ids just
                    // inserted.
                    graph.insertEdge(null, groupEdge.id, groupEdge.value, getCell(groupEdge.fromId), getCell(groupEdge.toId));
                }
                // Collapses each group cell without recursing into children; getString and
                // foldOrUnFoldCell both read this collapsed flag.
                graph.foldCells(true, false, groupVerticsCelles.toArray(), false);
            } else {
                //展开某个顶点（已知：group id）的所有操作
                for (Vertex v : groupVertics) {
                    if (v.id.equals(unfoldedGroupVertexId)) {
                        // Only the chosen group is inserted, under its own parent, so the other
                        // groups disappear from this view.
                        Object cell = insertVertex(v.parent, v.id, v.value);
                        groupVerticsCelles.add(cell);
                    }
                }
                for (Vertex opVertex : vertices) {
                    // Every operation vertex needs a non-null parent, since equals is called on
                    // it.
                    if (opVertex.parent.equals(unfoldedGroupVertexId)) {
                        insertVertex(opVertex.parent, opVertex.id, opVertex.value);
                    }
                }

                for (Edge opEdge : edges) {
                    // Every edge endpoint must be an operation vertex; get() throws when no vertex
                    // has the id.
                    Vertex fromVertex = vertices.stream().filter(x -> x.id.equals(opEdge.fromId)).findFirst().get();
                    Vertex toVertex = vertices.stream().filter(x -> x.id.equals(opEdge.toId)).findFirst().get();
                    String fromGroupId = fromVertex.parent;
                    String toGroupId = toVertex.parent;
                    // Keeps only edges inside the unfolded group. For example, a→b (both group1)
                    // stays when group1 is unfolded, but b2→c (group2 to group3) is dropped.
                    if (unfoldedGroupVertexId.equals(fromGroupId) && unfoldedGroupVertexId.equals(toGroupId)) {
                        // Inner edges are inserted with no id and an empty label, so edge values
                        // are not shown in this view.
                        graph.insertEdge(null, null, "", getCell(opEdge.fromId), getCell(opEdge.toId));
                    }
                }

            }
        } finally {
            graph.getModel().endUpdate();
        }

        String title = unfoldedGroupVertexId == null ? "fake_parent" : unfoldedGroupVertexId;
        endGenerateGraph(title);
    }

    private void beginGenerateGraph() {
        // A new anonymous mxGraph is made on every rebuild so that its overrides can read this
        // view's fields.
        this.graph = new mxGraph() {
            @Override
            public mxRectangle getPreferredSizeForCell(Object cell) {
                mxRectangle res = super.getPreferredSizeForCell(cell);
                // Pads each auto-sized cell by 10 pixels in both directions; for example, a label
                // measured at 80×30 yields a 90×40 cell.
                res.setHeight(res.getHeight() + 10);
                res.setWidth(res.getWidth() + 10);
                return res;
            }

            //设置tooltip
            @Override
            public String getToolTipForCell(Object cell) {
                // Tooltips and labels share getString; the flag picks which converter method is
                // used.
                return this.getString(cell, true);
            }

            //设置vertex和edge公用的显示内容
            @Override
            public String convertValueToString(Object cell) {
                return this.getString(cell, false);
            }

            // Runs as a side effect of computing a vertex label, so progress bars are refreshed
            // whenever labels are recomputed; it does nothing while no component exists.
            private void changeProgressBar(Object cell) {
                //只针对顶点设置进度条
                if (cell instanceof mxCell && !((mxCell) cell).isEdge() && component != null) {
                    // In group mode only group cells carry a bar; operation vertices are skipped.
                    if (isGroupMode && (groupVerticsCelles == null || !groupVerticsCelles.contains(cell))) {
                        return;
                    }

                    Double progress = object2String.convertObject2Progress(this.model.getValue(cell));
                    // A null progress leaves any existing overlay in place.
                    if (progress != null) {
                        //移除之前的进度条
                        component.removeCellOverlays(cell);
                        //设置新的进度条
                        component.addCellOverlay(cell, new FuxiTaskProgressCellOverlay(progress));
                    }
                }
            }

            private String getString(Object cell, boolean toolTip) {
                // Edges show their value's text, or nothing when the value is null.
                if (cell instanceof mxCell && ((mxCell) cell).isEdge()) {
                    if (((mxCell) cell).getValue() != null) {
                        return ((mxCell) cell).getValue().toString();
                    }
                    return "";
                }

                Object value = this.model.getValue(cell);
                // An expanded group's label is blanked so it does not cover the operations drawn
                // inside it.
                if (groupVerticsCelles != null && groupVerticsCelles.contains(cell) && !(((mxCell) cell).isCollapsed())) {
                    return "";
                }
                if (object2String == null) {
                    return cell.toString();
                }
                if (toolTip) {
                    //设置 tooltip
                    return object2String.convertObject2Tooltip(value);
                }
                //设置组件的展示内容
                String result = object2String.convertObject2String(value, true, graphId);
                changeProgressBar(cell);
                return result;
            }
        };
        initGraphStyle();
    }

    /**
     * 设置组件和边的样式
     */
    private void initGraphStyle() {
        // Cells cannot be edited, resized or selected, are sized to their labels and render HTML
        // labels.
        this.graph.setCellsEditable(false);
        this.graph.setAutoSizeCells(true);
        this.graph.setCellsResizable(false);
        this.graph.setHtmlLabels(true);
        this.graph.setCellsSelectable(false);

        //连线样式设置
        Map<String, Object> edgeStyle = new HashMap<>();
        edgeStyle.put(mxConstants.STYLE_SHAPE, "connector");
        edgeStyle.put(mxConstants.STYLE_ENDARROW, "classic");
        // Stroke and font colours are copied from the fresh graph's default edge style before its
        // stylesheet is replaced.
        edgeStyle.put(mxConstants.STYLE_STROKECOLOR, graph.getStylesheet().getDefaultEdgeStyle().get(mxConstants.STYLE_STROKECOLOR));
        edgeStyle.put(mxConstants.STYLE_FONTCOLOR, graph.getStylesheet().getDefaultEdgeStyle().get(mxConstants.STYLE_FONTCOLOR));
        edgeStyle.put(mxConstants.STYLE_LABEL_BACKGROUNDCOLOR, labelBackgroud);

        // A new stylesheet keeps its own default vertex style; the per-cell style strings from
        // insertVertex are applied on top of it.
        mxStylesheet stylesheet = new mxStylesheet();
        stylesheet.setDefaultEdgeStyle(edgeStyle);
        this.graph.setStylesheet(stylesheet);
    }

    /**
     * Attached to the newly built component on each rebuild; the discarded component takes its
     * listeners with it.
     */
    private void setupListeners() {
        this.component.getGraphControl().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {

                // Only a left-button double-click acts.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {

                    Object e2 = component.getCellAt(e.getX(), e.getY());
                    if (e2 == null) {
                        return;
                    }

                    if (e2 instanceof mxCell) {
                        mxCell cell = (mxCell) e2;

                        if (cell.isEdge()) {
                            // Toggles the highlight: the check looks for the same
                            // ";strokeColor=red" substring that the highlight style on the next
                            // branch contains.
                            if (cell.getStyle() != null && cell.getStyle().contains(";strokeColor=red")) {
                                cell.setStyle("defaultEdge");
                            } else {
                                cell.setStyle("defaultEdge;strokeColor=red;strokeWidth=3;fontColor=red");
                            }
                            graph.refresh();
                        } else {

                            // Folding rebuilds the graph first; the handler then still gets the
                            // clicked cell's value from the old cell object.
                            foldOrUnFoldCell(cell);

                            if (doubleClickedHandler != null) {
                                doubleClickedHandler.handleDoubleClick(cell.getValue());
                            }
                        }
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                doPopup(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                doPopup(e);
            }

            // Called on both press and release because the popup trigger arrives on different
            // events depending on the platform.
            private void doPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    Object e2 = component.getCellAt(e.getX(), e.getY());
                    if (e2 == null) {
                        return;
                    }
                    if (e2 instanceof mxCell) {
                        mxCell cell = (mxCell) e2;
                        // Edges get no menu.
                        if (cell.isEdge()) {
                            return;
                        }
                        CellMenu menu = new CellMenu(e2);
                        // Converts the click to coordinates relative to the component that
                        // received it, as show expects.
                        int x = (int) (e.getLocationOnScreen().getX() - e.getComponent().getLocationOnScreen().getX());
                        int y = (int) (e.getLocationOnScreen().getY() - e.getComponent().getLocationOnScreen().getY());
                        menu.show(e.getComponent(), x, y);
                    }
                }
            }
        });

        this.component.getGraphControl().addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // A component with a wheel listener keeps wheel events from its ancestors, so they
                // are re-dispatched to the graph component's parent to let enclosing containers
                // scroll.
                component.getParent().dispatchEvent(e);
            }
        });

        this.component.getGraphControl().addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                int parentWidth = getParentPanelWidth();
                int graphWidth = getGraphWidth();
                // Zero means not yet laid out or no such ancestor, so the scale is left alone.
                if (parentWidth == 0 || graphWidth == 0) {
                    return;
                }
                if (parentWidth < graphWidth) {
                    setGraphScale(((double) parentWidth / graphWidth) * getGraphScale());
                }
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {

            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }
        });
    }

    /**
     * Measures the fourth ancestor up from the view panel, returning 0 if any link in that chain
     * is missing.
     */
    private int getParentPanelWidth() {
        if (view == null || view.getParent() == null || view.getParent().getParent() == null || view.getParent().getParent().getParent() == null || view.getParent().getParent().getParent().getParent() == null) {
            return 0;
        }
        if (view.getParent().getParent().getParent().getParent().getWidth() == 0) {
            return 0;
        }
        return view.getParent().getParent().getParent().getParent().getWidth();
    }

    /**
     * Refresh and revalidate let the panel's layout follow the new zoom size.
     */
    public void zoomIn() {
        this.component.zoomIn();
        this.refresh();
        view.revalidate();
    }

    public void zoomOut() {
        this.component.zoomOut();
        this.refresh();
        view.revalidate();
    }

    /**
     * Acts only on group cells or on cells whose parent is a group cell, such as operations inside
     * an expanded group, and never on table values.
     */
    private void foldOrUnFoldCell(mxCell groupCell) {
        if (!groupVerticsCelles.contains(groupCell) && !groupVerticsCelles.contains(groupCell.getParent())) {
            return;
        }
        if (groupCell.getValue() instanceof InputOutputTable) {
            return;
        }
        //展开
        if (groupCell.isCollapsed()) {
            isFuxiTaskGraph = false;
            // The id of the cell being expanded becomes the group id that selects what to draw.
            setVertexEdgeAndRefresh(this.groupVertics, this.vertices, this.groupEdges, this.edges, groupCell.getId());
            if (this.graphActionHandler != null) {
                this.graphActionHandler.showTaskOperation();
            }
            //折叠
        } else {
            isFuxiTaskGraph = true;
            setVertexEdgeAndRefresh(this.groupVertics, this.vertices, this.groupEdges, this.edges, null);
            if (this.graphActionHandler != null) {
                this.graphActionHandler.showTask();
            }
        }
    }

    /**
     * groupVertexId feeds both the single-vertex placement choice in the layout and the title
     * lookup.
     */
    private void endGenerateGraph(String groupVertexId) {

        // Reimplements the hierarchical layout's run so each connected set of vertices is laid out
        // separately. Roots are gathered repeatedly from the unvisited descendants of parent, and
        // traverse removes what it visits from filledVertexSet, which ends the loop.
        mxHierarchicalLayout layout = new mxHierarchicalLayout(this.graph) {
            @Override
            public void run(Object parent) {

                List<Set<Object>> hierarchyVertices = new ArrayList<Set<Object>>();
                Set<Object> allVertexSet = new LinkedHashSet<Object>();

                if (this.roots == null && parent != null) {
                    Set<Object> filledVertexSet = filterDescendants(parent);

                    this.roots = new ArrayList<Object>();

                    while (!filledVertexSet.isEmpty()) {
                        List<Object> candidateRoots = findRoots(parent, filledVertexSet);

                        for (Object root : candidateRoots) {
                            Set<Object> vertexSet = new LinkedHashSet<Object>();
                            hierarchyVertices.add(vertexSet);
                            traverse(root, true, null, allVertexSet, vertexSet, hierarchyVertices, filledVertexSet);
                        }

                        this.roots.addAll(candidateRoots);
                    }
                } else {
                    // When roots were preset, each one is traversed into its own vertex set
                    // instead.
                    for (int i = 0; i < this.roots.size(); i++) {
                        Set<Object> vertexSet = new LinkedHashSet<Object>();
                        hierarchyVertices.add(vertexSet);
                        traverse(this.roots.get(i), true, null, allVertexSet, vertexSet, hierarchyVertices, null);
                    }
                }

                // placementStage returns the x where the next set starts, so separate sets are
                // placed left to right.
                double initialX = 0;

                for (Set<Object> vertexSet : hierarchyVertices) {
                    // Each set gets its own hierarchy model, and the three stages run on that
                    // model only.
                    this.model = new mxGraphHierarchyModel(this, vertexSet.toArray(), this.roots, parent);

                    cycleStage(parent);
                    layeringStage();
                    crossingStage(parent);

                    // With a group id, a set holding a single vertex is placed from x 0 instead of
                    // after the previous set.
                    if (groupVertexId == null || vertexSet.size() != 1) {
                        initialX = placementStage(initialX, parent);
                    } else {
                        Object vertexCell = vertexSet.iterator().next();

                        if (vertexCell instanceof mxCell && ((mxCell) vertexCell).getId().equals(groupVertexId)) {
                            initialX = placementStage(0, parent);
                        } else {
                            initialX = placementStage(0, parent);
                        }

                    }
                }
            }
        };
        // Runs over the default parent, which holds the fake parent or the group cells.
        layout.execute(graph.getDefaultParent());

        this.component = new mxGraphComponent(graph);
        // These are static, so removing the fold icons applies to every graph component, not just
        // this one.
        mxGraphComponent.DEFAULT_COLLAPSED_ICON = null;
        mxGraphComponent.DEFAULT_EXPANDED_ICON = null;
        this.component.setConnectable(false);
        this.component.setBorder(new EmptyBorder(0, 0, 0, 0));
        this.component.setToolTips(true);

        // Listeners must be attached after the component exists, since they register on its graph
        // control.
        this.setupListeners();

        // Drops the placeholder or the previous component and title label before adding the new
        // ones.
        view.removeAll();
        view.add(this.component, BorderLayout.CENTER);

        //设置title
        setTitleComponent(groupVertexId);

        this.refresh();

        // Recomputes cell states so the new layout and sizes show at once.
        this.graph.getView().revalidate();
        this.graph.getView().reload();
        view.revalidate();
    }

    /**
     * Width of the drawn graph at the current scale, truncated to whole pixels.
     */
    public int getGraphWidth() {
        mxGraphView graphView = this.graph.getView();
        return (int) graphView.getGraphBounds().getWidth();
    }

    public void setGraphScale(double scale) {
        mxGraphView graphView = this.graph.getView();
        graphView.setScale(scale);
        graphView.revalidate();
    }

    public double getGraphScale() {
        mxGraphView graphView = this.graph.getView();
        return graphView.getScale();
    }

    /**
     * A null id yields null, which insertVertex and insertEdge treat as no parent cell.
     */
    private Object getCell(String id) {
        return id == null ? null : ((mxGraphModel) graph.getModel()).getCell(id);
    }

    private Object insertVertex(String parent, String id, Object value) {
        String vertexStyle = "fillColor=none;fontColor=;arcSize=50;";
        // Table values get rounded corners on top of the shared vertex style.
        if (value instanceof InputOutputTable) {
            vertexStyle = "rounded=true;".concat(vertexStyle);
        }
        return insertVertex(parent, id, value, vertexStyle);
    }

    private Object insertVertex(String parent, String id, Object value, String vertexStyle) {
        // The 100×40 box at the origin is only a start: updateCellSize fits it to the label plus
        // the padding, and the layout positions it later.
        Object cell = this.graph.insertVertex(this.getCell(parent), id, value, 0, 0, 100, 40, vertexStyle);
        this.graph.updateCellSize(cell);
        return cell;
    }

    public JPanel getView() {
        return view;
    }

    public void refresh() {
        this.graph.refresh();
    }

    /**
     * The actions are read when a popup is built, so a change shows on the next right-click.
     */
    public void setCustomActions(List<ICustomAction> customActions) {
        this.customActions = customActions;
    }

    /**
     * Built fresh for each right-click. Group data adds either a table-detail item or a fold item,
     * plus fold-all; custom actions follow, after a separator when both are present.
     */
    class CellMenu extends JPopupMenu {

        public CellMenu(Object cell) {
            if (CollectionsUtil.isNotEmpty(groupVertics)) {
                JMenuItem foldItem = new JMenuItem(StudioBundle.msg("jobExplorerView.potGraph.menu.fold"));
                JMenuItem foldAllItem = new JMenuItem(StudioBundle.msg("jobExplorerView.potGraph.menu.foldAll"));

                mxCell targetCell = (mxCell) cell;
                // The table-detail item needs a table value and a double-click handler, and reuses
                // that handler.
                if (targetCell.getValue() != null && doubleClickedHandler != null && targetCell.getValue() instanceof InputOutputTable) {
                    JMenuItem showTableDetail = new JMenuItem(StudioBundle.msg("jobExplorerView.potGraph.menu.showTableDetail"));

                    showTableDetail.addActionListener(e -> {
                        doubleClickedHandler.handleDoubleClick(targetCell.getValue());
                    });
                    add(showTableDetail);
                } else {
                    add(foldItem);
                }
                add(foldAllItem);

                foldItem.addActionListener(e -> foldOrUnFoldCell(targetCell));
                foldAllItem.addActionListener(e -> foldOrUnFoldAllCells());
            }
            if (CollectionsUtil.isNotEmpty(customActions)) {
                if (CollectionsUtil.isNotEmpty(groupVertics)) {
                    addSeparator();
                }
                for (ICustomAction action : customActions) {
                    JMenuItem item = new JMenuItem(action.getActionName());
                    item.addActionListener(e -> {
                        mxCell targetCell = (mxCell) cell;
                        action.doAction(targetCell.getValue());
                    });
                    add(item);
                }
            }
        }
    }

    /**
     * 全部折叠或展开
     */
    private void foldOrUnFoldAllCells() {
        // Toggles between every operation under the fake parent and the folded group overview,
        // then flips the flag.
        if (allCellsAreFolded) {
            //展开
            isFuxiTaskGraph = false;
            // The three-argument overload draws operations without their group cells and ignores
            // each vertex's own parent.
            setVertexEdgeAndRefresh(this.vertices, this.edges, true);
            if (this.graphActionHandler != null) {
                this.graphActionHandler.showTaskOperations();
            }
        } else {
            //折叠
            isFuxiTaskGraph = true;
            setVertexEdgeAndRefresh(this.groupVertics, this.vertices, this.groupEdges, this.edges, null);
            if (this.graphActionHandler != null) {
                this.graphActionHandler.showTask();
            }
        }
        allCellsAreFolded = !allCellsAreFolded;
    }

    /**
     * Draws a 4-pixel bar along the bottom edge of a cell, with width scaled by progress. For
     * example, a 120-pixel cell at 0.25 gets a 30-pixel bar.
     */
    public class FuxiTaskProgressCellOverlay extends JPanel implements mxICellOverlay {
        private double progress;
        private final int PROGRESS_HEIGHT = 4;
        private final Color PROGRESS_COLOR = Color.blue;

        public FuxiTaskProgressCellOverlay(double progress) {
            this.progress = progress;
            this.setBackground(PROGRESS_COLOR);

            setBorder(BorderFactory.createLineBorder(PROGRESS_COLOR, 1));
        }

        @Override
        public mxRectangle getBounds(mxCellState state) {
            Rectangle rec = state.getRectangle();
            // The tooltip is refreshed whenever bounds are asked for, showing progress multiplied
            // by 100.
            this.setToolTipText(StudioBundle.msg("jobProgressCellOverlay.info.progress", this.progress * 100));
            return new mxRectangle(rec.x, rec.y + rec.height - PROGRESS_HEIGHT, rec.width * this.progress, PROGRESS_HEIGHT);
        }
    }

    /**
     * True for the folded overview and false after any expand.
     */
    public boolean isFuxiTaskGraph() {
        return isFuxiTaskGraph;
    }

    public void setGraphActionHandler(GraphActionHandler graphActionHandler) {
        this.graphActionHandler = graphActionHandler;
    }

    /**
     * Shows sample operation vertices and edges through the plain overload, in a frame.
     */
    public static void main(String[] args) {
        JGraphXView graphView = new JGraphXView(null, new IObject2String() {
            @Override
            public String convertObject2String(Object object, boolean detail, String graphId) {
                // With detail true, which getString always passes, labels are the value's own
                // text.
                return object == null ? "" : detail ? object.toString() : "short";
            }

            @Override
            public String convertObject2Title(Object object) {
                return null;
            }
        }, new IDoubleClickedHandler() {
            @Override
            public void handleDoubleClick(Object id) {

            }
        });

        List<Vertex> vertices = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();
        List<Vertex> groupVertices = new ArrayList<>();
        List<Edge> groupEdges = new ArrayList<>();

        groupVertices.add(new Vertex(null, "group1", "<h3 style=\"padding:5;\">Select (100%)</h3><hr/><h3 style=\"padding:5;\">Select (100%)</h3><hr/>"));
        groupVertices.add(new Vertex(null, "group2", "<h3 style=\"padding:5;\">Select (100%)</h3><hr/><h3 style=\"padding:5;\">Select (100%)</h3><hr/>"));
        groupVertices.add(new Vertex(null, "group3", "<h3 style=\"padding:5;\">Select (100%)</h3><hr/><h3 style=\"padding:5;\">Select (100%)</h3><hr/>"));

        vertices.add(new Vertex("group1", "a", "<h3 style=\"padding:5;\">DataSource (100%)</h3><hr/>(TableScanOp0_big)<br/>FROM <i>studiotest1_test1</i>.<b>big</b>"));
        vertices.add(new Vertex("group1", "b", "<h3 style=\"padding:5;\">Select (100%)</h3><hr/><div><b>(SelectOp1)</div></b><div style=\"text-align:left\">SELECT <b>mynum</b> <i>AS</i> <b>mynum</b></div>"));
        vertices.add(new Vertex("group2", "b2", "<h3 style=\"padding:5;\">Select (100%)</h3><hr/><div><b>(SelectOp1)</div></b><div style=\"text-align:left\">SELECT <b>mynum</b> <i>AS</i> <b>mynum</b></div>"));
        vertices.add(new Vertex("group3", "c", "<h3 style=\"padding:5;\">DataSink (30%)</h3><hr/>(TableSinkOp2)<br/>OUTPUT TO <b>CONSOLE</b>"));
        vertices.add(new Vertex("group3", "c2", "<h3 style=\"padding:-7;\">DataSink (30%)</h3><hr/>(TableSinkOp2)<br/>OUTPUT TO <b>CONSOLE</b>"));

        edges.add(new Edge(null, "x", "1234 MB from a to b", "a", "b"));
        edges.add(new Edge(null, "y", "3456 GB from b to c", "b", "c"));
        edges.add(new Edge(null, "z", "9 TB from b to c", "b2", "c"));
        edges.add(new Edge(null, "w", "inner data", "c", "c2"));

        groupEdges.add(new Edge(null, "--", "", "group1", "group3"));
        groupEdges.add(new Edge(null, "--", "", "group2", "group3"));

        graphView.setVertexEdgeAndRefresh(vertices, edges);

        JFrame jFrame = new JFrame();
        JPanel jPanel = new JPanel();
        // GridBagLayout centres the view panel at its preferred size inside the frame.
        jPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        jPanel.setLayout(new GridBagLayout());
        jPanel.add(graphView.getView());
        jFrame.setContentPane(jPanel);
        jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jFrame.setSize(800, 800);
        jFrame.setVisible(true);
    }
}

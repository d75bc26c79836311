/*
 * Supplies a read-only editor tab for ODPS SQL files that draws the file's PSI tree as a graph of
 * ellipse nodes. The provider accepts files by their type and creates one OdpsPsiViewerEditor per
 * file, and that editor keeps a JGraphX graph inside a Swing panel. Each call to getComponent
 * looks up the file's text editor and gets the PSI file from it. It then rebuilds the graph
 * breadth-first, and a compact tree layout places the nodes. Editor state is neither saved nor
 * restored.
 */
package com.aliyun.odps.studio.intellij.compiler.psi.psiViewer;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiUtilBase;
import com.mxgraph.layout.mxCompactTreeLayout;
import com.mxgraph.layout.mxIGraphLayout;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxLayoutManager;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsPsiViewerEditorProvider implements FileEditorProvider {
	/**
	 * Holds the graph, its Swing component and the cached text editor; defaultEditor is looked up
	 * lazily and reused once found.
	 */
	public static class OdpsPsiViewerEditor implements FileEditor {
		private Project project;
		private VirtualFile file;
		private Editor defaultEditor;
		private JPanel mainPanel;
		private mxGraph graph;
		private mxGraphComponent component;
		private JLabel label;

		public OdpsPsiViewerEditor(Project project, VirtualFile file) {
			this.project = project;
			this.file = file;

			this.graph = new mxGraph();
			this.graph.setCellsEditable(false);
			this.component = new mxGraphComponent(graph);
			this.component.setConnectable(false);

			this.mainPanel = new JPanel();
			this.mainPanel.setLayout(new BorderLayout());
			this.mainPanel.add(this.component);

			// The layout manager is not stored, because constructing it registers it with the
			// graph. It returns the same top-down compact tree layout for every parent, so
			// vertices inserted at 0,0 end up arranged as a tree.
			new mxLayoutManager(graph) {
				mxIGraphLayout layout = new mxCompactTreeLayout(graph, false);

				@Override
				public mxIGraphLayout getLayout(Object parent) {
					return layout;
				}
			};

			this.component.getGraphControl().addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					// With Ctrl held the wheel zooms: a rotation of 1 gives zoom(0.99) and -1
					// gives zoom(1.01). Rotations above 64 are halved until they are at most 64,
					// so a positive rotation never gives a factor below 0.36.
					if (e.isControlDown()) {
						int wheelAmount = e.getWheelRotation();

						while (wheelAmount > 64) {
							wheelAmount >>= 1;
						}
						component.zoom(1.0 - (wheelAmount / 100.0));
					} else {
						// Without Ctrl the event is posted again to the AWT queue with the graph
						// component as its source, so that component receives the wheel for
						// scrolling.
						e.setSource(component);

						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
					}
				}
			});

		}

		@Override
		public @NotNull
		JComponent getComponent() {
			// The text editor is searched for only until one is found. If the file has no
			// TextEditor yet, the label is added once and the search is tried again on the next
			// call.
			if (defaultEditor == null) {
				FileEditor[] editors = FileEditorManager.getInstance(project).getEditors(file);
				for (FileEditor editor : editors) {
					if (editor instanceof TextEditor) {
						defaultEditor = ((TextEditor) editor).getEditor();
						break;
					}
				}
				if (defaultEditor == null && label == null) {
					this.label = new JLabel("Cannot get file content");
					this.mainPanel.add(this.label, BorderLayout.NORTH);
				}
			}

			// Once a text editor exists, the label is taken off and the graph is rebuilt from the
			// current PSI on every call.
			if (defaultEditor != null) {
				if (label != null) {
					this.mainPanel.remove(this.label);
				}
				updateGraph();
			}

			return mainPanel;
		}

		@Nullable
		@Override
		public JComponent getPreferredFocusedComponent() {
			return mainPanel;
		}

		@Override
		public @NotNull
		String getName() {
			// Shown as the title of this editor's tab.
			return "sql structure";
		}

		@Override
		public @NotNull
		FileEditorState getState(@NotNull FileEditorStateLevel fileEditorStateLevel) {
			// No per-editor state is kept, so the shared empty state is returned and setState
			// ignores its argument.
			return FileEditorState.INSTANCE;
		}

		@Override
		public void setState(@NotNull FileEditorState fileEditorState) {
		}

		@Override
		public boolean isModified() {
			return false;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public void selectNotify() {
		}

		@Override
		public void deselectNotify() {
		}

		@Override
		public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
		}

		@Override
		public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
		}

		@Nullable
		@Override
		public BackgroundEditorHighlighter getBackgroundHighlighter() {
			return null;
		}

		@Nullable
		@Override
		public FileEditorLocation getCurrentLocation() {
			return null;
		}

		@Nullable
		@Override
		public StructureViewBuilder getStructureViewBuilder() {
			return null;
		}

		@Override
		public void dispose() {
		}

		@Nullable
		@Override
		public <T> T getUserData(@NotNull Key<T> key) {
			return null;
		}

		@Override
		public <T> void putUserData(@NotNull Key<T> key, @Nullable T t) {
		}

		/**
		 * Rebuilds the whole graph. Existing cells are removed, and the PSI file of the text
		 * editor becomes the root vertex. Its descendants are then added level by level, each with
		 * an edge from its parent's vertex.
		 */
		private void updateGraph() {
			if (defaultEditor == null) {
				return;
			}

			// beginUpdate and endUpdate group the removal and all inserts into one model change,
			// so graph listeners such as the layout manager see a single update.
			graph.getModel().beginUpdate();
			graph.removeCells(graph.getChildCells(graph.getDefaultParent()));

			PsiElement psiElement = PsiUtilBase.getPsiFileInEditor(defaultEditor, project);
			LinkedList<PsiElement> queue = new LinkedList<>();
			// Maps each visited PSI element to its vertex; it supplies the parent vertex for each
			// edge and stops an element from being added twice.
			Map<PsiElement, Object> vertextMap = new HashMap<PsiElement, Object>();

			queue.add(psiElement);
			vertextMap.put(psiElement, addCellToGraph(psiElement));

			// breadth-first walk of the PSI tree, skipping comments and whitespace
			while (!queue.isEmpty()) {
				PsiElement element = queue.poll();

				for (PsiElement element1 : element.getChildren()) {
					// Comments and whitespace are dropped together with everything below them,
					// since they never enter the queue.
					if (!(element1 instanceof PsiComment) &&
							!(element1 instanceof PsiWhiteSpace) &&
							!vertextMap.containsKey(element1)) {
						Object parent = vertextMap.get(element);
						Object vertext = addCellToGraph(element1);

						graph.insertEdge(graph.getDefaultParent(), null, null, parent, vertext, null);

						queue.add(element1);
						vertextMap.put(element1, vertext);
					}
				}
			}

			graph.getModel().endUpdate();
		}

		/**
		 * Inserts one ellipse vertex labelled with a short type name and returns it. For an
		 * OdpsqlPsiElement, toString must start with "[Psi]" and end with "(ODPS)", and both are
		 * cut off, so "[Psi]Foo(ODPS)" becomes "Foo". Other elements use the class simple name
		 * with a trailing "Impl", then "Element", then a leading "Psi" removed, so PsiFileImpl
		 * gives "File".
		 */
		private Object addCellToGraph(PsiElement element) {
			String name;
			if (element instanceof OdpsqlPsiElement) {
				name = element.toString().substring("[Psi]".length());
				name = name.substring(0, name.length() - "(ODPS)".length());
			} else {
				name = element.getClass().getSimpleName();

				if (name.endsWith("Impl")) {
					name = name.substring(0, name.length() - "Impl".length());
				}
				if (name.endsWith("Element")) {
					name = name.substring(0, name.length() - "Element".length());
				}
				if (name.startsWith("Psi")) {
					name = name.substring("Psi".length());
				}
			}

			name = name.trim();

			// Width grows with the label at 7 pixels per character plus 10, so "File" gives 38;
			// the tree layout sets the real position.
			return graph.insertVertex(graph.getDefaultParent(), null, name, 0, 0, name.length() * 7 + 10, 25, "shape=ellipse");
		}
	}

	@Override
	public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
		// Only files whose file type is an OdpsQLFile get this viewer.
		return virtualFile.getFileType() instanceof OdpsQLFile;
	}

	@NotNull
	@Override
	public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
		return new OdpsPsiViewerEditor(project, virtualFile);
	}

	@Override
	public void disposeEditor(@NotNull FileEditor fileEditor) {
		fileEditor.dispose();
	}

	@NotNull
	@Override
	public FileEditorState readState(@NotNull Element element, @NotNull Project project, @NotNull VirtualFile virtualFile) {
		// State is not persisted: reading always yields the shared empty state and writeState
		// stores nothing.
		return FileEditorState.INSTANCE;
	}

	@Override
	public void writeState(@NotNull FileEditorState fileEditorState, @NotNull Project project, @NotNull Element element) {
	}

	@NotNull
	@Override
	public String getEditorTypeId() {
		return "OdpsPsiViewer";
	}

	@NotNull
	@Override
	public FileEditorPolicy getPolicy() {
		// Opens as an extra tab after the default text editor, which is the TextEditor that
		// getComponent searches for to read the PSI.
		return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
	}
}

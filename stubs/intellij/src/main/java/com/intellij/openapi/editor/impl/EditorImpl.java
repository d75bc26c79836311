// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.editor.impl.EditorImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.editor.impl;

import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorGutter;
import com.intellij.openapi.editor.EditorGutterAction;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.IndentsModel;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.SoftWrapModel;
import com.intellij.openapi.editor.TextAnnotationGutterProvider;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.EditorMouseEventArea;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The host's editor: a document shown and edited in a Swing text pane, coloured by the syntax highlighter
 * of the file's language (each token's text attributes) and the daemon's annotations. Caret and selection are the text pane's;
 * logical and visual positions are the same (no folding or soft wraps).
 */
public class EditorImpl extends UserDataHolderBase implements Editor {
    private final Document document;
    private final Project project;
    private final VirtualFile file;
    private final boolean viewer;
    private final JTextPane pane = new JTextPane();
    private final JPanel component = new JPanel(new BorderLayout());
    private final List<Object[]> highlights = new ArrayList<>();
    private List<Annotation> annotations = new ArrayList<>();
    private JComponent header;
    private boolean syncing;
    private boolean disposed;

    public EditorImpl(Document document, Project project, VirtualFile file, boolean viewer) {
        this.document = document;
        this.project = project;
        this.file = file;
        this.viewer = viewer;
        pane.setEditable(!viewer && document.isWritable());
        component.add(new JScrollPane(pane), BorderLayout.CENTER);
        showDocument();
        document.addDocumentListener(new com.intellij.openapi.editor.event.DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                if (!syncing) {
                    showDocument();
                }
            }
        });
        pane.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                copyToDocument();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                copyToDocument();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });
    }

    private void showDocument() {
        syncing = true;
        try {
            pane.setText(document.getText());
        } finally {
            syncing = false;
        }
        highlight();
    }

    private void copyToDocument() {
        if (syncing) {
            return;
        }
        syncing = true;
        try {
            document.setText(pane.getText());
        } finally {
            syncing = false;
        }
        javax.swing.SwingUtilities.invokeLater(this::highlight);
    }

    public VirtualFile getVirtualFile() {
        return file;
    }

    /** Colours each token of the text by its text attributes from the language's syntax highlighter. */
    public synchronized void highlight() {
        highlights.clear();
        Language language = file == null ? null : com.intellij.lang.LanguageUtil.getFileLanguage(file);
        SyntaxHighlighter highlighter = language == null ? null
                : SyntaxHighlighterFactory.getSyntaxHighlighter(language, project, file);
        if (highlighter == null) {
            return;
        }
        StyledDocument styled = pane.getStyledDocument();
        Lexer lexer = highlighter.getHighlightingLexer();
        lexer.start(document.getCharsSequence());
        for (IElementType type; (type = lexer.getTokenType()) != null; lexer.advance()) {
            TextAttributesKey[] keys = highlighter.getTokenHighlights(type);
            if (keys.length > 0) {
                TextRange range = new TextRange(lexer.getTokenStart(), lexer.getTokenEnd());
                highlights.add(new Object[]{range, keys[keys.length - 1]});
                // Only the last key's default foreground colour is applied; unlike the platform's
                // editor, the colour scheme, backgrounds, fonts and effects are not used.
                TextAttributes attributes = keys[keys.length - 1].getDefaultAttributes();
                Color color = attributes == null ? null : attributes.getForegroundColor();
                if (color != null) {
                    SimpleAttributeSet set = new SimpleAttributeSet();
                    StyleConstants.setForeground(set, color);
                    styled.setCharacterAttributes(range.getStartOffset(), range.getLength(), set, false);
                }
            }
        }
    }

    /** Shows the annotations of a daemon pass: each in its text attributes, errors and warnings underlined. */
    public synchronized void showAnnotations(List<Annotation> annotations) {
        this.annotations = new ArrayList<>(annotations);
        StyledDocument styled = pane.getStyledDocument();
        for (Annotation annotation : annotations) {
            SimpleAttributeSet set = new SimpleAttributeSet();
            TextAttributes attributes = annotation.getTextAttributes() == null ? null
                    : annotation.getTextAttributes().getDefaultAttributes();
            if (attributes != null && attributes.getForegroundColor() != null) {
                StyleConstants.setForeground(set, attributes.getForegroundColor());
            }
            if (annotation.getSeverity().compareTo(HighlightSeverity.WARNING) >= 0) {
                StyleConstants.setUnderline(set, true);
            }
            int end = Math.min(annotation.getEndOffset(), styled.getLength());
            if (annotation.getStartOffset() < end) {
                styled.setCharacterAttributes(annotation.getStartOffset(), end - annotation.getStartOffset(), set, false);
            }
        }
    }

    /** The annotations the daemon's last pass over the file showed in this editor. */
    public synchronized List<Annotation> getAnnotations() {
        return new ArrayList<>(annotations);
    }

    /** The text attributes key the highlighter gave the token at the offset, or null. */
    public synchronized TextAttributesKey getHighlightAt(int offset) {
        for (Object[] highlight : highlights) {
            if (((TextRange) highlight[0]).containsOffset(offset) && offset < ((TextRange) highlight[0]).getEndOffset()) {
                return (TextAttributesKey) highlight[1];
            }
        }
        return null;
    }

    public JTextPane getTextPane() {
        return pane;
    }

    public void release() {
        // Only marks the editor disposed; the document listener stays attached and the component
        // is not torn down.
        disposed = true;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public boolean isViewer() {
        return viewer;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public JComponent getContentComponent() {
        return pane;
    }

    @Override
    public void setBorder(Border border) {
        component.setBorder(border);
    }

    @Override
    public Insets getInsets() {
        return component.getInsets();
    }

    /**
     * Each call builds a new proxy, so two calls of one getter return unequal models, unlike the
     * platform, which keeps one model per editor.
     */
    private <T> T model(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSelectedText":
                    return pane.getSelectedText();
                case "getSelectionStart":
                    return pane.getSelectionStart();
                case "getSelectionEnd":
                    return pane.getSelectionEnd();
                case "hasSelection":
                    return pane.getSelectionStart() != pane.getSelectionEnd();
                case "setSelection":
                    pane.select((Integer) args[0], (Integer) args[args.length - 1]);
                    return null;
                case "removeSelection":
                    pane.select(pane.getCaretPosition(), pane.getCaretPosition());
                    return null;
                case "getOffset":
                    return pane.getCaretPosition();
                case "moveToOffset":
                    pane.setCaretPosition((Integer) args[0]);
                    return null;
                case "getLogicalPosition":
                    return offsetToLogicalPosition(pane.getCaretPosition());
                case "getEditor":
                    return this;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName() + " of " + file;
                default:
                    // Every other method of these models throws here, so markup, folding,
                    // scrolling, soft-wrap, settings, colour-scheme, indent and inlay calls fail,
                    // unlike the platform's editor.
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
        }));
    }

    @Override
    public SelectionModel getSelectionModel() {
        return model(SelectionModel.class);
    }

    @Override
    public CaretModel getCaretModel() {
        return model(CaretModel.class);
    }

    @Override
    public MarkupModel getMarkupModel() {
        return model(MarkupModel.class);
    }

    @Override
    public FoldingModel getFoldingModel() {
        return model(FoldingModel.class);
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return model(ScrollingModel.class);
    }

    @Override
    public SoftWrapModel getSoftWrapModel() {
        return model(SoftWrapModel.class);
    }

    @Override
    public EditorSettings getSettings() {
        return model(EditorSettings.class);
    }

    @Override
    public EditorColorsScheme getColorsScheme() {
        return model(EditorColorsScheme.class);
    }

    @Override
    public IndentsModel getIndentsModel() {
        return model(IndentsModel.class);
    }

    @Override
    public InlayModel getInlayModel() {
        return model(InlayModel.class);
    }

    @Override
    public int getLineHeight() {
        return pane.getFontMetrics(pane.getFont()).getHeight();
    }

    @Override
    public LogicalPosition offsetToLogicalPosition(int offset) {
        int line = document.getLineNumber(offset);
        return new LogicalPosition(line, offset - document.getLineStartOffset(line));
    }

    @Override
    public int logicalPositionToOffset(LogicalPosition pos) {
        if (pos.line >= document.getLineCount()) {
            return document.getTextLength();
        }
        return Math.min(document.getLineStartOffset(pos.line) + pos.column, document.getLineEndOffset(pos.line));
    }

    @Override
    public VisualPosition logicalToVisualPosition(LogicalPosition pos) {
        return new VisualPosition(pos.line, pos.column);
    }

    @Override
    public LogicalPosition visualToLogicalPosition(VisualPosition pos) {
        return new LogicalPosition(pos.line, pos.column);
    }

    @Override
    public VisualPosition offsetToVisualPosition(int offset) {
        return logicalToVisualPosition(offsetToLogicalPosition(offset));
    }

    @Override
    public VisualPosition offsetToVisualPosition(int offset, boolean leanForward, boolean beforeSoftWrap) {
        // The lean and soft-wrap flags are ignored here.
        return offsetToVisualPosition(offset);
    }

    @Override
    public Point offsetToXY(int offset) {
        try {
            Rectangle2D r = pane.modelToView2D(offset);
            return r == null ? new Point() : new Point((int) r.getX(), (int) r.getY());
        } catch (BadLocationException e) {
            return new Point();
        }
    }

    @Override
    public Point logicalPositionToXY(LogicalPosition pos) {
        return offsetToXY(logicalPositionToOffset(pos));
    }

    @Override
    public Point visualPositionToXY(VisualPosition pos) {
        return logicalPositionToXY(visualToLogicalPosition(pos));
    }

    @Override
    public Point2D visualPositionToPoint2D(VisualPosition pos) {
        return visualPositionToXY(pos);
    }

    @Override
    public LogicalPosition xyToLogicalPosition(Point p) {
        return offsetToLogicalPosition(pane.viewToModel2D(p));
    }

    @Override
    public VisualPosition xyToVisualPosition(Point p) {
        return logicalToVisualPosition(xyToLogicalPosition(p));
    }

    @Override
    public VisualPosition xyToVisualPosition(Point2D p) {
        return xyToVisualPosition(new Point((int) p.getX(), (int) p.getY()));
    }

    /**
     * Mouse and mouse-motion listeners are dropped and never notified here, unlike the platform's
     * editor.
     */
    @Override
    public void addEditorMouseListener(EditorMouseListener listener) {
    }

    @Override
    public void removeEditorMouseListener(EditorMouseListener listener) {
    }

    @Override
    public void addEditorMouseMotionListener(EditorMouseMotionListener listener) {
    }

    @Override
    public void removeEditorMouseMotionListener(EditorMouseMotionListener listener) {
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public boolean isInsertMode() {
        // These are fixed here: always insert mode, and never column or one-line mode, whatever
        // the editor's state.
        return true;
    }

    @Override
    public boolean isColumnMode() {
        return false;
    }

    @Override
    public boolean isOneLineMode() {
        return false;
    }

    @Override
    public EditorGutter getGutter() {
        // A new gutter is built on each call; text annotations registered on it are dropped and
        // never shown, unlike the platform's gutter.
        return new EditorGutterComponentEx() {
            @Override
            public int getWhitespaceSeparatorOffset() {
                return pane.getInsets().left;
            }

            @Override
            public void registerTextAnnotation(TextAnnotationGutterProvider provider) {
            }

            @Override
            public void registerTextAnnotation(TextAnnotationGutterProvider provider, EditorGutterAction action) {
            }

            @Override
            public boolean isAnnotationsShown() {
                return false;
            }

            @Override
            public void closeAllAnnotations() {
            }
        };
    }

    @Override
    public EditorMouseEventArea getMouseEventArea(MouseEvent e) {
        // Always the editing area here, even for a click that the platform would place in the
        // gutter or a scroll bar.
        return EditorMouseEventArea.EDITING_AREA;
    }

    @Override
    public void setHeaderComponent(JComponent header) {
        if (this.header != null) {
            component.remove(this.header);
        }
        this.header = header;
        if (header != null) {
            component.add(header, BorderLayout.NORTH);
        }
    }

    @Override
    public boolean hasHeaderComponent() {
        return header != null;
    }

    @Override
    public JComponent getHeaderComponent() {
        return header;
    }

    @Override
    public EditorKind getEditorKind() {
        // Always MAIN_EDITOR here, whatever kind of editor was created.
        return EditorKind.MAIN_EDITOR;
    }
}

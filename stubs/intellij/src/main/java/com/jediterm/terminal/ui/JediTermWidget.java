// Stand-in for the jediterm class com.jediterm.terminal.ui.JediTermWidget (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.SubstringFinder;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain terminal: the process's output is appended to a text area as it comes, and typed keys
 * are written to the process. A search field above selects the first match of its text.
 */
public class JediTermWidget extends JPanel implements TerminalSession, TerminalWidget {
    protected final SettingsProvider settingsProvider;
    private final JTextArea screen = new JTextArea();
    private final SearchComponent searchComponent;
    private TtyConnector ttyConnector;
    private Thread reader;

    public JediTermWidget(SettingsProvider settingsProvider) {
        super(new BorderLayout());
        this.settingsProvider = settingsProvider;
        screen.setEditable(false);
        // The stub sets the font size from the settings, but it is a plain text area: unlike
        // jediterm, which emulates a terminal screen, nothing here moves a cursor or interprets
        // control sequences.
        screen.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.round(settingsProvider.getTerminalFontSize())));
        screen.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Only typed characters reach the process; jediterm also turns keys such as the
                // arrows, Home or function keys into the escape sequences a terminal sends, which
                // this stub never does.
                send(String.valueOf(e.getKeyChar()));
            }
        });
        JScrollPane scrollPane = new JScrollPane(screen);
        scrollPane.setVerticalScrollBar(createScrollBar());
        add(scrollPane, BorderLayout.CENTER);
        searchComponent = createSearchComponent();
        searchComponent.addDocumentChangeListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                find();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                find();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                find();
            }
        });
        add(searchComponent.getComponent(), BorderLayout.NORTH);
    }

    protected JScrollBar createScrollBar() {
        return new JScrollBar();
    }

    protected SearchComponent createSearchComponent() {
        // The constructor calls this, so building a widget throws unless a subclass overrides it;
        // jediterm's widget supplies its own search panel by default.
        throw new UnsupportedOperationException("no search component");
    }

    private void find() {
        SubstringFinder.FindResult result = new SubstringFinder(searchComponent.getText(), searchComponent.ignoreCase())
                .find(screen.getText());
        searchComponent.onResultUpdated(result);
        if (!result.getItems().isEmpty()) {
            SubstringFinder.FindResult.FindItem first = result.getItems().get(0);
            screen.select(first.getStart(), first.getEnd());
            searchComponent.nextFindResultItem(first);
        }
    }

    private void send(String text) {
        if (ttyConnector == null) {
            return;
        }
        try {
            ttyConnector.write(text);
        } catch (IOException e) {
            screen.append("\n" + e.getMessage() + "\n");
        }
    }

    /**
     * Copy (the selection), paste (the clipboard's text, to the process) and clear.
     */
    public List<TerminalAction> getActions() {
        int mask = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
        List<TerminalAction> actions = new ArrayList<>();
        actions.add(new TerminalAction("Copy", new KeyStroke[]{KeyStroke.getKeyStroke(KeyEvent.VK_C, mask)}, e -> {
            String selected = screen.getSelectedText();
            if (selected == null) {
                return false;
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selected), null);
            return true;
        }));
        actions.add(new TerminalAction("Paste", new KeyStroke[]{KeyStroke.getKeyStroke(KeyEvent.VK_V, mask)}, e -> {
            try {
                send((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                return true;
            } catch (Exception ex) {
                return false;
            }
        }));
        actions.add(new TerminalAction("Clear Buffer", new KeyStroke[]{KeyStroke.getKeyStroke(KeyEvent.VK_K, mask)}, e -> {
            screen.setText("");
            return true;
        }));
        return actions;
    }

    public void setTtyConnector(TtyConnector ttyConnector) {
        this.ttyConnector = ttyConnector;
    }

    @Override
    public TtyConnector getTtyConnector() {
        return ttyConnector;
    }

    @Override
    public TerminalSession createTerminalSession(TtyConnector ttyConnector) {
        setTtyConnector(ttyConnector);
        return this;
    }

    @Override
    public TerminalSession getCurrentSession() {
        return this;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Starts copying the process's output to the screen, until the connection ends.
     */
    @Override
    public void start() {
        TtyConnector connector = ttyConnector;
        reader = new Thread(() -> {
            char[] buf = new char[4096];
            try {
                int n;
                while ((n = connector.read(buf, 0, buf.length)) >= 0) {
                    String text = new String(buf, 0, n);
                    // Output is appended as raw text, escape sequences included, where jediterm's
                    // emulator would interpret them and redraw the screen.
                    SwingUtilities.invokeLater(() -> screen.append(text));
                }
            } catch (IOException e) {
                // the connection ended
            }
        }, "terminal " + connector.getName());
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() {
        if (ttyConnector != null) {
            ttyConnector.close();
        }
    }

    public String getScreenText() {
        return screen.getText();
    }

    /**
     * The search field of the terminal.
     */
    public interface SearchComponent {
        String getText();

        boolean ignoreCase();

        JComponent getComponent();

        void addDocumentChangeListener(DocumentListener listener);

        void addKeyListener(KeyListener listener);

        void addIgnoreCaseListener(ItemListener itemListener);

        void onResultUpdated(SubstringFinder.FindResult result);

        void nextFindResultItem(SubstringFinder.FindResult.FindItem item);

        void prevFindResultItem(SubstringFinder.FindResult.FindItem item);
    }
}

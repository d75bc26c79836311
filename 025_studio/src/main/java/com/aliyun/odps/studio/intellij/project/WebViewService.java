/*
 * Serves a JavaFX WebEngine page hosted in a Swing panel. It copies text to the system clipboard
 * and hands grid exports and cell details to the studio UI on the Swing thread. It pushes settings
 * into the page by running the page's JavaScript on the JavaFX thread: font and page limit go
 * through initWebSettings, screen size through initScrollSize, and a new limit through
 * changeLimit. A UI-settings subscription re-sends the font settings. It is attached while the
 * host panel is displayable and detached otherwise, and busConnection shows whether it is live.
 */
package com.aliyun.odps.studio.intellij.project;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.WebviewSettings;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.ui.UISettingsListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.combobox.ListComboBoxModel;

public class WebViewService {
    protected Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    protected Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    protected WebEngine engine;

    protected JPanel refer;

    /**
     * Captured at construction only; initCommonGlobal queries the theme afresh instead of reading
     * this field.
     */
    protected boolean isDarcula;

    protected final String DEFAULT_FONT = "12";
    protected final String DEFAULT_FAMILY = "微软雅黑";

    /**
     * Font size and family last sent to the page. They start at the defaults, and the settings
     * listener compares incoming values against them.
     */
    protected String font;
    protected String family;

    private PropertyChangeListener lafListener;
    private MessageBusConnection busConnection;

    public WebViewService(WebEngine engine, JPanel refer) {
        this.engine = engine;
        this.refer = refer;

        this.isDarcula = UIUtil.isUnderDarcula();
        this.font = DEFAULT_FONT;
        this.family = DEFAULT_FAMILY;
        addUiListener();
        // Ties the subscription's lifetime to the panel: attach when it becomes displayable,
        // detach when it stops being so. Both methods return early when already in the wanted
        // state, so repeated events are harmless.
        refer.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                if (refer.isDisplayable()) {
                    addUiListener();
                } else {
                    removeUiListener();
                }
            }
        });
    }

    private void removeUiListener() {
        // A null busConnection doubles as the detached flag, so there is nothing to remove.
        if (busConnection == null) {
            return;
        }
        UIManager.removePropertyChangeListener(lafListener);
        busConnection.disconnect();
        busConnection = null;
    }

    private void addUiListener() {
        // Already attached; returning here avoids a second bus subscription and a second
        // look-and-feel listener.
        if (busConnection != null) {
            return;
        }
        lafListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("lookAndFeel".equals(evt.getPropertyName())) {
                    System.out.println("theme change");
                }
            }
        };
        UIManager.addPropertyChangeListener(lafListener);
        UISettingsListener listener = uiSettings -> {
            boolean isOverWritten = UISettings.getInstance().OVERRIDE_NONIDEA_LAF_FONTS;

            // When the IDE does not override fonts, both candidates are empty strings. These never
            // equal the stored values, which initWebSettings always fills with non-empty defaults,
            // so every notification then re-sends the settings. When overriding, a re-send happens
            // only if the face or size differs.
            String family = isOverWritten ? UISettings.getInstance().FONT_FACE : "";
            String font = isOverWritten ? String.valueOf(UISettings.getInstance().FONT_SIZE) : "";
            if (!family.equals(this.family) || !font.equals(this.font)) {
                initWebSettings();
            }
        };
        // Application-level connection; keeping the reference is what lets removeUiListener
        // disconnect it.
        busConnection = ApplicationManager.getApplication()
                .getMessageBus()
                .connect();
        busConnection.subscribe(UISettingsListener.TOPIC, listener);
    }

    public void copy(String content) {
        Transferable text = new StringSelection(content);
        clipboard.setContents(text, null);

    }

    public void exportGrid(String jsons) {
        // Parsed on the calling thread, before anything is queued; the export itself runs later on
        // the Swing event thread, anchored to the panel's root pane.
        JSONArray array = JSONArray.parseArray(jsons);
        SwingUtilities.invokeLater(() -> {
            StudioUIManager.getInstance()
                    .getUI()
                    .exportWebGrid(array, refer.getRootPane());
        });
    }

    public void viewCellDetail(String columnName, String text) {
        SwingUtilities.invokeLater(() -> {
            StudioUIManager.getInstance().getUI().showText(null, columnName, text);
        });
    }

    public void initEvent() {
        // The last two steps only queue scripts on the JavaFX thread, so this returns before the
        // page has applied them.
        initSize();
        initWebSettings();
        initScrollSize();
    }

    public void initSize() {
        // A zero width means the panel has not been laid out yet, so no resize is queued.
        if (refer.getWidth() != 0) {
            // widen the panel by one pixel to force a relayout
            SwingUtilities.invokeLater(() -> {
                refer.setSize(refer.getWidth() + 1, refer.getHeight());
                refer.validate();
            });
        }
    }

    /**
     * Page limit comes from the studio's webview settings. Font family and size come from the IDE
     * only when it overrides non-IDE fonts, otherwise from the defaults. For example, override on
     * with size 14 and face F sends family F and font "14"; override off sends the default family
     * and "12". The fields are updated before the script is queued, so the listener compares
     * against what was sent.
     */
    private void initWebSettings() {
        WebviewSettings settings = StudioSettingsManager.getInstance().getStudioSettings().webviewSettings;
        String pageLimit = settings.getPageLimit();

        boolean isOverWritten = UISettings.getInstance().OVERRIDE_NONIDEA_LAF_FONTS;
        String uiFamily = isOverWritten ? UISettings.getInstance().FONT_FACE : "";
        String uiFont = isOverWritten ? String.valueOf(UISettings.getInstance().FONT_SIZE) : "";

        family = uiFamily.length() > 0 ? uiFamily : DEFAULT_FAMILY;
        font = uiFont.length() > 0 ? uiFont : DEFAULT_FONT;

        // The true argument keeps insertion order, so keys serialise as pageLimit, family, font.
        JSONObject jo = new JSONObject(true);
        jo.put("pageLimit", pageLimit);
        jo.put("family", family);
        jo.put("font", font);
        // WebEngine may only be used on the JavaFX application thread, hence runLater.
        Platform.runLater(()-> {
            engine.executeScript("initWebSettings('" + jo.toJSONString() + "')");
        });
    }

    /**
     * Sends the whole screen size captured at construction, not the panel size; for example, a
     * 1920x1080 screen gives width 1920 and height 1080.
     */
    private void initScrollSize() {
        JSONObject jo = new JSONObject(true);
        jo.put("width", screenSize.width);
        jo.put("height", screenSize.height);
        Platform.runLater(()->{
            engine.executeScript("initScrollSize('" + jo.toJSONString() + "')");
        });
    }
    /**
     * Reads the theme at call time, so the colours follow the current look and feel; the object is
     * returned to the caller rather than pushed into the page.
     */
    public JSONObject initCommonGlobal() {
        JSONObject jo = new JSONObject();
        if(UIUtil.isUnderDarcula()) {
            //dark
            jo.put("globalBackColor","#3C3F41");
            jo.put("globalColor","#BBBBBB");
            jo.put("globalHoverColor","#595B5D");
        }else {
            //lightcolor
            jo.put("globalBackColor","#FFFFFF");
            jo.put("globalColor","#000000");
            jo.put("globalHoverColor","#3875D6");
        }
        return jo;
    }

    /**
     * Builds the dialog on the AWT event thread. On OK it closes the dialog, saves the chosen
     * limit into the studio settings, then passes it to the page's changeLimit on the JavaFX
     * thread.
     */
    public void changeWebSettings() {
        EventQueue.invokeLater(() -> {
            FontSettingPanel form = new FontSettingPanel();
            String title = StudioBundle.msg("webview.settings.title");
            DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);
            dialog.setOkOperation(() -> {
                dialog.getDialogWrapper().close(0);
                String limit = form.getPageLimitCombo().getSelectedItem().toString();
                StudioSettingsManager.getInstance().getStudioSettings().webviewSettings.setPageLimit(limit);

                Platform.runLater(()->{
                    engine.executeScript("changeLimit('" + limit + "')");
                });
            });
            dialog.show();
        });
    }
    /**
     * Single-row form with a label and a combo of fixed page limits, preselected from the saved
     * setting.
     */
    class FontSettingPanel extends JPanel {

        private JLabel pageLimitLabel;
        private JComboBox pageLimitCombo;

        public FontSettingPanel() {
            pageLimitLabel = new JLabel(StudioBundle.msg("webview.settings.limit.text"));
            pageLimitCombo = new JComboBox();

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            initForm();
        }

        private void initForm() {
            WebviewSettings settings = StudioSettingsManager.getInstance().getStudioSettings().webviewSettings;

            JPanel pageLimitPanel = new JPanel();
            pageLimitPanel.setLayout(new BoxLayout(pageLimitPanel, BoxLayout.X_AXIS));
            pageLimitPanel.add(pageLimitLabel);
            // Capping the height at the preferred height makes BoxLayout stretch the combo only
            // horizontally.
            pageLimitCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, pageLimitCombo.getPreferredSize().height));
            pageLimitPanel.add(pageLimitCombo);
            add(pageLimitPanel);

            String limit = settings.getPageLimit();
            // Linear search for the saved limit's position; for example, a saved "30" stops the
            // loop at index 3.
            int index2 = 0;
            List<String> limitList = Arrays.asList("10", "15", "20", "30", "50", "100", "200");
            for (String temp : limitList ) {
                if (temp.equals(limit)) {
                    break;
                }
                index2 ++;
            }

            // The order of limitList defines the indexes computed by the loop above.
            ListComboBoxModel<String> limitComboModel = new ListComboBoxModel(limitList);
            pageLimitCombo.setModel(limitComboModel);
            pageLimitCombo.setSelectedIndex(index2);
        }

        public JComboBox getPageLimitCombo() {
            return pageLimitCombo;
        }
    }

}

/*
 * Extends the Swing table column with two flags, visible and enabled. isVisible requires both, so
 * a disabled column reports hidden whatever its visibility flag says. The identifier constructor
 * derives its width from a character count and its header from a localized message. The other
 * constructors take a header name and model index directly and set the flags from their hidden and
 * removed arguments. Columns compare by model index.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.util.JobQueueUtils;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.JobExplorerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import javax.swing.table.TableColumn;

public class JobTableColumn extends TableColumn implements Comparable<JobTableColumn> {

    private boolean _visible;
    private boolean _enabled;

    public JobTableColumn(String id, int widthByCharCounts) {
        super();
        _visible = true;
        _enabled = true;
        // The width is the display length of that many 'A' characters, as computed by
        // JobQueueUtils. For example, 10 gives the width of ten As.
        setWidth(JobQueueUtils.getCharDisplayLength('A', widthByCharCounts));
        setIdentifier(id);
        JobExplorerSettings jobExplorerSettings = StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings;
        // The id is compared with status ignoring case. When it matches and the setting is
        // ICON_ONLY, the header is a single space. Every other case takes the header from the
        // bundle key jobExplorerView.listTable.header followed by the id.
        String displayString = "status".equalsIgnoreCase(id) && (jobExplorerSettings.jobStatusColumnIconAndText == JobExplorerSettings.IconAndText.ICON_ONLY) ? " " : StudioBundle.msg("jobExplorerView.listTable.header." + id);
        setHeaderValue(displayString);

    }

    /**
     * This constructor sets the visible and enabled flags from its arguments: a hidden column is not
     * visible and a permanently removed one is not enabled.
     */
    public JobTableColumn(String columnName, int index, boolean hidden, boolean permamentRemoved) {
        super(index);
        setHeaderValue(columnName);
        _visible = !hidden;
        _enabled = !permamentRemoved;
    }

    public JobTableColumn(String columnName, int index, int width, boolean hidden, boolean permamentRemoved) {
        super(index, width);
        setHeaderValue(columnName);
        _visible = !hidden;
        _enabled = !permamentRemoved;
    }

    public boolean isVisible() {
        return _enabled && _visible;
    }

    public void setVisibility(boolean visible) {
        _visible = visible;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    /**
     * The header value must be non-null, because toString is called on it.
     */
    public String getColumnName() {
        return getHeaderValue().toString();
    }

    @Override
    public String toString() {
        return "[JobTableColumn:]" + getIdentifier();
    }

    @Override
    public int compareTo(JobTableColumn that) {
        if (that != null) {
            // Subtracting the model indices gives a negative, zero or positive result, so index 2
            // against index 5 gives -3. A null argument compares as equal instead of throwing.
            return this.getModelIndex() - that.getModelIndex();
        } else {
            return 0;
        }
    }
}

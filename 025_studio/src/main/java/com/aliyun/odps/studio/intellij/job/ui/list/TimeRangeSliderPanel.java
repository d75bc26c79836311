/*
 * Builds a panel where the user picks a time window with a two-thumb slider whose positions 0 to
 * 288 map piecewise onto dates: 288 means now, 240 to 288 spans today, 144 to 240 the two previous
 * days, 48 to 144 the rest of the last week, and each step below 48 one more day back.
 * covertToDate and convertToValue translate between positions and dates relative to the current
 * clock, so one position names a later date as time passes. Every slider change rewrites the
 * from/until labels in the description row above it. Callers read the chosen dates back with null
 * meaning now, move the thumbs from a filter with setRange, and register Runnables that the apply
 * and cancel buttons run.
 */
package com.aliyun.odps.studio.intellij.job.ui.list;

import com.aliyun.odps.studio.component.model.Nullable;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.intellij.openapi.ui.ex.MultiLineLabel;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalUnit;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

public class TimeRangeSliderPanel extends JPanel {
    /**
     * A spacing of 48 puts major ticks on 0, 48, 96, 144, 192, 240 and 288, which includes every
     * day mark below.
     */
    private static final int MAJOR_TICK_SPACING = 48;
    /**
     * Equals MAX_VALUE: the top of the slider stands for the current moment rather than a fixed
     * date.
     */
    private static final int NOW_VALUE = 288;
    private static final int TODAY_VALUE = 240;
    private static final int YESTERDAY_VALUE = 192;
    private static final int TWO_DAYS_AGO_VALUE = 144;
    private static final int ONE_WEEK_AGO_VALUE = 48;
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 288;

    private static final int MINUTES_PER_DAY = 24 * 60;
    private static final int MINUTES_PER_TWO_DAYS = 24 * 60 * 2;
    /**
     * The week minus two days is 7200 minutes, the span that positions 48 to 144 cover.
     */
    private static final int MINUTES_PER_WEEK = 24 * 60 * 7;

    private RangeSlider _slider;
    private RangeDescription _desc;
    private JButton _cancelButton;
    private JButton _applyButton;

    /**
     * Kept in sets, so adding the same Runnable twice still runs it once per click, and the run
     * order is not defined.
     */
    private Set<Runnable> _applyActions = new HashSet<>(2);
    private Set<Runnable> _cancelActions = new HashSet<>(2);

    public TimeRangeSliderPanel() {
        super(new GridBagLayout());
        init();
    }

    private void init() {
        // Grid rows: description at 0, slider at 2, separator at 3, and both buttons share row 4,
        // one anchored west and one east.
        _desc = new RangeDescription();
        add(_desc, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            JBUI.insets(0, 120, 0, 150), 0, 0));

        // Built with the 0 to 288 range plus the today mark and the maximum, whose positions
        // initSliderPresentation then reads back.
        _slider = new RangeSlider(MIN_VALUE, MAX_VALUE, TODAY_VALUE, MAX_VALUE);
        // Must follow the creation of _desc, because it fills the description from the slider's
        // starting values; the listener installed next only reacts to later changes.
        initSliderPresentation();
        installSliderListener();
        add(_slider, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            JBUI.insets(0, 0, 0, 10), 0, 0));

        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        add(separator, new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            JBUI.emptyInsets(), 0, 0));

        _cancelButton = new JButton(IntelliJStudioBundle.get("job.filter.cancel"));
        add(_cancelButton, new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
            JBUI.emptyInsets(), 1, 0));
        _applyButton = new JButton(IntelliJStudioBundle.get("job.filter.apply"));
        add(_applyButton, new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
            JBUI.emptyInsets(), 1, 0));

        installButtonListeners();
    }

    private void initSliderPresentation() {
        _slider.setPaintLabels(true);
        _slider.setMajorTickSpacing(MAJOR_TICK_SPACING);
        _slider.setPaintTicks(true);
        _slider.setPreferredSize(new Dimension(600, 90));
        _slider.putClientProperty("Slider.paintThumbArrowShape", Boolean.TRUE);

        // Labels go on the day marks, "now" at the top, and ellipses at 96 (halfway between the
        // week and two-day marks) and at 0.
        Hashtable<Integer, JComponent> labels = new Hashtable<>();
        MultiLineLabel today = getDateLabel(0);
        MultiLineLabel yesterday = getDateLabel(1);
        MultiLineLabel twoDaysAgo = getDateLabel(2);
        MultiLineLabel aWeekAgo = getDateLabel(7);
        labels.put(NOW_VALUE, new JLabel(StudioBundle.msg("time.now")));
        labels.put(TODAY_VALUE, today);
        labels.put(YESTERDAY_VALUE, yesterday);
        labels.put(TWO_DAYS_AGO_VALUE, twoDaysAgo);
        labels.put((ONE_WEEK_AGO_VALUE + TWO_DAYS_AGO_VALUE) / 2, new JLabel("..."));
        labels.put(ONE_WEEK_AGO_VALUE, aWeekAgo);
        labels.put(MIN_VALUE, new JLabel("..."));

        _slider.setLabelTable(labels);

        // Without this the description would stay blank until the first slider move.
        LocalDateTime from = covertToDate(_slider.getLowerValue());
        LocalDateTime to = covertToDate(_slider.getUpperValue());
        _desc.setFromDate(from);
        _desc.setEndDate(to);
    }

    private void installSliderListener() {
        _slider.addChangeListener(e -> {
            RangeSlider s = (RangeSlider) e.getSource();

            LocalDateTime from = covertToDate(s.getLowerValue());
            LocalDateTime to = covertToDate(s.getUpperValue());
            _desc.setFromDate(from);
            _desc.setEndDate(to);
        });
    }

    private void installButtonListeners() {
        // Each click runs every registered action of that button.
        _applyButton.addActionListener(e -> _applyActions.forEach(Runnable::run));
        _cancelButton.addActionListener(e -> _cancelActions.forEach(Runnable::run));
    }

    public void addApplyAction(Runnable r) {
        _applyActions.add(r);
    }

    public void addCancelAction(Runnable r) {
        _cancelActions.add(r);
    }

    // Maps a slider value piecewise onto today, the last two days, the last week and older days;
    // the maximum value means "now" and yields null.
    private LocalDateTime covertToDate(int valueOnSlider) {
        // The top position has no fixed date; null is shown as "now" and returned to callers as
        // such.
        if (valueOnSlider == NOW_VALUE) {
            return null;
        }

        LocalTime now = LocalTime.now();

        int daysToSubtract = 0;
        int minutesToSubtract;
        // Minutes elapsed since midnight, used so the today segment ends exactly at midnight.
        int minutesOfToday = now.getHour() * 60 + now.getMinute();

        if (valueOnSlider > TODAY_VALUE) {// today, e.g. 3:45 (minutesOfToday = 225)
            // Scales the time since midnight over 48 steps: at 3:45 and value 264, 225 * 24 / 48 =
            // 112 minutes back gives 1:53, truncated to 1:30; value 240 would reach midnight.
            minutesToSubtract = minutesOfToday * (NOW_VALUE - valueOnSlider) / (NOW_VALUE - TODAY_VALUE);
        } else if (valueOnSlider > TWO_DAYS_AGO_VALUE) {// one or two days ago
            // Each step is 1440 / 48 = 30 minutes before today's midnight: 240 gives midnight
            // today, 192 midnight yesterday, and 145 gives 2850 minutes, 47.5 hours, before
            // today's midnight.
            minutesToSubtract = minutesOfToday + MINUTES_PER_DAY * (TODAY_VALUE - valueOnSlider) / (TODAY_VALUE - YESTERDAY_VALUE);
        } else if (valueOnSlider > ONE_WEEK_AGO_VALUE) {
            daysToSubtract = 2;
            // Starts at midnight two days ago and goes back 7200 / 96 = 75 minutes per step, so
            // 144 is that midnight and 96 is 3600 minutes, 2.5 days, earlier.
            minutesToSubtract = minutesOfToday + (MINUTES_PER_WEEK - MINUTES_PER_TWO_DAYS) * (TWO_DAYS_AGO_VALUE - valueOnSlider) / (TWO_DAYS_AGO_VALUE - ONE_WEEK_AGO_VALUE);
        } else {
            // Whole days only: 48 gives midnight seven days ago and 0 gives midnight 55 days ago.
            daysToSubtract = 7 + (ONE_WEEK_AGO_VALUE - valueOnSlider);
            minutesToSubtract = minutesOfToday;
        }

        LocalDateTime date = LocalDateTime.now().minus(daysToSubtract, ChronoUnit.DAYS)
            .minus(minutesToSubtract, ChronoUnit.MINUTES);

        // Half hours match the 30-minute step of the yesterday segment; the today segment's 1:53
        // becomes 1:30.
        return date.truncatedTo(MyTimeUnit.HALF_HOURS);
    }

    private int convertToValue(LocalDateTime dateTime) {
        if (dateTime == null) {
            // Mirrors covertToDate, where the top position yields null.
            return NOW_VALUE;
        }

        LocalDateTime now = LocalDateTime.now();
        LocalDateTime todayMidNight = now.truncatedTo(ChronoUnit.DAYS);
        LocalDateTime twoDaysAgo = now.minus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS);
        LocalDateTime oneWeekAgo = now.minus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS);

        long returnValue = 0; // week old
        // isAfter is strict, so a time exactly on a midnight boundary falls to the next branch,
        // which maps it to the same value, e.g. today's midnight gives 144 + 2880 * 96 / 2880 =
        // 240.
        if (dateTime.isAfter(todayMidNight)) {// today.
            // Inverse of the today branch: at 12:00 a time of 6:00 gives 240 + 360 * 48 / 720 =
            // 264.
            returnValue = TODAY_VALUE + (ChronoUnit.MINUTES.between(todayMidNight, dateTime)
                * (NOW_VALUE - TODAY_VALUE) / ChronoUnit.MINUTES.between(todayMidNight, now));
        } else if (dateTime.isAfter(twoDaysAgo)) {
            // Two days of minutes over 96 steps, so midnight yesterday, 1440 minutes in, gives 144
            // + 48 = 192.
            returnValue = TWO_DAYS_AGO_VALUE + (ChronoUnit.MINUTES.between(twoDaysAgo, dateTime)
                * (TODAY_VALUE - TWO_DAYS_AGO_VALUE) / MINUTES_PER_TWO_DAYS);
        } else if (dateTime.isAfter(oneWeekAgo)) {
            // 7200 minutes over 96 steps is 75 minutes per step, the same rate covertToDate uses.
            returnValue = ONE_WEEK_AGO_VALUE + ChronoUnit.MINUTES.between(oneWeekAgo, dateTime) * (TWO_DAYS_AGO_VALUE - ONE_WEEK_AGO_VALUE)
                / (MINUTES_PER_WEEK - MINUTES_PER_TWO_DAYS);
        } else {
            // One step per whole day before the midnight a week ago; anything more than 48 days
            // older than that is clamped to 0.
            returnValue = ONE_WEEK_AGO_VALUE - ChronoUnit.DAYS.between(dateTime, oneWeekAgo);
            returnValue = returnValue < 0 ? 0 : returnValue;
        }

        return (int) returnValue;
    }

    private String getPrefixLabelText() {
        // Used by RangeDescription as the prefix before the "from" text.
        return IntelliJStudioBundle.get("job.filter.submitTime.label");
    }

    /**
     * Makes a two-line tick label: short localized date, then today or yesterday for 0 and 1, the
     * week message for multiples of 7 (with the week count beyond 7), or the day count otherwise;
     * here it is called with 0, 1, 2 and 7.
     */
    private static MyMultiLineLabel getDateLabel(int daysFromToday) {
        LocalDateTime date = LocalDateTime.now().minus(daysFromToday, ChronoUnit.DAYS);
        return new MyMultiLineLabel(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).format(date)
            + "\n" +
            (daysFromToday == 0 ? StudioBundle.msg("time.today") :
                (daysFromToday == 1 ? StudioBundle.msg("time.yesterday") :
                    (daysFromToday % 7 == 0 ?
                        (daysFromToday == 7 ? StudioBundle.msg("time.week.ago") : StudioBundle.msg("time.week.ago", String.valueOf(daysFromToday / 7))) :
                        StudioBundle.msg("time.days.ago", String.valueOf(daysFromToday))))

            ));
    }


    @Nullable
    public LocalDateTime getLowerDateTime() {
        return covertToDate(_slider.getLowerValue());
    }

    @Nullable
    public LocalDateTime getUpperDateTime() {
        return covertToDate(_slider.getUpperValue());
    }

    /**
     * Both filter bounds become slider positions, a null bound becoming the top.
     */
    public void setRange(@NotNull JobFilter.SubmitTime submitTimeFilter) {
        _slider.setLowerValue(convertToValue(submitTimeFilter.getLowerDateTime()));
        _slider.setUpperValue(convertToValue(submitTimeFilter.getUpperDateTime()));
        _slider.updateUI();
    }

    /**
     * Shows one row of four cells: "prefix: from", the start date, "until", and the end date.
     */
    protected class RangeDescription extends JPanel {
        private MyMultiLineLabel _startLabel;
        private MyMultiLineLabel _endLabel;

        RangeDescription() {
            super(new GridBagLayout());
            initLayout();
        }

        String getFromLabelText() {
            return StudioBundle.msg("time.range.from");
        }

        String getUntilLabelText() {
            return StudioBundle.msg("time.range.until");
        }

        void setFromDate(LocalDateTime datetime) {
            setDate(datetime, _startLabel);
        }

        void setEndDate(LocalDateTime datetime) {
            setDate(datetime, _endLabel);
        }

        private void setDate(LocalDateTime dateTime, MultiLineLabel lineLabel) {
            // Null is the top slider position, shown as the "now" text; other values show the
            // medium date and medium time on two lines.
            if (dateTime == null) {
                lineLabel.setText(StudioBundle.msg("time.now"));
            } else {
                String dateStr = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(dateTime);
                String timeStr = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).format(dateTime);
                lineLabel.setText(dateStr + "\n" + timeStr);
            }
        }

        private void initLayout() {
            JLabel fromLabel = new JLabel(String.join(": ", getPrefixLabelText(), getFromLabelText()));
            add(fromLabel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, JBUI.insets(0, 2, 0, 2), 0, 0));
            _startLabel = new MyMultiLineLabel("");
            add(_startLabel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, JBUI.insets(0, 2, 0, 2), 0, 0));
            JLabel untilLabel = new JLabel(getUntilLabelText());
            add(untilLabel, new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, JBUI.insets(0, 2, 0, 2), 0, 0));
            _endLabel = new MyMultiLineLabel("");
            add(_endLabel, new GridBagConstraints(3, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, JBUI.insets(0, 2, 0, 2), 0, 0));
        }
    }

    /**
     * Unfortunately ChronoUnit does not allow to truncate to HalfHours.
     */
    public enum MyTimeUnit implements TemporalUnit {

        /**
         * 1800 seconds divides a 86400-second day evenly, 48 times, which
         * LocalDateTime.truncatedTo requires of a unit; the other three constants divide a day
         * evenly as well.
         */
        HALF_HOURS("HalfHours", Duration.ofSeconds(1800)),
        QUARTER_HOURS("QuarterHours", Duration.ofSeconds(900)),
        TEN_MINUTES("TenMinutes", Duration.ofSeconds(600)),
        TWENTY_MINUTES("TwentyMinutes", Duration.ofSeconds(1200));

        /**
         * Returned only by toString.
         */
        private final String name;
        private final Duration duration;

        MyTimeUnit(String name, Duration estimatedDuration) {
            this.name = name;
            this.duration = estimatedDuration;
        }

        @Override
        public Duration getDuration() {
            return duration;
        }

        @Override
        public boolean isDurationEstimated() {
            // Each constant has a fixed duration, so it is reported as exact.
            return false;
        }

        @Override
        public boolean isDateBased() {
            return false;
        }

        @Override
        public boolean isTimeBased() {
            // Measured in seconds rather than calendar days, so the unit is time-based and not
            // date-based.
            return true;
        }

        @Override
        public boolean isSupportedBy(Temporal temporal) {
            return temporal.isSupported(this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <R extends Temporal> R addTo(R temporal, long amount) {
            return (R) temporal.plus(amount, this);
        }

        @Override
        public long between(Temporal temporal1Inclusive, Temporal temporal2Exclusive) {
            return temporal1Inclusive.until(temporal2Exclusive, this);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

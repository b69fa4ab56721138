/*
 * Shows a non-modal progress window that a worker drives through the ProgressListener callbacks
 * and that the user can stop through Cancellable. onStep starts a run by setting the total,
 * clearing the cancel flag and starting the clock. onWarning reports each count and refreshes an
 * estimated remaining time at most once a second, and onStatus marks completion. Each callback
 * queues a runnable on the Swing event thread instead of touching components itself. cancel sets a
 * synchronized flag and passes the request on to an optional cancelTarget.
 */
package imageviewer.dialogs;

import renlador.listener.Cancellable;
import renlador.listener.ProgressListener;
import renlador.util.NumberFormatter;

import imageviewer.util.PropertiesLoader;
import imageviewer.util.SwingUtils;

import org.jdesktop.layout.GroupLayout;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog implements Cancellable, ProgressListener {

    private PropertiesLoader translator = null;
    /**
     * Passed to SwingUtils.positionDialogNear by showDialog; every constructor overwrites this
     * initial value.
     */
    private int displayMode = Integer.MAX_VALUE;
    /**
     * 0 before onStep, 1 while running and 2 after onStatus. Once the state is 2, a later onStep
     * does not reset it, so no further start or update runnables are queued.
     */
    private int progressState = 0;
    /**
     * Package-visible, like timeRemaining, progressBar, messageLabel and timeValueLabel.
     */
    int currentCount = 0, totalCount = 0;
    private long startMillis = 0, lastUpdateMillis = 0;
    private boolean cancelVisible = true, cancelled = false;
    private String message = "", cancelCaption = "";
    /**
     * An optional second Cancellable that cancel also notifies; it stays null with the first
     * constructor.
     */
    private Cancellable cancelTarget = null;
    JProgressBar progressBar;
    JLabel messageLabel;
    private JButton cancelButton;
    private JLabel timeCaptionLabel;
    JLabel timeValueLabel;
    private JLabel iconLabel;
    private JLabel pleaseWaitLabel;
    String timeRemaining = "";

    /**
     * Any Throwable thrown while storing fields or building components is caught and dropped, so a
     * failure, such as a null translator reaching initComponents, leaves a partly built dialog.
     */
    public ProgressDialog(PropertiesLoader _translator, int _displayMode, Frame _parent, String _title, String _message, boolean _cancelVisible, String _cancelCaption) {
        super(_parent, _title, false);
        try {
            translator = _translator;
            displayMode = _displayMode;
            cancelVisible = _cancelVisible;
            message = _message;
            cancelCaption = _cancelCaption;
            initComponents();
        } catch (Throwable _ex) {
        }
    }

    /**
     * Same as the first constructor, plus a cancelTarget. Passing false to super makes the dialog
     * non-modal, so showing it does not block the caller.
     */
    public ProgressDialog(PropertiesLoader _translator, int _displayMode, Frame _parent, String _title, String _message, boolean _cancelVisible, String _cancelCaption, Cancellable _cancelTarget) {
        super(_parent, _title, false);
        try {
            translator = _translator;
            displayMode = _displayMode;
            cancelVisible = _cancelVisible;
            cancelTarget = _cancelTarget;
            message = _message;
            cancelCaption = _cancelCaption;
            initComponents();
        } catch (Throwable _ex) {
        }
    }

    /**
     * Same fields as the other constructors, but the owner is a Dialog rather than a Frame.
     */
    public ProgressDialog(PropertiesLoader _translator, int _displayMode, Dialog _parent, String _title, String _message, boolean _cancelVisible, String _cancelCaption, Cancellable _cancelTarget) {
        super(_parent, _title, false);
        try {
            translator = _translator;
            displayMode = _displayMode;
            cancelVisible = _cancelVisible;
            cancelTarget = _cancelTarget;
            message = _message;
            cancelCaption = _cancelCaption;
            initComponents();
        } catch (Throwable _ex) {
        }
    }

    @Override
    public void setVisible(boolean _f) {
        super.setVisible(_f);
    }

    /**
     * Starts a run: the clock resets and timeRemaining reads '?' until the first estimate. A new
     * step also clears cancelled, so a cancel from an earlier step does not carry over.
     */
    public void onStep(int _totalCount, String _message) {
        totalCount = _totalCount;
        cancelled = false;
        startMillis = System.currentTimeMillis();
        lastUpdateMillis = startMillis;
        timeRemaining = "?";
        if (progressState != 2) {
            progressState = 1;
            SwingUtilities.invokeLater(new ProgressStartRunnable(this));
        }
    }

    /**
     * Negative counts are ignored. The estimate is recomputed only when at least 1000 ms have
     * passed since the last one, and lastUpdateMillis starts at startMillis, so the first estimate
     * appears about a second into the run.
     */
    public void onWarning(int _curCount, String _debugInfo) {
        if (_curCount < 0) return;
        currentCount = _curCount;
        long now = System.currentTimeMillis();
        if (now - lastUpdateMillis >= 1000) {
            long elapsed = now - startMillis;
            if (elapsed <= 0) timeRemaining = "?";
            else {
                // extrapolate the remaining time from the average time per item so far
                long totalWaitTimeMillis = (long) ((elapsed / ((double) _curCount)) * (totalCount - _curCount));
                // Worked example: 20000 ms elapsed at count 40 of 100 gives 20000 / 40 × 60 =
                // 30000 ms, shown as 00:00:30. A count of 0 with work left divides by zero into
                // Infinity, which casts to Long.MAX_VALUE and shows '> 24 h'. A count of 0 of 0
                // gives NaN, which casts to 0 and shows 00:00:00.
                long hours = totalWaitTimeMillis / 3600000L;
                totalWaitTimeMillis -= hours * 3600000L;
                long minutes = totalWaitTimeMillis / 60000L;
                totalWaitTimeMillis -= minutes * 60000L;
                long seconds = totalWaitTimeMillis / 1000L;
                if (hours >= 24) timeRemaining = "> 24 h";
                else {
                    timeRemaining = NumberFormatter.toPaddedDecimal((int) hours, 2) + ":" + NumberFormatter.toPaddedDecimal((int) minutes, 2) + ":" + NumberFormatter.toPaddedDecimal((int) seconds, 2);
                }
            }
            lastUpdateMillis = now;
        }
        // Display updates are queued only while running, so reports that arrive before onStep or
        // after onStatus still update the counters but not the screen.
        if (progressState == 1) SwingUtilities.invokeLater(new ProgressUpdateRunnable(this, _debugInfo));
    }

    /**
     * Forces the finished state and a zero remaining time, even if fewer items than the total were
     * reported.
     */
    public void onStatus(String _debugInfo) {
        progressState = 2;
        timeRemaining = "00:00:00";
        SwingUtilities.invokeLater(new ProgressCompleteRunnable(this));
    }

    /**
     * Synchronized together with isCancelled, so a worker thread that polls the flag sees the
     * change.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (cancelTarget != null) cancelTarget.cancel();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Positions the dialog through SwingUtils, using the displayMode given to the constructor.
     */
    synchronized final void showDialog() {
        SwingUtils.positionDialogNear(this, displayMode);
    }

    private void initComponents() {
        iconLabel = new JLabel();
        progressBar = new JProgressBar();
        messageLabel = new JLabel();
        timeCaptionLabel = new JLabel();
        timeValueLabel = new JLabel();
        cancelButton = new JButton();
        pleaseWaitLabel = new JLabel();
        // Closing from the title bar does nothing; the cancel button is the visible way to stop,
        // and cancelVisible may hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        iconLabel.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/Wait.png")));
        progressBar.setDoubleBuffered(true);
        progressBar.setStringPainted(true);
        messageLabel.setText(message);
        timeCaptionLabel.setText(translator.getString("progressFrames.timeRemainingLabel"));
        timeValueLabel.setText("?");
        cancelButton.setText(cancelCaption);
        // The button's actions go to a ProgressActionForwarder that holds this dialog.
        cancelButton.addActionListener(new ProgressActionForwarder(ProgressDialog.this));
        pleaseWaitLabel.setText(translator.getString("progressFrames.pleaseWaitLabel"));
        cancelButton.setVisible(cancelVisible);
        GroupLayout contentLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(contentLayout);
        {
            // The progress bar prefers 333 px and stretches with the dialog. The message, the bar
            // and the wait/time row stack beside the icon, and the cancel button sits on its own
            // row below.
            contentLayout.setHorizontalGroup(contentLayout.createParallelGroup(1)
                    .add(contentLayout.createSequentialGroup().addContainerGap()
                    .add(contentLayout.createParallelGroup(1)
                    .add(contentLayout.createSequentialGroup().add(iconLabel).add(10, 10, 10)
                    .add(contentLayout.createParallelGroup(1).add(contentLayout.createSequentialGroup().add(messageLabel).addContainerGap())
                    .add(contentLayout.createSequentialGroup().add(contentLayout.createParallelGroup(1).add(2, progressBar, -1, 333, Short.MAX_VALUE).add(contentLayout.createSequentialGroup().add(pleaseWaitLabel).add(18, 18, 18).add(timeCaptionLabel).addPreferredGap(0).add(timeValueLabel))).addContainerGap())))
                    .add(2, contentLayout.createSequentialGroup().add(cancelButton).addContainerGap()))));
        }
        contentLayout.setVerticalGroup(contentLayout.createParallelGroup(1)
                .add(contentLayout.createSequentialGroup().addContainerGap().add(contentLayout.createParallelGroup(1).add(iconLabel).add(contentLayout.createSequentialGroup().add(messageLabel).addPreferredGap(0).add(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(0).add(contentLayout.createParallelGroup(3).add(pleaseWaitLabel).add(timeCaptionLabel).add(timeValueLabel))))
                .addPreferredGap(0, 25, Short.MAX_VALUE).add(cancelButton).addContainerGap()));
        pack();
    }

    /**
     * Routes the cancel action through cancel, so the flag and the cancelTarget forwarding share
     * one synchronized path.
     */
    void onCancelClicked(ActionEvent evt) {
        cancel();
    }
}

/*
 * Lets the user type a URL, checks that the URL can be opened, and then hands it to a background
 * scanner for loading. Both constructors build the same components in buildLayout and make OK the
 * default button, so Enter and the OK click both reach loadFromUrl through actionPerformed.
 * loadFromUrl reads and saves the entry, wraps it with a configured prefix and suffix when it
 * lacks an http, https or ftp scheme, and opens it over FTP or URLConnection as a test. The test
 * connection is closed again, and only on success is a FileSetScanner thread started and the
 * dialog disposed.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.net.UrlDownloader;
import imageviewer.util.AppInfo;
import imageviewer.util.FileSetScanner;
import imageviewer.util.SwingUtils;

import renlador.ftp.FtpClient;
import renlador.util.NamedVectorList;

import org.jdesktop.layout.GroupLayout;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class is a dialog to allow user to enter a url and view an image from
 * the url
 */
public class LoadFromUrlDialog extends JDialog implements ActionListener {

   /**
    * Supplies the localized messages, the dialog style and the mutable settings that this dialog
    * reads and writes. It is set before buildLayout runs, which depends on it.
    */
   private ImageViewer imageViewer = null;

   /**
    * The dialog constructor
    */
   public LoadFromUrlDialog(ImageViewer viewer, Frame parentFrame, boolean modal) {
      super(parentFrame, modal);
      imageViewer = viewer;
      buildLayout();
      // buildLayout must run first because it creates okButton. With OK as the root pane's default
      // button, pressing Enter in the URL field fires the same handler as clicking OK.
      getRootPane().setDefaultButton(okButton);
      SwingUtils.positionDialogNear(this, imageViewer.appConfig.dialogStyle);
   }

   public LoadFromUrlDialog(ImageViewer viewer, boolean modal) {
      // The owner is the window that holds the viewer's applet; that window must be a Frame for
      // this cast to succeed.
      super((Frame)SwingUtilities.getWindowAncestor(viewer.applet), modal);
      imageViewer = viewer;
      buildLayout();
      getRootPane().setDefaultButton(okButton);
      SwingUtils.positionDialogNear(this, imageViewer.appConfig.dialogStyle);
   }

   /************************************************************************************************
    * Dialog layout
    ***********************************************************************************************/

   private void buildLayout() {
      inputPanel = new JPanel();
      urlLabel = new JLabel();
      urlField = new JTextField();
      cancelButton = new JButton();
      okButton = new JButton();

      // Closing the window from its title bar disposes it, which has the same effect as the Cancel
      // button's closeDialog.
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      setTitle(imageViewer.appConfig.messages.getString("loadFromURLFrame.frameTitle"));
      setResizable(false);
      inputPanel.setBorder(BorderFactory.createTitledBorder(imageViewer.appConfig.messages.getString("loadFromURLFrame.frameTitle")));
      Font tFont = urlLabel.getFont();
      urlLabel.setFont(tFont.deriveFont(tFont.getStyle() | Font.BOLD));
      urlLabel.setText(imageViewer.appConfig.messages.getString("loadFromURLFrame.urlLabel"));
      // The field starts with the last URL entered, as saved by loadFromUrl, so a repeated load
      // can reuse or edit it.
      urlField.setText(imageViewer.settings.defaultLoadUrl);
      cancelButton.setText(imageViewer.appConfig.messages.getString("frame.generic.cancelCaption"));
      cancelButton.setMargin(new Insets(0, 14, 0, 14));
      cancelButton.addActionListener(this);
      okButton.setText(imageViewer.appConfig.messages.getString("frame.generic.okCaption"));
      okButton.setMargin(new Insets(0, 14, 0, 14));
      okButton.addActionListener(this);

      // inputPanel layout:
      GroupLayout l2 = new GroupLayout(inputPanel);
      inputPanel.setLayout(l2);
      // Horizontally, the label, the URL field and the OK/Cancel row share one column between the
      // container gaps.
      l2.setHorizontalGroup(l2.createParallelGroup(1)
            .add(l2.createSequentialGroup()
                  .addContainerGap()
                  .add(l2.createParallelGroup(1)
                        .add(urlField,-1,421,32767)
                        .add(urlLabel)
                        .add(2,l2.createSequentialGroup()
                              .add(okButton)
                              .addPreferredGap(0)
                              .add(cancelButton)))
                  .addContainerGap())); 
      // Links the two buttons' sizes so that OK and Cancel match despite different caption
      // lengths; the second linkSize call below does the same for the other axis.
      l2.linkSize(new Component[]{cancelButton, okButton}, 1);
      // Vertically, the label sits above the field, which sits above the button row.
      l2.setVerticalGroup(l2.createParallelGroup(1)
            .add(l2.createSequentialGroup()
                  .add(urlLabel)
                  .addPreferredGap(0)
                  .add(urlField,-2,-1,-2)
                  .addPreferredGap(1)
                  .add(l2.createParallelGroup(3)
                        .add(cancelButton)
                        .add(okButton))
                  .addContainerGap(-1, 32767))); 
      l2.linkSize(new Component[]{cancelButton, okButton}, 2);
      
      // dialog layout:
      GroupLayout l = new GroupLayout(getContentPane());
      getContentPane().setLayout(l);
      l.setHorizontalGroup(l.createParallelGroup(1)
            .add(inputPanel,-2,-1,-2));
      l.setVerticalGroup(l.createParallelGroup(1)
            .add(inputPanel,-2,-1,-2));

      // pack sizes the non-resizable dialog from the layout's preferred sizes, so it must come
      // after every component has been added.
      pack();
   }

   /************************************************************************************************
    * Component Handlers
    ***********************************************************************************************/

   public void actionPerformed(ActionEvent e) {
      // Both buttons share this listener, so the event source decides the action; events from any
      // other source are ignored.
      if(e.getSource() == cancelButton) {
         closeDialog(e); // close the dialog box
      }
      else if(e.getSource() == okButton) {
         loadFromUrl(e); // load from the URL
      }
   }

   /**
    * Load images from the url
    */
   private void loadFromUrl(ActionEvent e) {
      // When this check returns false, the click does nothing and the dialog stays open.
      if(!AppInfo.checkDemoExpired(imageViewer))
         return;
      String url = urlField.getText().trim();
      // The entry is saved before any prefix or suffix is added, so the next dialog shows it
      // exactly as typed, only trimmed.
      imageViewer.settings.defaultLoadUrl = url;
      // without a known protocol, wrap the entry in the configured prefix and suffix
      if ((!url.toLowerCase().startsWith("http://")) && !url.toLowerCase().startsWith("https://") && !url.toLowerCase().startsWith("ftp://")) {
         url = imageViewer.settings.autoPrependUrlPrefix + url + imageViewer.settings.autoAppendUrlSuffix;
      }

      // Try to connect to the URL
      InputStream urlIn = null;
      URLConnection connection = null;
      FtpClient ftp = null;
      URL parsedUrl = null;

      try {
         // A malformed URL, including one with an unknown scheme, shows an error and returns
         // without disposing, so the user can correct the entry.
         parsedUrl = new URL(url);
      }
      catch (Exception ex) {
         // invalid URL was entered
         SwingUtils.showMessageDialog(imageViewer.getParentComponent(), imageViewer.appConfig.messages.getString("err.dlg.urlFormatErr.msg"), imageViewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, imageViewer.appConfig.dialogStyle);
         return;
      }

      try {
         // Determine if a FTP or HTTP connection is to be opened
         if(parsedUrl.getProtocol().equalsIgnoreCase("FTP")) {
            // For FTP, the user info is split on ':' into name and password, and missing parts
            // fall back to an anonymous login; for example, 'bob' alone gives user bob with the
            // default password.
            ftp = new FtpClient();

            String userPassword = parsedUrl.getUserInfo();
            StringTokenizer tokenizer = new StringTokenizer(userPassword == null ? "" : userPassword, ":");
            String username = "anonymous";
            String password = "anonymous@anonymous.com";
            if(tokenizer.hasMoreTokens()) {
               username = tokenizer.nextToken();
            }
            if(tokenizer.hasMoreTokens()) {
               password = tokenizer.nextToken();
            }

            // getPort returns -1 when the URL names no port, and in that case setPort is skipped.
            if(parsedUrl.getPort() != -1) {
               ftp.setPort(parsedUrl.getPort());
            }
            ftp.login(parsedUrl.getHost(), username, password);
            // Retrieving the path only proves the file can be opened; the stream is never read
            // here and is closed below.
            urlIn = ftp.retrieve(parsedUrl.getPath());
         }
         else {
            connection = parsedUrl.openConnection();
            // getInputStream performs the actual request, so a missing resource or a refused
            // connection fails here rather than in openConnection.
            urlIn = connection.getInputStream();
         }
      }
      catch (Exception er) {
         // Any failure while connecting, logging in or retrieving lands here. Whatever was opened
         // is released, with each close wrapped so that one failure cannot skip the rest, then an
         // error is shown and the dialog stays open for another try.
         er.printStackTrace();
         
         // the URL could not be opened
         if (ftp != null) {
            try {
               ftp.closeDataStream();
               ftp.disconnect();
            }
            catch (Exception er2) {}

            ftp = null;
         }
         
         if (urlIn != null) {
            try {
               urlIn.close();
            }
            catch (Exception er2) {}
         }
         UrlDownloader.disconnectQuietly(connection);
         connection = null;

         SwingUtils.showMessageDialog(imageViewer.getParentComponent(),
                                      imageViewer.appConfig.messages.getString("err.dlg.urlFileDoesNotExistErr.msg"), imageViewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
                                      imageViewer.appConfig.dialogStyle);
         return;
      }

      // Close the test connection, then load the image
      if (ftp != null) {
         // The test connection and stream are released here, and nothing read from them is kept;
         // the scanner below is given only the URL string.
         try {
            ftp.closeDataStream();
            
            ftp.disconnect();
         }
         catch (Exception e2) {}

         ftp = null;
      }

      if (urlIn != null) {
         try {
            urlIn.close();
         }
         catch (Exception e2) {}
      }

      UrlDownloader.disconnectQuietly(connection);
      connection = null;

      // The scanner receives a one-entry file set holding the final, possibly wrapped, URL.
      NamedVectorList remoteFileSet = new NamedVectorList("Remote fileset");
      remoteFileSet.add(url, null);

      FileSetScanner fileSetScanner = new FileSetScanner(imageViewer, remoteFileSet, true, "LoadFromURL");
      // Scanning runs on its own thread, so this handler returns at once and the dialog can be
      // disposed immediately.
      Thread scanThread = new Thread(fileSetScanner);
      scanThread.setPriority(Thread.NORM_PRIORITY);
      scanThread.start();

      // Close this dialog
      dispose();
   }

   /**
    * Cancel only disposes; settings.defaultLoadUrl stays unchanged because only loadFromUrl writes
    * it.
    */
   private void closeDialog(ActionEvent e) {
      dispose();
   }

   // Dialog Contents
   private JButton cancelButton;
   /**
    * These are created in buildLayout, so they are null until a constructor has called it.
    */
   private JButton okButton;
   private JLabel urlLabel;
   private JPanel inputPanel;
   private JTextField urlField;

} // class LoadFromUrlDialog

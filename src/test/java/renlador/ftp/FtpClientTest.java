package renlador.ftp;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renlador.DicomParseTest;

public class FtpClientTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private FtpServer server;
   private FtpClient client = new FtpClient();

   /** Starts an FTP server on a free port whose user "viewer" (password "secret") has the folder as home. */
   public static FtpServer startFtpServer(File home) throws Exception
   {
      // Shared by other tests through port(server), so the listener must keep the name "default".
      FtpServerFactory serverFactory = new FtpServerFactory();
      ListenerFactory listenerFactory = new ListenerFactory();
      // Port 0 lets the system choose a free port, so tests never clash on a fixed one;
      // port(server) reads the real one back.
      listenerFactory.setPort(0);
      serverFactory.addListener("default", listenerFactory.createListener());

      UserManager users = new PropertiesUserManagerFactory().createUserManager();
      BaseUser user = new BaseUser();
      user.setName("viewer");
      user.setPassword("secret");
      user.setHomeDirectory(home.getPath());
      users.save(user);
      serverFactory.setUserManager(users);

      FtpServer started = serverFactory.createServer();
      started.start();
      return started;
   }

   /** The port a server of startFtpServer listens on. */
   public static int port(FtpServer server)
   {
      // The cast reaches the listener, whose port is the bound one only once start() has run.
      return ((DefaultFtpServer)server).getListener("default").getPort();
   }

   @Before
   public void startServer() throws Exception
   {
      server = startFtpServer(folder.getRoot());
      // The client's port can only be set after the server has started and bound its port.
      client.setPort(port(server));
   }

   @After
   public void stopServer()
   {
      server.stop();
   }

   @Test
   public void downloadsAFileInBinaryMode() throws Exception
   {
      byte[] expected = Files.readAllBytes(DicomParseTest.resource("ct-explicit-le.dcm").toPath());
      Files.write(new File(folder.getRoot(), "ct.dcm").toPath(), expected);

      client.login("localhost", "viewer", "secret");
      InputStream input = client.retrieve("/ct.dcm");
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      // The data stream ends with -1 when the server closes the data connection after the whole
      // file.
      for (int n; (n = input.read(buffer)) != -1; )
         received.write(buffer, 0, n);
      // closeDataStream comes before disconnect so that the transfer's final reply is consumed.
      client.closeDataStream();
      client.disconnect();

      assertArrayEquals(expected, received.toByteArray());
   }

   /** The transfer's final reply is read on closeDataStream, so the next command gets its own. */
   @Test(timeout = 20000)
   public void retrievesTwiceOnOneConnection() throws Exception
   {
      byte[] expected = Files.readAllBytes(DicomParseTest.resource("ct-explicit-le.dcm").toPath());
      Files.write(new File(folder.getRoot(), "ct.dcm").toPath(), expected);

      client.login("localhost", "viewer", "secret");
      for (int i = 0; i < 2; i++)
      {
         InputStream input = client.retrieve("/ct.dcm");
         ByteArrayOutputStream received = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         for (int n; (n = input.read(buffer)) != -1; )
            received.write(buffer, 0, n);
         client.closeDataStream();

         assertArrayEquals("retrieve " + (i + 1), expected, received.toByteArray());
      }
      client.disconnect();
   }

   @Test(expected = FtpException.class)
   public void wrongPasswordIsRefused() throws Exception
   {
      // A refused login must throw FtpException, not return quietly.
      client.login("localhost", "viewer", "wrong");
   }
}

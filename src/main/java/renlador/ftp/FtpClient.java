package renlador.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Minimal FTP client over a text control connection in US-ASCII, with passive or active data
 * connections; public calls are serialized through acquire and release.
 */
public class FtpClient
{
  private final String asciiType    = "A";
  private final String imageType    = "I";
  private final String charsetName  = "US-ASCII";

  private final FtpReplyBundle replyBundle = new FtpReplyBundle();

  private String account    = "";
  private String host       = "";
  private String user       = "";
  private String replyText  = "";
  private String reply      = "";

  private Socket       socket;
  private BufferedReader reader;
  private PrintWriter    writer;

  private int port = 21; // default FTP port
  private boolean passiveMode = true;

  private Socket dataSocket = null;
  private InputStream dataStream = null;

  /**
   * Zero-length array used only as a monitor for the waiters queue.
   */
  private int[] lock = new int[0];

  /**
   * Waiting threads spin on the head of waiters; release sets busy to true, never false,
   * so waiting depends on being first in the queue.
   */
  private boolean busy = false;

  private Vector waiters = new Vector();

  private final boolean verbose = false;


  //-----------------------------------------------------------------------------
  // Instance methods
  //-----------------------------------------------------------------------------

  //------------------------------------------------------------------
  public void login(String host, String user, String password)
    throws FtpException, IOException
  {
    connect(host, user, password, "");
  }

  //------------------------------------------------------------------
  public void connect(String host, String user, String password, String account)
    throws FtpException, IOException
  {
    // connect sets host, user and account before the lock block's try, so an exception there skips
    // release and leaves the caller in the queue.
    acquire();

      setHost(host);

      setUser(user);

      setAccount(account);

      try
      {
        socket = new Socket(host, port);

        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charsetName));

        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), charsetName), true);

        checkReply("FTP_INIT");

        authenticate(user, password, account);
      }
      finally
      {
        release();
      }
  }


  //------------------------------------------------------------------
  public void disconnect()
    throws IOException
  {
    acquire();

      try
      {
        closeConnection();

        setHost("");
        setUser("");
        setAccount("");
      }
      finally
      {
        release();
      }
  }


  //------------------------------------------------------------------
  public InputStream retrieve(String srcFile) throws FtpException, IOException
  {
    // Returns null when there is no control connection rather than throwing.
    if (writer == null) return null;

    dataStream = null;

    acquire();

      try
      {
        setTransferType(false);

        // Open the download socket
        dataSocket = null;

        // Image (binary) type is set first so the retrieved bytes arrive unaltered; the caller
        // must close the stream with closeDataStream.
        dataSocket = openDataConnection("RETR ", srcFile, 0);

        dataStream = dataSocket.getInputStream();
      }
      finally
      {
        release();
      }

    return dataStream;
  }

  //------------------------------------------------------------------
  public void closeDataStream() throws IOException
  {
    // Must follow a successful retrieve, otherwise the fields are null.
    dataStream.close();

    dataSocket.close();

    // Read the final reply of the transfer so the next command gets its own reply. Only a
    // preliminary (class 1) reply to RETR has a final reply still to come.
    if (getReplyClass(reply).equals("1"))
    {
      String line;
      do
      {
        line = reader.readLine();
      }
      while (line != null && isContinuationLine(line));

      setReply(line);
    }
  }


  //------------------------------------------------------------------
  private void closeConnection()
    throws IOException
  {
    // Fields are cleared after closing so sendCommandWithArg treats the client as disconnected.
    reader.close();

    writer.close();

    socket.close();

    reader = null;

    writer = null;

    socket = null;
  }


  //------------------------------------------------------------------
  private String getReplyClass(String reply)
  {
    // Returns "0" for a null, empty or non-1..5 first digit, which matches no entry in the reply
    // bundle.
    String result = "0";

    if (reply != null && reply.length() > 0)
    {
      String replyClass = reply.substring(0, 1);

      if (replyClass.equals("1") ||
          replyClass.equals("2") ||
          replyClass.equals("3") ||
          replyClass.equals("4") ||
          replyClass.equals("5"))
      {
        result = replyClass;
      }
    }
    return result;
  }


  //------------------------------------------------------------------
  private void checkReply(String command)
    throws FtpException, IOException
  {
    String reply = "";
    String replyText = "";

    java.util.ResourceBundle bundle = null;

    // Lines are read until one of the form "ddd " appears; earlier lines form the reply text. A
    // null from end of stream counts as continuation, so a closed connection makes readLine keep
    // returning null and this loop never ends.
    while (true)
    {
      reply = reader.readLine();

      if (!isContinuationLine(reply)) break;

      replyText = replyText.concat(reply).concat("\n");
    }

    setReplyText(replyText);
    setReply(reply);

    reply = getReplyClass(reply);

    try
    {
      bundle = replyBundle;

      // The command string, including its trailing space, is the bundle key; e.g. "USER " accepts
      // classes 3 or 2.
      String[] validReplies = bundle.getStringArray(command);

      boolean valid = false;

      for (int ii = 0; ii < validReplies.length; ii++)
      {
        if (reply.equals(validReplies[ii]))
        {
          valid = true;
          break;
        }
      }

      if (!valid)
      {
        throw new FtpException(this.reply);
      }
    }
    catch (MissingResourceException e)
    {
      throw new FtpException("Valid reply for command '" + command + "' not found in reply resource bundle");
    }
  }


  //------------------------------------------------------------------
  private void authenticate(String user, String password, String account)
    throws FtpException, IOException
  {
    sendCommandWithArg("USER ", user);

    // A class-2 reply to USER means no password is needed; otherwise PASS is sent and ACCT follows
    // only when PASS did not complete.
    if (getReplyClass(reply).equals("2"))
    {
      return;
    }
    else
    {
      sendCommandWithArg("PASS ", password);

      if (getReplyClass(reply).equals("2"))
      {
        return;
      }
    }

    sendCommandWithArg("ACCT ", account);

    return;
  }


  //------------------------------------------------------------------
  private void sendCommand(String cmd) throws FtpException, IOException
  {
    sendCommandWithArg(cmd, "");
  }


  //------------------------------------------------------------------
  private void sendCommandWithArg(String cmd, String param)
    throws FtpException, IOException
  {
    // Silently does nothing when not connected, so no reply is checked.
    if (writer == null) return;

    writer.print(cmd + param + "\r\n");

    writer.flush();

    checkReply(cmd);
  }


  //------------------------------------------------------------------
  private Socket openDataConnection(String command, String arg, long position)
    throws FtpException, IOException
  {
    // Establish a TCP connection to transfer data
    Socket dataConnection = null;

    ServerSocket dataServer = null;

    if (passiveMode)
    {
      dataConnection = openPassiveSocket();
    }
    else
    {
      dataServer = openActiveSocket();
    }

    // If the position isn't zero, submit a REST command
    // to instruct the server to restart the transfer
    if (position > 0)
    {
      sendCommandWithArg("REST ", Long.toString(position));
    }

    // Send the specified command
    sendCommandWithArg(command, arg);

    // In active mode the server connects to us, rather than
    // the other way around. To "accept" this connection, call
    // accept on the ServerSocket and get the Socket that
    // represents the connection.
    if (!passiveMode)
    {
      // In active mode the server connects only after the transfer command, so accept must come
      // after sending it.
      dataConnection = dataServer.accept();

      dataServer.close();
    }

    return dataConnection;
  }


  //------------------------------------------------------------------
  private Socket openPassiveSocket()
    throws FtpException, IOException
  {
    int    dataPort = 0;

    sendCommand("PASV");

    // Parse the host:port info from the returned message
    // which will probably look like
    // Entering Passive Mode (h1,h2,h3,h4,p1,p2)
    String[]       info;
    StringTokenizer st;

    info = new String[6];

    // Message contains only bytes in parentheses
    reply = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')'));

    st = new StringTokenizer(reply, ",");

    for (int i = 0; i < info.length; ++i)
    {
      info[i] = st.nextToken();
    }

    // Assemble the port number from the parsed components;
    // the data connection goes to the host of the control connection
    dataPort = (Integer.parseInt(info[4]) << 8) +
                Integer.parseInt(info[5]);

    // Establish a TCP connection to transfer data
    return new Socket(socket.getInetAddress(), dataPort);
  }

  //------------------------------------------------------------------
  private ServerSocket openActiveSocket()
    throws FtpException, IOException
  {
    int[] ip = new int[6];

    // Get our own host address
    String address = socket.getLocalAddress().getHostAddress();

    StringTokenizer st = new StringTokenizer(address, ".");

    // Assumes a dotted IPv4 local address; an IPv6 address would fail to parse.
    for (int i = 0; i < 4; i++)
    {
      ip[i] = Integer.parseInt(st.nextToken());
    }

    ServerSocket dataServer = new ServerSocket(0); // binds to an available system assigned port

    int port = dataServer.getLocalPort();

    // Port split into high and low bytes; port 5001 gives 19 and 137.
    ip[4] = (port & 0xff00) >> 8; // big endian

    ip[5] = port & 0x00ff;

    String args = "";

    for (int j = 0; j < ip.length; j++)
    {
      args = args.concat(String.valueOf(ip[j]));

      if (j < ip.length-1)
        args = args.concat(",");
    }

    sendCommandWithArg("PORT ", args);

    return dataServer;
  }


  //------------------------------------------------------------------
  private void setReply(String reply)
  {
    this.reply = reply;
  }


  //------------------------------------------------------------------
  private void setReplyText(String replyText)
  {
    this.replyText = replyText;
  }


  //------------------------------------------------------------------
  private void setAccount(String account)
  {
    this.account = account;
  }


  //------------------------------------------------------------------
  private void setHost(String host)
  {
    this.host = host;
  }


  //------------------------------------------------------------------
  public void setPort(int port)
  {
    this.port = port;
  }


  //------------------------------------------------------------------
  //
  //  This function sets whether connection is in ascii or binary mode
  //
  //  Input:
  //    flag : if true, set Ascii mode, else Image mode
  //
  //------------------------------------------------------------------
  private void setTransferType(boolean flag)
    throws FtpException, IOException
  {
    if (flag)
      sendCommandWithArg("TYPE ", asciiType);
    else
      sendCommandWithArg("TYPE ", imageType);

    return;
  }


  //------------------------------------------------------------------
  private void setUser(String user)
  {
    this.user = user;
  }


  //------------------------------------------------------------------
  //
  //  This function tests whether a reply line is not yet the final
  //  line of a reply
  //
  //  Input:
  //    line  : a reply string acquired during a checkReply call
  //
  //  Output:
  //    false if the line has the form of a final reply line
  //
  //------------------------------------------------------------------
  private boolean isContinuationLine(String line)
  {
    boolean result = true; // assume first case, reply not final

    if (line == null)
    {
      return result;
    }
    else if (line.length() > 3)
    {
      // A final line has three digits then a space, e.g. "226 Done"; "226-..." continues.
      if (line.charAt(3) == ' ' &&
          Character.isDigit(line.charAt(0)) &&
          Character.isDigit(line.charAt(1)) &&
          Character.isDigit(line.charAt(2)))
      {
        result = false;
      }
    }

    return result;
  }


  //------------------------------------------------------------------
  private void acquire()
  {
    // The calling thread joins the queue under the lock; an interrupt returns without setting busy
    // but leaves the thread queued.
    Thread currentThread = Thread.currentThread();

    synchronized (lock)
    {
      waiters.addElement(currentThread);
    }

    try
    {
      while (!waiters.elementAt(0).equals(currentThread))
      {
        Thread.sleep(10);
      }
    }
    catch (java.lang.InterruptedException e)
    {
      return;
    }

    busy = true;
  }


  //------------------------------------------------------------------
  private void release()
  {
    synchronized (lock)
    {
      // Removes the queue head, assuming the releasing thread is first.
      waiters.removeElementAt(0);
    }

    busy = true;
  }

}

/*
 * Checked exception that the FTP client throws with a message, such as the raw server reply line
 * its command rejected.
 */
package renlador.ftp;

public class FtpException extends Exception
{

  //-----------------------------------------------------------------------------
  // Instance methods
  //-----------------------------------------------------------------------------

  //------------------------------------------------------------------
  public FtpException(String msg)
  {
    super(msg);
  }

}

/*
 * Maps each FTP command string, exactly as the client sends it, to the reply classes that count as
 * success for it. A reply class is the first digit of the reply code. Keys for commands that take
 * an argument end in a space, such as "RETR ", so a lookup must use that spelling. For RETR, a
 * "150" reply has class "1", which is listed and accepted, while a "550" reply has class "5" and
 * is rejected.
 */
package renlador.ftp;

import java.util.ListResourceBundle;

//------------------------------------------------------------------
class FtpReplyBundle extends ListResourceBundle
{
  //------------------------------------------------------------------
  //  Legal categories:
  //  1 = pre-liminary
  //  2 = completion
  //  3 = intermediate
  //  4 = transient negative completion
  //  5 = permanent negative completion
  //
  //------------------------------------------------------------------
  static final Object[][] contents =
  {
    {"FTP_INIT", new String[]{"2"}}, // listen for 2 only
    {"ACCT ", new String[]{"2"}},
    {"APPE ", new String[]{"1", "2"}},
    {"CDUP", new String[]{"2"}},
    {"CWD ", new String[]{"2"}},
    {"DELE ", new String[]{"2"}},
    {"LIST", new String[]{"1", "2"}},
    {"MKD ", new String[]{"2"}},
    {"PASV", new String[]{"2"}},
    {"PASS ", new String[]{"2", "3"}},
    {"PORT ", new String[]{"2"}},
    {"PWD", new String[]{"2"}},
    {"QUIT", new String[]{"2"}},
    {"RETR ", new String[]{"1", "2"}},
    {"RNFR ", new String[]{"3"}},
    {"RNTO ", new String[]{"2"}},
    {"REST ", new String[]{"3"}},
    {"RMD ", new String[]{"2"}},
    {"SITE ", new String[]{"2"}},
    {"STOR ", new String[]{"1", "2"}},
    {"SYST", new String[]{"2"}},
    {"TYPE ", new String[]{"2"}},
    {"USER ", new String[]{"3", "2"}},
  };

  //------------------------------------------------------------------
  @Override
  public Object[][] getContents()
  {
    // Returns the shared static table itself, from which ListResourceBundle builds its key lookup,
    // so every row must be a key paired with a String array.
    return contents;
  }

}

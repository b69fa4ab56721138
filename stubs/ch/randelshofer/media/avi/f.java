// Stand-in for the video format enum (VideoFormat) of the Randelshofer AVI writer, which no package
// registry serves. The code names it by its obfuscated letter and uses only JPG (Motion-JPEG).
package ch.randelshofer.media.avi;

public enum f
{
   JPG
}

// Stand-in for Sun's JAI Image I/O com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam, which
// no package registry serves. It is jai-imageio-jpeg2000's J2KImageWriteParam under the old name, so
// the JPEG 2000 writer takes its settings (lossless, filter, encoding rate) as its own.
package com.sun.media.imageio.plugins.jpeg2000;

import java.util.Locale;

public class J2KImageWriteParam extends com.github.jaiimageio.jpeg2000.J2KImageWriteParam
{
   public J2KImageWriteParam(Locale locale)
   {
      super(locale);
   }
}

// Stand-in for Sun's JAI Image I/O JPEG 2000 writer service: registers the writer above for "JPEG2000"
// (listed in META-INF/services/javax.imageio.spi.ImageWriterSpi).
package com.sun.media.imageioimpl.plugins.jpeg2000;

import javax.imageio.ImageWriter;

public class J2KImageWriterSpi extends com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi
{
   public ImageWriter createWriterInstance(Object extension)
   {
      return new J2KImageWriter(this);
   }
}

// Stand-in for Sun's JAI Image I/O JPEG 2000 writer, which no package registry serves: jai-imageio-jpeg2000's
// writer under the old name, whose default param is the old-named J2KImageWriteParam the export casts to.
package com.sun.media.imageioimpl.plugins.jpeg2000;

import com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam;
import javax.imageio.ImageWriteParam;
import javax.imageio.spi.ImageWriterSpi;

public class J2KImageWriter extends com.github.jaiimageio.jpeg2000.impl.J2KImageWriter
{
   public J2KImageWriter(ImageWriterSpi spi)
   {
      super(spi);
   }

   public ImageWriteParam getDefaultWriteParam()
   {
      return new J2KImageWriteParam(getLocale());
   }
}

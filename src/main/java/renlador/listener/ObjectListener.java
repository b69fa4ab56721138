/*
 * Callback contract receiving a loaded DicomObject dataset or a DicomFrame image.
 */
package renlador.listener;

import renlador.DicomObject;
import renlador.images.DicomFrame;

public interface ObjectListener
{
  public void onDatasetLoaded(DicomObject obj);
  public void onImageLoaded(DicomFrame frame);
}

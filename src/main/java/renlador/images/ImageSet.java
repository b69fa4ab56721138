/*
 * Keeps an ordered list of DicomObject entries built from files, together with view flags and the
 * series and study UIDs taken from the last record added under a series.
 */
package renlador.images;

import renlador.DicomObject;
import renlador.model.DicomRecord;
import renlador.model.SeriesNode;
import renlador.model.StudyNode;

import java.util.Vector;

public class ImageSet {
      /**
       * Holds entries in insertion order; addImage stores only DicomObject, which getEntry casts
       * back.
       */
      private Vector images     = new Vector();
      private String source     = "";
      private boolean visible   = false;
      private boolean selected  = false;
      private boolean inverted  = false;
      private boolean loaded    = false;
      private boolean locked    = false;
      private boolean hidden    = false;
      private boolean archived  = false;
      /**
       * value holds a study UID and kind a series UID once addImage finds them; setKind can
       * overwrite kind.
       */
      private String value      = "";
      private String kind       = "";
      private int  index        = -1;

      public ImageSet(String source){
        this.source = source;
      }

      public int getSize(){
        return images.size();
      }
      public DicomObject getEntry(int i){
        return (DicomObject)images.elementAt(i);
      }
      /**
       * Builds a DicomObject from the file, stamps it with the given SOP class UID, instance UID
       * and record, then appends it. A record under a series replaces kind, and also value when a
       * study sits above; an exception is printed and nothing is added.
       */
      public void addImage(String file, String sourceClass,String sourceUid, DicomRecord item)
                    {
       DicomObject entry;
       try{
         entry = new DicomObject(file,true);
         entry.setSopClassUid(sourceClass);
         entry.setSopInstanceUid(sourceUid);
         entry.setDataset(item);

         if(item != null && item.getParent() != null && item.getParent() instanceof SeriesNode){
           SeriesNode series = (SeriesNode)item.getParent();
           kind = series.getSeriesUid();
           if(series.getParent() != null && series.getParent() instanceof StudyNode){
             value = ((StudyNode)series.getParent()).getStudyUid();
             }
         }
         ((Vector)images).addElement(entry);
       }
       catch(Exception r){
         r.printStackTrace();
       }
      }
      public void setKind(String value){
        kind = value;
      }
      public boolean isVisible(){
        return visible;
      }
      public boolean isSelected(){
        return selected;
      }
      public boolean isLoaded(){
        return loaded;
      }
      public boolean isLocked(){
        return locked;
      }
      public boolean isHidden(){
        return hidden;
      }
      public void setVisible(boolean value){
        visible = value;
      }
      public void setSelected(boolean value){
       selected = value;
      }
      public void setInverted(boolean value){
       inverted = value;
      }
      public void setLoaded(boolean value){
        loaded = value;
      }
      public void setLocked(boolean value){
        locked = value;
      }
      public void setHidden(boolean value){
        hidden = value;
      }
      public void setArchived(boolean value){
        archived = value;
      }

      /**
       * Counts sets with none of visible, selected, loaded, locked or hidden set; inverted and
       * archived are ignored. Three sets with one loaded give 2. Every element must be an
       * ImageSet, or the cast throws.
       */
      public static int countUnmarked(Vector entries){
        int score = 0;
        for(int j=0;j<entries.size();j++){
          ImageSet set = (ImageSet)entries.elementAt(j);
          if(set.isVisible() || set.isSelected()
            || set.isLoaded() || set.isLocked() || set.isHidden()){
            //do nothing.
          }
          else score++;
        }
        return score;
      }

}

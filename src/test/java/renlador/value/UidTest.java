/*
 * Sets a known UID root and generates two UIDs. Each must be the root followed by a dot and a
 * number with no leading zero, the two must differ, and UidValue must accept one of them. The
 * earlier root is then restored.
 */
package renlador.value;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renlador.AppPaths;

public class UidTest {

   @Test
   public void generatedUidsAreUniqueValidAndUnderTheRoot()
   {
      String previous = AppPaths.uidPrefix();
      AppPaths.setUidRoot("1.2.826.0.1.3680043.9.7");
      try
      {
         String first = UidValue.generateUid();
         String second = UidValue.generateUid();

         assertTrue(first, first.matches("1\\.2\\.826\\.0\\.1\\.3680043\\.9\\.7\\.[1-9][0-9]*"));
         assertNotEquals(first, second);
         assertTrue(new UidValue().setValue(second));
      }
      finally
      {
         AppPaths.setUidRoot(previous.substring(0, previous.length() - 1));
      }
   }
}

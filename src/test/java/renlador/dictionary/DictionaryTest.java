package renlador.dictionary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DictionaryTest {

   @Test
   public void tagGivesVrAndName()
   {
      // Tags are looked up as "group,element" strings of four hex digits each, with upper-case
      // letters as in 7FE0.
      assertEquals("PN", DictionaryLookup.vrForTag("0010,0010"));
      assertEquals("SQ", DictionaryLookup.vrForTag("0008,1140"));
      assertEquals("OW", DictionaryLookup.vrForTag("7FE0,0010"));
      assertEquals("Pixel Data", DictionaryLookup.getDescription("7FE0,0010"));
      assertEquals("Specific Character Set", DictionaryLookup.getDescription("0008,0005"));
   }

   @Test
   public void unknownTagIsUn()
   {
      // Implicit VR parsing and the resync scan rely on "UN" for tags the dictionary lacks.
      assertEquals("UN", DictionaryLookup.vrForTag("0009,1234"));
   }
}

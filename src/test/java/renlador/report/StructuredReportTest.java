/*
 * Reads the SR fixture and checks that it is recognised as a structured report. It then parses the
 * report, renders it to HTML, and checks that <, >, &, double quotes and apostrophes come out as
 * entities and that the relationship type and completion flag appear.
 */
package renlador.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import renlador.DicomObject;
import renlador.DicomParseTest;

/** A Basic Text SR (made with dcmtk) shown as HTML, its text escaped. */
public class StructuredReportTest {

   @Test
   public void reportBecomesHtmlWithEscapedText() throws Exception {
      DicomObject obj = DicomParseTest.read(DicomParseTest.resource("report/sr.dcm"), 4);
      assertTrue(obj.isStructuredReport());
      StructuredReport report = new StructuredReport(obj);
      report.parse();
      String html = report.toHtml(new Vector());
      assertTrue(html, html.contains("Chest &lt;CT&gt; Report"));
      assertTrue(html, html.contains("(CONTAINS)"));
      assertTrue(html, html.contains("Finding"));
      assertTrue(html, html.contains("Mass &lt; 2 cm &amp; &quot;stable&quot;"));
      assertTrue(html, html.contains("O&#39;Brien"));
      assertTrue(html, html.contains("2024.01.02, 10:15:00"));
      assertTrue(html, html.contains("COMPLETE"));
      // The raw, unescaped text must not leak through.
      assertFalse(html, html.contains("Mass <"));
   }
}

/*
 * Checks helper rules that need no configuration folder: number and comma-list parsing, escaping
 * and shortening of record strings, reading a MIFIN file with bad lines, choosing a configuration
 * value by open name, and the report made from a MIF file. Each test builds its own input, in
 * temporary files where a file is needed, so none depends on another.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.wn.rdbd.dmi.utils.MifinFile;

/** Rules that need no configuration: Utils, the MIFIN file, ConfigParameterMIFIN.find, MifReader. */
public class RulesTest {

    @Test
    public void string2IntReadsDecimalAndHexAndFallsBackToTheDefault() {
        // Decimal, and hex only with a lower-case 0x: 0x1F gives 31, while 0X1F, a leading blank
        // and null all give the default.
        assertEquals(42, Utils.string2Int("42", -1));
        assertEquals(31, Utils.string2Int("0x1F", -1));
        assertEquals(-1, Utils.string2Int("0X1F", -1));
        assertEquals(-1, Utils.string2Int(" 42", -1));
        assertEquals(7, Utils.string2Int(null, 7));
    }

    @Test
    public void recordStringIsShortenedToTheFieldLengthAndTranslatedBack() {
        final boolean[] shortened = { true };
        // CR, LF, %, the double quote, the backslash and ESC each become % and two hex digits; the
        // limit -1 keeps the whole text and leaves shortened false.
        assertEquals("a%0Db%0A%25%22%5C%1b", Utils.translateString2RecordString("a\rb\n%\"\\\u001b", -1, shortened));
        assertFalse(shortened[0]);
        assertEquals("a\rb\n%\"\\\u001b", Utils.translateRecordString2String("a%0Db%0A%25%22%5C%1b"));

        // an escape that would cross the limit is dropped whole
        assertEquals("ab", Utils.translateString2RecordString("ab\ncd", 4, shortened));
        // ab takes 2 of the 4 places and %0A would need 3 more, so only ab is kept, cd after it is
        // dropped too, and shortened is set.
        assertTrue(shortened[0]);
        // With limit 5, ab%0A fits exactly, so nothing is shortened.
        assertEquals("ab%0A", Utils.translateString2RecordString("ab\n", 5, shortened));
        assertFalse(shortened[0]);
        assertEquals("abcd", Utils.translateString2RecordString("abcde", 4, shortened));
        assertTrue(shortened[0]);
        // null gives an empty string and is not counted as shortened.
        assertEquals("", Utils.translateString2RecordString(null, 4, shortened));
        assertFalse(shortened[0]);
        // letters above U+00FF are kept, whatever their low byte
        assertEquals("\u041f\u0416\u20ac", Utils.translateString2RecordString("\u041f\u0416\u20ac", -1, shortened));
    }

    @Test
    public void commaEntriesAndIntArraysOnEmptyAndMissingEntries() {
        // The index counts every comma: the entry between two commas is empty, an index past the
        // last entry gives null, and the empty place after a trailing comma is not an entry.
        assertEquals("a", Utils.getCommaEntry("a,b,,c", 0));
        assertEquals("", Utils.getCommaEntry("a,b,,c", 2));
        assertEquals("c", Utils.getCommaEntry("a,b,,c", 3));
        assertNull(Utils.getCommaEntry("a,b,,c", 4));
        assertNull(Utils.getCommaEntry("a,", 1));
        assertNull(Utils.getCommaEntry(null, 0));

        // Each entry is read as a number with -1 for an empty one; unlike string2Int, a blank
        // before the entry is accepted, so " 0x1F" gives 31. An empty string gives one -1, null
        // gives null.
        assertArrayEquals(new int[] { 1, -1, 31 }, Utils.string2IntArray("1,, 0x1F"));
        assertArrayEquals(new int[] { -1 }, Utils.string2IntArray(""));
        assertNull(Utils.string2IntArray(null));
    }

    @Test
    public void mifinFileSkipsBadLinesAndReadsTheRest() throws Exception {
        final File dir = Files.createTempDirectory("mifin").toFile();
        // One comment, two good fields, five malformed field lines, a field with a service name, a
        // [3] row, and three config lines of which two can be used.
        Files.write(new File(dir, "Test.mifin").toPath(), Arrays.asList("# comment", "GOOD_1, 10, first",
                "NO_COMMA 10 text", "MISSING_LENGTH, text", "BAD_LENGTH, x, text", "ZERO_LENGTH, 0, text",
                "EMPTY_DESCRIPTION, 10, ", "svc=shown, 5, one\\, two", "ROW_[3]_X, 4, row $i", "GOOD_2, 10, last",
                "config.simple = value ", "config.url=a=b", "config.noequals"), StandardCharsets.ISO_8859_1);
        // The first folder does not exist; the file is found in the second.
        final String[] folders = { new File(dir, "missing").getPath(), dir.getPath() };

        final MifinFile file = MifinFile.createInstance("Test.mifin", true, folders, "JavaPOS_Other");
        assertTrue(file.wasReadSuccessfully());
        final List<String> names = new ArrayList<String>();
        for (MifinFieldEntry entry : file.mifinCIMFieldEntries()) {
            names.add(entry.getName());
        }
        // uposState comes first, then the good lines in file order; the five malformed lines are
        // dropped and ROW_[3]_X becomes ROW_1_X to ROW_3_X.
        assertEquals(Arrays.asList("uposState", "GOOD_1", "shown", "ROW_1_X", "ROW_2_X", "ROW_3_X", "GOOD_2"), names);
        // svc=shown splits into the service name svc and the field name shown; the escaped comma
        // in the description is kept as a plain comma.
        assertEquals("svc", file.mifinCIMFieldEntries().get(2).getNameService());
        assertEquals("one, two", file.mifinCIMFieldEntries().get(2).getDescription());
        // $i in the description is replaced by the row number, so the second row reads row 2.
        assertEquals("row 2", file.mifinCIMFieldEntries().get(4).getDescription());
        // config.noequals is dropped; the value is trimmed and split at the first =, so url keeps
        // a=b.
        assertEquals(2, file.configEntries().size());
        assertEquals("value", ConfigParameterMIFIN.find(file.configEntries(), "simple"));
        assertEquals("a=b", ConfigParameterMIFIN.find(file.configEntries(), "url"));

        final MifinFile missing = MifinFile.createInstance("Missing.mifin", true, folders, "JavaPOS_Other");
        // A file found in no folder is not read and yields no entries, not even uposState.
        assertFalse(missing.wasReadSuccessfully());
        assertTrue(missing.mifinCIMFieldEntries().isEmpty());
    }

    @Test
    public void findSelectsTheRecordByOpenName() {
        // Records 1 to 4 are numbered by key prefix; record 3 has two open-name patterns, under .1
        // and .2, and port has a value per record plus an unnumbered base entry.
        final List<ConfigParameterMIFIN> list = Arrays.asList(new ConfigParameterMIFIN("1.openname", "Exact1"),
                new ConfigParameterMIFIN("2.openname", "abc*"), new ConfigParameterMIFIN("3.openname.1", "none"),
                new ConfigParameterMIFIN("3.openname.2", "*mid*"), new ConfigParameterMIFIN("1.port", "p1"),
                new ConfigParameterMIFIN("2.port", "p2"), new ConfigParameterMIFIN("3.port", "p3"),
                new ConfigParameterMIFIN("4.port", "p4"), new ConfigParameterMIFIN("port", "base"),
                new ConfigParameterMIFIN("4.openname", "*x"));
        // Exact1 matches exactly and abcdef the prefix pattern abc*; xmidx matches record 3
        // through its second pattern *mid*, although the first, none, does not match.
        assertEquals("p1", ConfigParameterMIFIN.find(list, "Exact1", "port"));
        assertEquals("p2", ConfigParameterMIFIN.find(list, "abcdef", "port"));
        assertEquals("p3", ConfigParameterMIFIN.find(list, "xmidx", "port"));
        assertEquals("p4", ConfigParameterMIFIN.find(list, "other", "port"));
        // The two-argument form reads the unnumbered entry.
        assertEquals("base", ConfigParameterMIFIN.find(list, "port"));
        // A matching record with no baud entry gives null.
        assertNull(ConfigParameterMIFIN.find(list, "Exact1", "baud"));
        // Without the record-4 open-name entry, other gets null, not the unnumbered base value.
        assertNull(ConfigParameterMIFIN.find(list.subList(0, list.size() - 1), "other", "port"));
    }

    @Test
    public void mifReaderLeavesOutAGroupWithoutTableAndAnAttributeWithoutColumn() throws Exception {
        // Group A has a KEY and three attributes, group B an attribute but no KEY, and the table
        // for A has one row of two values.
        final File mif = Files.createTempFile("report", ".mif").toFile();
        Files.write(mif.toPath(), Arrays.asList("START COMPONENT", "  NAME = \"c\"",
                "  START GROUP", "    NAME =\"JavaPOS_A\"", "    KEY = 1",
                "    START ATTRIBUTE", "      NAME = \"a1\"", "      ID = 1", "    END ATTRIBUTE",
                "    START ATTRIBUTE", "      NAME = \"a2\"", "      ID = 2", "    END ATTRIBUTE",
                "    START ATTRIBUTE", "      NAME = \"a3\"", "      ID = 3", "    END ATTRIBUTE", "  END GROUP",
                "  START GROUP", "    NAME =\"JavaPOS_B\"",
                "    START ATTRIBUTE", "      NAME = \"b1\"", "      ID = 1", "    END ATTRIBUTE", "  END GROUP",
                "  START TABLE", "    NAME = \"JavaCIMAdapter_JavaPOS_A\"", "    ID = 1", "    {\"x\", \"\"}",
                "  END TABLE", "END COMPONENT"), StandardCharsets.ISO_8859_1);
        final String nl = System.lineSeparator();
        // The report keeps only group A and only a1 with the value x: a2, whose column is empty,
        // and a3, which has no column, are left out, and so is group B, which has no table. Lines
        // end with the platform's separator.
        assertEquals("START COMPONENT" + nl + "  START GROUP" + nl + "    ATTRIBUTE: a1 = x" + nl + "  END GROUP" + nl
                + "END COMPONENT" + nl, TestConfig.mifReport(mif));
    }
}

/*
 * JUnit tests for XMLConfiguration that open a configuration document and check how its tag,
 * attribute and path lookups turn elements into Properties. A fresh instance is built from the
 * classpath resource config.xml before each test, and the expected values show the pools that
 * document holds: four threadpool elements with sizes 2, 4, 8 and 1 in document order. The last
 * test runs the class's main method and checks its console output.
 */
package com.jaltevel.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

public class XMLConfigurationTest {
    private XMLConfiguration xc;

    @Before
    public void open() throws Exception {
        // getResource returns null when config.xml is not on the test classpath, so setup fails
        // with a NullPointerException before any test body runs.
        xc = new XMLConfiguration(getClass().getResource("/config.xml").toString());
    }

    /**
     * The lists are raw, so each element is cast to Properties; a pool with no size attribute adds
     * null, which makes the list comparison fail.
     */
    private static List sizes(List propertiesList) {
        List sizes = new ArrayList();
        for (Object props : propertiesList) {
            sizes.add(((Properties) props).getProperty("size"));
        }
        return sizes;
    }

    @Test
    public void openingAMissingOrMalformedFileFails() throws Exception {
        try {
            new XMLConfiguration("absent.xml");
            fail("missing file opened");
        } catch (IOException expected) {
        }
        File malformed = File.createTempFile("malformed", ".xml");
        malformed.deleteOnExit();
        // The threads element is never closed, so parsing must fail with a SAXException rather
        // than an IOException.
        Files.writeString(malformed.toPath(), "<ICE><threads></ICE>");
        try {
            new XMLConfiguration(malformed.getPath());
            fail("malformed file opened");
        } catch (SAXException expected) {
        }
    }

    @Test
    public void externalEntityIsNotExpanded() {
        // absent.xml does not exist, so the file opens only while the entity stays unresolved.
        assertEquals("ext", xc.getProperties("entity").getProperty("ref"));
    }

    @Test
    public void getPropertiesReadsTheFirstElementWithTheTag() {
        Properties props = xc.getProperties("threadpool");
        assertEquals("IN", props.getProperty("name"));
        assertEquals("2", props.getProperty("size"));
        // A count of exactly two means the element's name and size attributes are the only entries
        // copied into the Properties.
        assertEquals(2, props.size());
    }

    @Test
    public void getPropertiesByAttributeMatchesOrThrows() {
        assertEquals("4", xc.getProperties("threadpool", "name", "OUT").getProperty("size"));
        try {
            xc.getProperties("threadpool", "name", "NONE");
            fail("an unrelated element was returned");
        } catch (NonexistentElementException e) {
            assertEquals("Element [threadpool] with name=NONE not found within current document.",
                    e.getMessage());
        }
    }

    @Test
    public void getPropertiesListReadsEveryElementInDocumentOrder() {
        assertEquals(Arrays.asList("2", "4", "8", "1"), sizes(xc.getPropertiesList("threadpool")));
    }

    @Test
    public void aMissingTagThrowsFromEveryTagLookup() {
        // The message is the same for all three lookups, so the attribute filter is left out of
        // the message when the tag itself is absent.
        String message = "Element [nothing] not found within current document.";
        try {
            xc.getProperties("nothing");
            fail();
        } catch (NonexistentElementException e) {
            assertEquals(message, e.getMessage());
        }
        try {
            xc.getProperties("nothing", "name", "IN");
            fail();
        } catch (NonexistentElementException e) {
            assertEquals(message, e.getMessage());
        }
        try {
            xc.getPropertiesList("nothing");
            fail();
        } catch (NonexistentElementException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void pathLookupCollectsEveryMatchBelowTheFirstMatchAbove() {
        // The fourth pool (size 1) is left out because it sits under a second threads element, and
        // only the first threads match is searched below.
        assertEquals(Arrays.asList("2", "4", "8"),
                sizes(xc.getPropertiesListByPath("ICE/development/threads/threadpool")));
        // The filter on the last step keeps the first and third pools, so both are named IN.
        assertEquals(Arrays.asList("2", "8"),
                sizes(xc.getPropertiesListByPath("ICE/development/threads/threadpool:name=IN")));
        assertEquals(Arrays.asList("1"),
                sizes(xc.getPropertiesListByPath("ICE/development/threads:id=second/threadpool")));
    }

    @Test
    public void pathLookupAsThreeLists() {
        List tags = Arrays.asList("ICE", "development", "threads", "threadpool");
        // Each position in the three parallel lists holds one path step's tag, attribute and
        // value; an empty attribute means that step is unfiltered.
        assertEquals(Arrays.asList("4"), sizes(xc.getPropertiesList(tags,
                Arrays.asList("", "", "id", "name"), Arrays.asList("", "", "first", "OUT"))));
    }

    @Test
    public void pathLookupWithoutMatchOrWithAnIncompleteFilter() {
        // An unmatched path gives an empty list, while the tag lookups throw
        // NonexistentElementException.
        assertTrue(xc.getPropertiesListByPath("ICE/production/threads/threadpool").isEmpty());
        assertEquals(Arrays.asList("2", "4", "8"),
                sizes(xc.getPropertiesListByPath("ICE/development/threads/threadpool:name")));
    }

    @Test
    public void mainPrintsThePoolsOfTheShippedConfiguration() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured with autoflush on, and the finally block restores the console even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            XMLConfiguration.main(new String[] {"properties/ICE.xml"});
        } finally {
            System.setOut(stdout);
        }
        // Splitting on any line break keeps the seven-line count independent of the platform's
        // line separator.
        String[] lines = out.toString().split("\\R");
        assertEquals(7, lines.length);
        assertEquals("size: 2", lines[1]);
        assertTrue(lines[3].contains("name=EWO_PRIORITY_OUT"));
        assertTrue(lines[4].startsWith("pool: [{") && lines[4].contains("name=EWO_PRIORITY_IN"));
        assertEquals("size: 1", lines[5]);
    }
}

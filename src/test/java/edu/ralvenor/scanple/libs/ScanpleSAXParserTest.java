/*
 * Checks that ScanpleSAXParser, used as a SAX handler, turns a file-list XML document into
 * ScanpleFile entries in document order, reading name, ext, size and time from each file element.
 */
package edu.ralvenor.scanple.libs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import edu.ralvenor.scanple.models.ScanpleFile;

/** The scanner's file list, in the format the scanner stand-in serves. */
public class ScanpleSAXParserTest {

	@Test
	public void readsNameExtSizeAndDayOfEveryListedFile() throws Exception {
		// The first size, 3000000000, is above Integer.MAX_VALUE (2147483647), so it round-trips
		// only if size is kept as a long; the &amp; entity must come back as a plain ampersand.
		List<ScanpleFile> list = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><filelist>"
				+ "<file><name>Tom &amp; Jerry.JPG</name><ext>JPG</ext><size>3000000000</size><time>20131205</time></file>"
				+ "<file><name>scan.pdf</name><ext>pdf</ext><size>12</size><time>20140301</time></file></filelist>");
		assertEquals(2, list.size());
		assertEquals("Tom & Jerry.JPG", list.get(0).getName());
		assertEquals("JPG", list.get(0).getExt());
		assertEquals(3000000000L, list.get(0).getSize());
		assertEquals(20131205, list.get(0).getTime());
		assertEquals("scan.pdf", list.get(1).getName());
		assertEquals(20140301, list.get(1).getTime());
		// A filelist with no file elements gives an empty list rather than an error.
		assertEquals(0, parse("<filelist></filelist>").size());
	}

	/**
	 * A new handler is built for each call, so lists from separate documents never mix; the text
	 * is fed as UTF-8 bytes to match its declared encoding.
	 */
	private static List<ScanpleFile> parse(String xml) throws Exception {
		ScanpleSAXParser handler = new ScanpleSAXParser();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		return handler.getList();
	}
}

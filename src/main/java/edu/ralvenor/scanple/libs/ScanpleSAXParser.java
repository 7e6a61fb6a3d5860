/*
 * Collects file entries while SAX events arrive: startElement opens a new ScanpleFile at each file
 * tag, characters gathers text, and endElement stores the trimmed text into the open file by tag
 * name and adds the file at its closing tag. Text outside a file element and unknown tags are
 * dropped. State is kept between events, so one instance serves one parse.
 */
package edu.ralvenor.scanple.libs;

import edu.ralvenor.scanple.models.ScanpleFile;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the scanner's file list:
 * {@code <filelist><file><name>IMG_0001.JPG</name><ext>JPG</ext><size>123456</size><time>20131205</time></file>...</filelist>}.
 * Each file element becomes one ScanpleFile with name, ext, size and time (yyyyMMdd) set.
 */
public class ScanpleSAXParser extends DefaultHandler {

	private final ArrayList<ScanpleFile> list = new ArrayList<ScanpleFile>();
	/**
	 * One element's text can arrive in several characters calls, so it is gathered here until the
	 * end tag.
	 */
	private final StringBuilder text = new StringBuilder();
	/**
	 * Null outside a file element, so a stray name or size tag is ignored.
	 */
	private ScanpleFile current;

	public ArrayList<ScanpleFile> getList() {
		return list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		if ("file".equals(name(localName, qName))) {
			current = new ScanpleFile();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String element = name(localName, qName);
		// Trimming lets text such as " 123456 " parse as a number.
		String value = text.toString().trim();
		text.setLength(0);
		if ("file".equals(element)) {
			if (current != null) {
				list.add(current);
			}
			current = null;
		} else if (current != null) {
			try {
				if ("name".equals(element)) {
					current.setName(value);
				} else if ("ext".equals(element)) {
					current.setExt(value);
				} else if ("size".equals(element)) {
					current.setSize(Long.parseLong(value));
				} else if ("time".equals(element)) {
					current.setTime(Integer.parseInt(value));
				}
			} catch (NumberFormatException e) {
				// A size such as "12a" ends the whole parse instead of skipping the file.
				throw new SAXException("Bad number in <" + element + ">: " + value, e);
			}
		}
	}

	/** The parser reports the element's name in localName or qName depending on its settings. */
	private static String name(String localName, String qName) {
		return (localName != null && localName.length() > 0) ? localName : qName;
	}
}

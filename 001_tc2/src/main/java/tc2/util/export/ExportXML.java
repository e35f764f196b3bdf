/*
 * Creates an empty dom4j document for either texts or phrases and returns its root element. The
 * doctype names the same root, carries a public id built from VERSION, and points at a DTD
 * location shared by both kinds.
 */
package tc2.util.export;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExportXML {
	public static final String VERSION = "1.0";
	public static final String T_VERSION = "-//LINGLAB//DTD TC TEXTS "+VERSION+"//EN";
	public static final String P_VERSION = "-//LINGLAB//DTD TC PHRASES "+VERSION+"//EN";
	public static final String DTDURL = "http://www.glossing-project.example/dtd/tc1.dtd";
	
	public static Element createTextsXML() {
		return createXML("texts", T_VERSION);
	}
	public static Element createPhrasesXML() {
		return createXML("phrases", P_VERSION);
	}
	/**
	 * One string serves as both the doctype name and the root element name, so the two always
	 * match.
	 */
	private static Element createXML(String root, String version) {
		Document document = DocumentHelper.createDocument();
		document.addDocType(root, version, DTDURL);

		return document.addElement(root);
	}
}

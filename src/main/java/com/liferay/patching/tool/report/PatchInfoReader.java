package com.liferay.patching.tool.report;

import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.util.StringUtils;
import com.liferay.patching.tool.util.xml.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A utility class that reads patching-tool-info.xml
 */
public final class PatchInfoReader {

	public PatchInfoReader() {
		xmlUtil = new XmlUtil();
	}

	/**
	 * Returns the fixed issues of the service packs belonging to the product version
	 * @param patchInfo: a PatchInfo class object instance
	 * @return a map from service pack number, in reverse order, to the IDs of the fixes it contains
	 */
	public final Map<Integer, List<String>> getServicePacks(PatchInfo patchInfo) {
		
		if (document == null) {
			document = loadDocument();
		}
		
		// Keys sort descending, so the highest service pack comes first.
		NodeList servicePacks = document.getElementsByTagName("service-pack");
		Map<Integer, List<String>> output = new TreeMap<>(Collections.reverseOrder());

		for (int i = 0; i < servicePacks.getLength(); i++) {			
			Node servicePack = servicePacks.item(i);

			// Only service packs whose parent element's version equals the product build number are kept.
			if (patchInfo.buildNumber.equals(XmlUtil.getAttributeValue(servicePack.getParentNode(), "version", null))) {
				// A non-numeric name throws NumberFormatException; a repeated name overwrites the
				// earlier entry.
				int version = Integer.parseInt(XmlUtil.getAttributeValue(servicePack, "name", null));
				String issues = XmlUtil.getChildValue(servicePack, "fixed-issues");
				String[] values = issues.split(",");
				// Example: fixed-issues "A,B" under name "3" maps 3 to [A, B], as a fixed-size
				// list.
				List<String> fixedIssueList = Arrays.asList(values);
				output.put(version, fixedIssueList);
			}
		}

		return output;
	}
	
	/**
	 * @param id: the ID of a help link
	 * @return the help link with that ID, or null if there is none
	 */
	public final String getHelpLink(String id) {
		
		if (document == null) {
			document = loadDocument();
		}

		NodeList links = document.getElementsByTagName("help-link");

		for (int i = 0; i < links.getLength(); i++) {
			Node helpLink = links.item(i);

			// The first link with a matching id wins.
			if (id.equals(XmlUtil.getAttributeValue(helpLink, "id", null))) {
				return helpLink.getTextContent();
			}
		}

		return null;
	}

	/**
	 * @return a File object instance of the file from which PatchInfoReader loads patching-tool-info.xml
	 */
	private File getInfoFile() {
		// The path comes from the working directory read when this reader was created.
		return new File(infoFilePath);
	}

	/**
	 * @param document: a document object instance
	 * @param elementName: the name of an XML-like element
	 * @return a list containing the values of elements matching the parameter element names
	 * @throws Exception if the element is null or empty
	 */
	static List<String> getElementValues(final Document document, final String elementName) throws Exception {
		NodeList elements = document.getElementsByTagName(elementName);
		Node element = elements.item(0);
		
		// The length check must come first so item(0) is never read from an empty list. This case
		// returns null, not an empty list.
		if ((elements.getLength() <= 0) || StringUtils.isEmpty(element.getTextContent())) {
			return null;
		}

		List<String> elementValues = new ArrayList<>();
			
		for (int i = 0; i < elements.getLength(); i++) {
			element = elements.item(i);
			String value = element.getTextContent();
		
			// Unlike an empty first element, an empty later element is an error.
			if (StringUtils.isEmpty(value)) {
				throw new Exception(elementName + " is null or empty");
			}
			
			elementValues.add(value);			
		}
		
		return elementValues;
	}
	
	/**
	 * @return the document contained in the patching-tool-info.xml file
	 */
	Document loadDocument() {
		File infoFile = getInfoFile();
		return XmlUtil.parseXml(infoFile);
	}
	
	/**
	 * An org.w3c.dom.Document class object instance which is used by the PatchInfoReader class to process patching-tool-info.xml
	 */
	Document document = null;
	
	/**
	 * A String object instance indicating the path to the patching-tool-info.xml file
	 */
	private String infoFilePath = System.getProperty("user.dir") + "/cache" + "/patching-tool-info.xml";
	
	/**
	 * A class object instance that provides access to the XmlUtil utility class
	 */
	private XmlUtil xmlUtil;
}

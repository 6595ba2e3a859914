package com.liferay.patching.tool.util.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads XML files such as the cached patching-tool-info.xml.
 */
public final class XmlUtil {

	/**
	 * A missing file gives an empty document, so the reports go on without the cache.
	 */
	@SneakyThrows
	public static Document parseXml(File file) {
		DocumentBuilder builder =
			DocumentBuilderFactory.newInstance().newDocumentBuilder();

		if (!file.exists()) {
			logger.debug(file + " does not exist");

			return builder.newDocument();
		}

		return builder.parse(file);
	}

	public static String getAttributeValue(
		Node node, String name, String defaultValue) {

		Node attribute = node.getAttributes().getNamedItem(name);

		if (attribute == null) {
			return defaultValue;
		}

		return attribute.getNodeValue();
	}

	/**
	 * @return the text of the first child element with that name, or null
	 */
	public static String getChildValue(Node node, String name) {
		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);

			if (name.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}

		return null;
	}

	private static Logger logger = LogManager.getLogger(XmlUtil.class);

}

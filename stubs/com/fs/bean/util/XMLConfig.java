/*
 * Stand-in for the maker's XML configuration library: a small working replacement that reads the
 * entries of one <section name="..."> of the file named by system property risk.config
 * (default config/risk.xml).
 */
package com.fs.bean.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLConfig
{
	public static Map getConfig(String section) throws Exception
	{
		File file = new File(System.getProperty("risk.config", "config/risk.xml"));
		if (section == null || !file.isFile())
			return null;
		NodeList sections = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("section");
		for (int i = 0; i < sections.getLength(); i++)
		{
			Element s = (Element)sections.item(i);
			if (!section.equals(s.getAttribute("name")))
				continue;
			Map map = new HashMap();
			NodeList entries = s.getElementsByTagName("entry");
			for (int j = 0; j < entries.getLength(); j++)
			{
				Element e = (Element)entries.item(j);
				map.put(e.getAttribute("key"), e.getTextContent().trim());
			}
			return map;
		}
		return null;
	}
}

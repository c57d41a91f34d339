/*
 * Parses one XML file from disk into a DOM at construction and returns matching elements wrapped
 * as XMLNode. Parse and I/O errors are thrown from the constructor, so an instance that exists
 * holds a parsed document.
 */
package com.quaralia.sso.client.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读取磁盘上的xml文件
 */
public class ReadXML
{
    private Document document;

    public ReadXML(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 不加载外部DTD（如旧版web.xml的DOCTYPE），避免联网
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        document = factory.newDocumentBuilder().parse(new File(file));
    }

    /**
     * 按标签名取得所有元素
     */
    public List<XMLNode> getXMLNodeListByTag(String tagName) {
        List<XMLNode> result = new ArrayList<XMLNode>();
        // Matches at any depth in document order, so nested elements with the same name are all
        // returned.
        NodeList nodes = document.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(new XMLNode((Element) nodes.item(i)));
        }
        return result;
    }
}

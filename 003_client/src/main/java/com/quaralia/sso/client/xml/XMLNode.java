/*
 * Thin wrapper over a DOM element that gives its tag name, its trimmed text and its direct child
 * elements, each child wrapped as a new XMLNode.
 */
package com.quaralia.sso.client.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * xml元素节点
 */
public class XMLNode
{
    private Element element;

    public XMLNode(Element element) {
        this.element = element;
    }

    /**
     * 直接子元素
     */
    public List<XMLNode> getChildren() {
        List<XMLNode> children = new ArrayList<XMLNode>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Skips text and comment nodes, so whitespace between tags never shows up as a child.
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add(new XMLNode((Element) nodes.item(i)));
            }
        }
        return children;
    }

    public String getTagName() {
        return element.getTagName();
    }

    /**
     * 元素的文本内容（去掉首尾空白）
     */
    public String getTextValue() {
        // getTextContent joins the text of all descendants, so a parent element returns its
        // children's text together.
        return element.getTextContent().trim();
    }
}

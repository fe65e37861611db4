/*
 * Mutable tree in which each node holds a name, a value, a parent link, an array flag and a
 * children list created on first use. getNode resolves dotted paths with optional indexes, such as
 * "user.addr[1].city", by matching child names one step at a time from this node. get, getint and
 * getbool read values at those paths. AddChildNode attaches children and sets their parent, and
 * the RemoveChild overloads detach them again.
 */
package com.quaralia.basic.controller.communication.address.inner;

import com.quaralia.core.utils.string.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Node {
	/**
	 * Example: "user.addr[1].city" splits into keyname "user" and lastkey "addr[1].city". The
	 * method then recurses into the first child named "user" with the rest of the path. The first
	 * child whose name matches decides the outcome, even if a later sibling would match too.
	 */
	public Node getNode(String jspath)
	{
		Node obj=null;
		String keyname="";
		String lastkey="";
		if(jspath.contains("."))
		{
			keyname = jspath.substring(0, jspath.indexOf('.'));
			lastkey= jspath.replace(keyname+".", "");	
		}
		else
		{
			keyname=jspath;
			lastkey= jspath.replace(keyname, "");
		}
		//判断是否为数组节点
		if(keyname.contains("[") && keyname.contains("]"))
		{
			// The text between the brackets must be an integer, or Integer.parseInt throws
			// NumberFormatException. For "addr[1]", the child named "addr" must be flagged as an
			// array, and index 1 must be below its child count; otherwise the result is null.
			String num=keyname.substring(keyname.indexOf('[')+1,keyname.indexOf(']'));
			keyname=keyname.substring(0, keyname.indexOf('['));
			int index=Integer.parseInt(num);
			for (Node child : Children) {
				if (child.getNodeName().equals(keyname)) {
					if(!child.getIsArray())
						return null;
					if(index<child.Children.size())
					{
						if(StringUtil.isBlank(lastkey))
						{
							obj= child.Children.get(index);
							break;			
						}
						else
						{
							obj = child.Children.get(index).getNode(lastkey);
							break;			
						}
					}
					return null;
				} 
			}
			
		}else
		{
			for (Node child : Children) {
				if (child.getNodeName().equals(keyname)) {
					
					if(StringUtil.isBlank(lastkey))
					{
						obj= child;
						break;			
					}
					else
					{
						obj = child.getNode(lastkey);
						break;			
					}
				} 
			}
		}	
		return obj;
	}
	public String get(String jspath)
	{
		Node node=this.getNode(jspath);
		// Returns null only when the path is not found; a found node with a null value yields "".
		if(node==null) return null;
		return node.getNodeValue();		
	}
	public String get(int i)
	{
		// Child i must exist; a node with no children returns null from getChild, and calling
		// getNodeValue on that null fails.
		return this.getChild(i).getNodeValue();		
	}
	public int getint(String jspath)
	{
		// A missing path gives null, which Integer.parseInt rejects with NumberFormatException.
		return Integer.parseInt(get(jspath));
	}
	public boolean getbool(String jspath)
	{
		// Boolean.parseBoolean is case-insensitive and returns false for null or any text other
		// than "true".
		return Boolean.parseBoolean(get(jspath));
	}
	
	public Node(String nodeName) {
		this(nodeName, "");
	}

	public Node(String nodeName, Object nodeValue) {
		this.NodeName = nodeName;
		this.NodeValue = nodeValue;
	}

	public Node() {
		this.NodeName = "";
		this.NodeValue = "";
	}

	private String NodeName = "";
	private Object NodeValue = "";
	private Node ParentNode = null;
	/**
	 * Stays null until the first AddChildNode or getChildren call, so code reading it directly
	 * must check for null.
	 */
	private List<Node> Children = null;
	private boolean isArray = false;

	public Node AddChildNode(String nodeName, Object nodeValue) {
		Node nd = new Node(nodeName, nodeValue);
		AddChildNode(nd);
		return nd;
	}

	public Node AddChildNode(String nodeName) {
		return AddChildNode(nodeName, "");
	}

	public Node AddChildNode(Node childnode) {
		if (Children == null) {
			Children = new ArrayList<Node>();				
		}
		// Node does not override equals, so this is an identity check: adding the same instance
		// twice is ignored. The node is not removed from any earlier parent; only its parent link
		// is overwritten.
		if (!Children.contains(childnode)) {
			Children.add(childnode);
			childnode.setParentNode(this);	
		}
		return childnode;
	}

	public int getChildCount() {
		if (Children == null) {
			return 0;
		} else {
			return Children.size();
		}
	}
	public List<Node> getChildren() {
		if (Children == null) {
			// Returns the live list, so nodes added through it skip the parent link that
			// AddChildNode sets.
			Children = new ArrayList<Node>();
		}
		return Children;
	}
	public Node getChild(int i) {
		if(Children==null)
		return null;
		else
		return Children.get(i);
	}
	public Node getParentNode() {
		return ParentNode;
	}

	public void setParentNode(Node parentNode) {
		ParentNode = parentNode;
	}
	public void setIsArray(boolean array)
	{
		isArray=array;
	}
	public boolean getIsArray()
	{
		return isArray;
	}
	public String getNodeName() {
		// A null name or value is replaced by "" and stored, so these getters never return null.
		if (NodeName == null) {
			NodeName = "";
		}
		return NodeName;
	}

	public void setNodeValue(String nodeValue) {
		this.NodeValue = nodeValue;
	}

	public void setNodeValue(Object nodeValue) {
		this.NodeValue = nodeValue;
	}
	
	public String getNodeValue() {
		if (NodeValue == null) {
			NodeValue = "";
		}
		return NodeValue.toString();
	}
	public void clearAllChildren()
	{
		// The removed children keep their ParentNode links.
		this.Children=null;
	}
	public void setNodeName(String nodeName) {
		this.NodeName = nodeName;
	}
	public void RemoveChild(int i) {	
		// Requires children to exist and i to be in range; List.get throws otherwise.
		Node node=Children.get(i);		
		if(node!=null)
		{			
			node.ParentNode=null;
			Children.remove(i);
		}
	}
	public void RemoveChild(String nodeName) {	
		// The name is resolved as a path, but the node is removed only if it is a direct child of
		// this node.
		Node node=this.getNode(nodeName);		
		if(node!=null && Children.contains(node))
		{			
			node.ParentNode=null;
			Children.remove(node);
		}
	}
}

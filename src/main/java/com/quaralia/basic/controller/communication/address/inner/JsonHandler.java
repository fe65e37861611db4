/*
 * Converts between fastjson trees and Node trees, and copies Node values into a Record.
 * ConvertFromJson parses JSON object text, and the two BuildNode overloads walk it recursively,
 * adding one child per key or element and flagging arrays. BuildJson walks a Node tree back: array
 * nodes become JSONArray, nodes with children become JSONObject keyed by child name, and leaves
 * become their string value. The ConvertRecordFromNode and ConvertNodeToRecord overloads all end
 * in the four-argument form, which copies top-level child name/value pairs into a Record.
 */
package com.quaralia.basic.controller.communication.address.inner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.util.Iterator;

public class JsonHandler extends JsonUtil {
        
        /**
         * Returns "" for a null node, or when BuildJson throws and the exception is printed,
         * leaving jobj null. With ConvertBoolean set, quoted true and false anywhere in the text
         * lose their quotes. Leaves are always strings, so {"a":"true"} becomes {"a":true}.
         */
        public static String ConvertToJson(Node nd,boolean ConvertBoolean)
        {
                String ret = "";
                if (nd != null) {
                        Object jobj = null;
                        try {
                                jobj = BuildJson(nd);
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                        if (jobj instanceof JSONObject) {
                                ret = ((JSONObject) jobj).toString();
                        } else if (jobj instanceof JSONArray) {
                                ret = ((JSONArray) jobj).toString();
                        } else {
                                ret = "";
                        }

                }
                if(ConvertBoolean)
                {
                        ret= ret.replace("\"false\"", "false");
                        ret= ret.replace("\"true\"", "true");
                }
                return ret;
        }		
        
        public static String ConvertToJson(Node nd) {
                return ConvertToJson(nd,false);
        }

        /**
         * Leaves are read through getNodeValue, so every scalar comes out as a string. For
         * example, a parsed number 5 is emitted as "5", and a flagged array with no children gives
         * []. A non-array node with no children, even one built from a JSON object, yields its
         * value, which is "" by default.
         */
        public static Object BuildJson(Node nd) throws JSONException {
                Object jobj = new Object();
                if (nd.getIsArray()) {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < nd.getChildCount(); i++) {

                                Node childnd = nd.getChild(i);
                                jsonArray.add(BuildJson(childnd));
                        }

                        jobj = jsonArray;
                        return jobj;
                } else {
                        if (nd.getChildCount() != 0) {
                                JSONObject jsonObject = new JSONObject();
                                for (int i = 0; i < nd.getChildCount(); i++) {
                                        Node childnd = nd.getChild(i);
                                        // Children with the same name share one key, and the later
                                        // child's value overwrites the earlier one.
                                        jsonObject.put(childnd.getNodeName(), BuildJson(childnd));
                                }
                                jobj = jsonObject;
                                return jobj;
                        } else {
                                jobj = nd.getNodeValue();
                                return jobj;
                        }

                }

        }

        public static Node ConvertFromJson(String json) {
                Node root = new Node();
                // parseObject expects JSON object text at the top level; the root Node itself
                // stays unnamed and holds the top-level keys as children.
                JSONObject objdata = JSONObject.parseObject(json);
                BuildNode(root, objdata);
                return root;
        }
        
        public static void ConvertRecordFromJson(String json,Record record) {
                Node root=ConvertFromJson(json);
                ConvertRecordFromNode(root, record);
        } 
        
        public static void ConvertRecordFromNode(Node root,Record record) {
                // This short form converts "true"/"false" to "1"/"0" and only fills keys the
                // record already has.
                ConvertRecordFromNode(root, record,true);
        }

        public static void ConvertRecordFromNode(Node root,Record record, boolean convertBoolToInt) {
                ConvertRecordFromNode(root,record,convertBoolToInt,false);
        }

        public static void ConvertNodeToRecord(Node root,Record record) {
                // ConvertNodeToRecord forces the copy, so every child is written even if the
                // record lacks the key.
                ConvertRecordFromNode(root,record,false,true);
        }
        public static void ConvertNodeToRecord(Node root,Record record, boolean convertBoolToInt) {
                ConvertRecordFromNode(root,record,convertBoolToInt,true);
        }
        /**
         * Only direct children of root are copied. A child holding a nested object or array
         * contributes just its own value, usually "", not its contents.
         */
        public static void ConvertRecordFromNode(Node root,Record record, boolean convertBoolToInt,boolean forceConvert) {
                for(int i=0;i<root.getChildCount();i++)
                {
                        String name=root.getChild(i).getNodeName();
                        String value=root.getChild(i).getNodeValue();
                        // Without forceConvert, a child is copied only when its name is non-blank
                        // and the record already contains that key.
                        if((StringUtil.isNotBlank(name) && record.containsKey(name)) || forceConvert) {
                                if(convertBoolToInt)
                                {
                                        // Matching is exact and case-sensitive, so "True" or
                                        // "TRUE" is copied unchanged.
                                        if("true".equals(value))
                                                value="1";
                                        if("false".equals(value))
                                                value="0";
                                        
                                }
                                record.set(name, value);
                        }
                }
        }

        public static void BuildNode(Node root, JSONObject jobj) {
                Iterator iter = jobj.keySet().iterator();
                while (iter.hasNext()) {
                        String key = (String) iter.next();
                        Object obj = jobj.get(key);
                        // Each key becomes a named child whose value starts as "" until a scalar
                        // is stored.
                        Node newnode = root.AddChildNode(key);
                        if (obj instanceof JSONArray) {
                                newnode.setIsArray(true);
                                JSONArray jsonar = (JSONArray) obj;
                                BuildNode(newnode, jsonar);
                        } else if (obj instanceof JSONObject) {
                                JSONObject jsonob = (JSONObject) obj;
                                BuildNode(newnode, jsonob);
                        } else {
                                // Scalars are stored as text, so a number 3 becomes "3". A JSON
                                // null is stored as null and later reads back as "" through
                                // getNodeValue.
                                newnode.setNodeValue(obj == null ? null : obj.toString());
                        }
                }
        }

        public static void BuildNode(Node root, JSONArray jobj) {

                for (int i = 0; i < jobj.size(); i++) {

                        Object obj = jobj.get(i);
                        // Array elements become unnamed children (name ""), so they can be reached
                        // only by index, for example through "list[0]" in getNode.
                        Node newnode = root.AddChildNode(new Node());
                        if (obj instanceof JSONObject) {
                                JSONObject jsonob = (JSONObject) obj;
                                BuildNode(newnode, jsonob);
                        } else if (obj instanceof JSONArray) {
                                newnode.setIsArray(true);
                                JSONArray jsonar = (JSONArray) obj;
                                BuildNode(newnode, jsonar);
                        } else {
                                // Unlike the object branch, the scalar is stored as the raw
                                // object; getNodeValue turns it into text when read.
                                newnode.setNodeValue(obj);
                        }
                }
        }
}

/*
 * Flattens XML into single-level key/value collections. The two pull-parser methods take either an
 * InputStream or a String and store every attribute and every element's non-blank text in one map
 * or JSONObject, keyed only by the attribute or element name. As a result, nesting is lost and a
 * repeated name overwrites the earlier value. parseXml uses DOM instead and collects "flashserver"
 * entries into name-to-url pairs. The pull methods close their stream when they finish, even one
 * the caller passed in, while parseXml leaves its stream open.
 */
package cn.xiaoneng.servercenter;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class XmlParseUtil {
    private final static String TAG = "XmlParseUtil";

    /**
     * Returns null for a null argument or an unsupported type. The map is created at
     * START_DOCUMENT, so a failure before the first event returns null, while a failure
     * mid-document returns what was collected so far. For example, <a id="1"><b>x</b></a> gives
     * {id=1, b=x}.
     */
    public static Map<String, String> pullFromXMLToMap(Object object) {
        Map<String, String> nameAndTextMap = null;
        XmlPullParser parser;
        String text;

        if (object == null) {
            Log.w(XmlParseUtil.TAG, "pullFromXMLToMap failed! object is null!");
            return null;
        }
        InputStream inStr = null;

        try {
            if (object instanceof InputStream) {
                inStr = (InputStream) object;
            } else if (object instanceof String) {
                String str = (String) object;
                // Escapes bare '&' so the parser accepts it, but only when no "&amp;" appears
                // anywhere; other entity references are kept. A string mixing bare '&' and
                // "&amp;" is left as is and may fail to parse.
                if (!str.contains("&amp;")) {
                    str = str.replaceAll("&(?!(lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
                }
                // getBytes() uses the platform default charset, which is UTF-8 on Android and
                // matches the encoding passed to setInput.
                inStr = new ByteArrayInputStream(str.getBytes());
            } else {
                Log.w(XmlParseUtil.TAG, "pullFromXMLToMap failed! object type must be InputStream or String!");
                return null;
            }

            // 获取XmlPullParser的实例
            parser = Xml.newPullParser();
            // 设置输入流
            parser.setInput(inStr, "utf-8");
            String name = null;
            text = null;

            // 获得事件类型
            // 在没有到达xml的尾部的时候
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    // 在开始处理xml
                    case XmlPullParser.START_DOCUMENT:
                        nameAndTextMap = new HashMap<String, String>();
                        break;

                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Attributes from every element share the map with element texts, so an
                        // attribute named like an element, or repeated on two elements, keeps only
                        // the last value.
                        for (int i = 0, count = parser.getAttributeCount(); i < count; ++i) {
                            nameAndTextMap.put(parser.getAttributeName(i).trim(), parser.getAttributeValue(i).trim());
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Text is credited to the most recent start tag, not the enclosing
                        // element. For example, <a><b>x</b>y</a> first stores b=x and then
                        // overwrites it with b=y.
                        text = parser.getText();

                        // Blank text is skipped so that whitespace between tags does not overwrite
                        // an element's value.
                        if (text != null && text.trim().length() != 0) {
                            text = text.replace("&amp;", "&");
                            nameAndTextMap.put(name.trim(), text.trim());
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Parse errors are only printed; the caller cannot tell a partial map from a complete
            // one.
            e.printStackTrace();
        } finally {
            // The stream is closed here, so a caller-supplied InputStream cannot be reused after
            // the call.
            try {
                if (inStr != null) {
                    inStr.close();
                    inStr = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return nameAndTextMap;
    }

    /**
     * Walks the XML the same way as pullFromXMLToMap but fills a JSONObject, where put replaces an
     * existing key. The String pre-escaping is broader here.
     */
    public static JSONObject pullFromXMLToJSON(Object object) {
        JSONObject nameAndTextMap = null;
        if (object == null) {
            Log.w(XmlParseUtil.TAG, "pullFromXMLToMap failed! object is null!");
            return null;
        }
        InputStream inStr = null;
        try {
            if (object instanceof InputStream) {
                inStr = (InputStream) object;
            } else if (object instanceof String) {
                String str = (String) object;
                // Unlike the map variant, this escapes every '&' when no "&amp;" is present,
                // including those that start entities. For example, "a&lt;b" becomes "a&amp;lt;b"
                // and parses to the literal text "a&lt;b".
                if (!str.contains("&amp;")) {
                    str = str.replace("&", "&amp;");
                }
                inStr = new ByteArrayInputStream(str.getBytes());
            } else {
                Log.w(XmlParseUtil.TAG, "pullFromXMLToMap failed! object type must be InputStream or String!");
                return null;
            }

            // 获取XmlPullParser的实例
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // 设置输入流
            xmlPullParser.setInput(inStr, "utf-8");
            String name = null;

            // 获得事件类型
            // 在没有到达xml的尾部的时候
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                switch (eventType) {
                    // 在开始处理xml
                    case XmlPullParser.START_DOCUMENT:
                        // Created on the first event; if setInput or the first next() fails before
                        // this, the method returns null.
                        nameAndTextMap = new JSONObject();
                        break;

                    case XmlPullParser.START_TAG:
                        name = xmlPullParser.getName();
                        for (int i = 0, count = xmlPullParser.getAttributeCount(); i < count; ++i) {
                            nameAndTextMap.put(xmlPullParser.getAttributeName(i).trim(), xmlPullParser.getAttributeValue(i).trim());
                        }
                        break;

                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();

                        if (text != null && text.trim().length() != 0) {
                            text = text.replace("&amp;", "&");
                            nameAndTextMap.put(name.trim(), text.trim());
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStr != null) {
                    inStr.close();
                    inStr = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return nameAndTextMap;
    }


    /*
     * 解析xml数据
     * */
    public static JSONObject parseXml(InputStream is) {
        // Builds a DOM tree and returns a JSONObject of flashserver name-to-url pairs. Any
        // exception, including a flashserver without a name or url child, makes the whole call
        // return null.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // 不支持这些特性的解析器本身不加载外部实体
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element rootElement = document.getDocumentElement();
            Log.i("test", "根标签：" + rootElement.getNodeName());

            // getElementsByTagName searches all descendants in document order, so nested
            // flashserver elements are included, and a later duplicate name overwrites an earlier
            // one.
            NodeList flashserverList = rootElement.getElementsByTagName("flashserver");
            JSONObject serverJO = new JSONObject();
            for (int i = 0; i < flashserverList.getLength(); i++) {
                Element flashserverEle = (Element) flashserverList.item(i);
                // item(0) takes the first matching descendant, so only the first name and url of
                // each entry are used.
                Element nameEle = (Element) flashserverEle.getElementsByTagName("name").item(0);
                String nameText = nameEle.getTextContent();
                Element urlEle = (Element) flashserverEle.getElementsByTagName("url").item(0);
                String urlText = urlEle.getTextContent();
                Element useEle = (Element) flashserverEle.getElementsByTagName("use").item(0); //不一定有这个标签
                // With a use tag, only the exact text "true" adds the entry, keyed with an "@@"
                // suffix. Any other text adds nothing. Without a use tag, the plain name is the
                // key. For example, name "img", url "u" and use "true" give "img@@":"u".
                if (useEle != null) {
                    String useText = useEle.getTextContent();
                    if (useText != null && useText.equals("true")) {
                        serverJO.put(nameText + "@@", urlText);
                    }
                } else {
                    serverJO.put(nameText, urlText);
                }
            }
            return serverJO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}

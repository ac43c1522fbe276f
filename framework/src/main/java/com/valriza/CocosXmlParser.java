package com.valriza;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds an XML message from a map (the subclass lays out the elements) and keeps it both as
 * text and as a file of the given name in the app's files folder.
 */
public abstract class CocosXmlParser {
    private final Context context;
    private final String fileName;
    private String xmlBody;
    private File xmlFile;

    public CocosXmlParser(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    protected abstract void buildXml(Document doc, Map<String, String> map);

    protected void addElement(Element parent, String name, String value) {
        // A null value still writes the element, with empty text.
        parent.addElement(name).setText(value == null ? "" : value);
    }

    public void createXml(Map<String, String> map) {
        Document doc = DocumentHelper.createDocument();
        doc.setXMLEncoding("UTF-8");
        buildXml(doc, map);
        // The text is kept even when the file can't be written.
        xmlBody = doc.asXML();
        // Each call overwrites the file of that name.
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xmlBody.getBytes(StandardCharsets.UTF_8));
            // Set only after a whole write, so on failure the previous file, or null, stays.
            xmlFile = file;
        } catch (IOException e) {
            LogTag.error("createXml(): " + e);
        }
    }

    public String getXmlBody() {
        return xmlBody;
    }

    public File getXmlFile() {
        return xmlFile;
    }
}

/*
 * Saves and loads settings objects as XML, and holds XML escaping and DOM parsing helpers. Writing
 * always emits an XML declaration, then a marker processing instruction, then the XStream form of
 * the object. Reading peeks at the first 80 characters: if the marker is present the stream goes
 * to XStream, otherwise it is decoded as java.beans XMLDecoder output. A static block configures
 * one shared XStream instance before any read or write: allowed type patterns, converters and
 * aliases scanned from annotated classes. DOM parsing uses a shared factory with external entities
 * and DTD loading switched off where the parser allows.
 */
package com.renleto.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.xk72.charles.config.ToolConfiguration;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class ConfigurationFiles {
  /**
   * Shared with ToolConfigurationMapConverter, which logs skipped entries here.
   */
  static final Logger logger = Logger.getLogger("com.xk72.util.XMLUtils");

  /**
   * This marker is what readObject searches for to pick XStream over XMLDecoder, so it must stay
   * within the first 80 characters that writeXml produces.
   */
  private static final String header = "<?charles serialisation-version='2.0' ?>";
  private static final Charset utf8 = Charset.forName("UTF-8");

  private static final XStream xstream;

  private static String basePackage = "com.xk72.charles";

  static {
    // DomDriver reads each document fully into a DOM before mapping it to objects.
    xstream = new XStream(new PureJavaReflectionProvider(), new DomDriver());
    // Elements with no matching field are skipped, so files that carry extra fields still load
    // instead of failing.
    xstream.ignoreUnknownElements();
    // XStream reads only the types it is allowed to; the settings hold the program's own classes
    xstream.allowTypesByWildcard(new String[] { "com.xk72.**", "com.app.**" });
    // Only the "configs" field of ToolConfiguration uses this converter, so a tool entry whose
    // class cannot be resolved is dropped with a warning rather than aborting the whole read.
    xstream.registerLocalConverter(ToolConfiguration.class, "configs", new ToolConfigurationMapConverter(xstream.getMapper()));
    xstream.registerConverter(new LevelConverter());
    // With autodetection off, aliases come only from the classes scanned below, and they are
    // registered once here before any read or write.
    xstream.autodetectAnnotations(false);
    // basePackage is read only in this static block, so assigning it later changes nothing.
    Collection c = new ClassScanner(basePackage, new AnnotationChecker<XStreamAlias>(XStreamAlias.class)).findClasses();
    xstream.processAnnotations((Class[]) c.toArray(new Class[c.size()]));
  }

  /**
   * The ampersand is replaced first so the entities added by later steps are not escaped again;
   * for example "<a>" becomes "&lt;a&gt;", whereas doing "&" last would turn it into
   * "&amp;lt;a&amp;gt;".
   */
  public static String escapeXml(String s) {
    s = Strings.replace(s, "&", "&amp;");
    s = Strings.replace(s, "<", "&lt;");
    s = Strings.replace(s, ">", "&gt;");
    s = Strings.replace(s, "\"", "&quot;");
    s = Strings.replace(s, "'", "&apos;");
    return s;
  }

  public static String unescapeXml(String s) {
    s = Strings.replace(s, "&amp;", "&");
    s = Strings.replace(s, "&lt;", "<");
    s = Strings.replace(s, "&gt;", ">");
    s = Strings.replace(s, "&quot;", "\"");
    s = Strings.replace(s, "&apos;", "'");
    return s;
  }

  /**
   * Builds the same bytes as writeToFile in memory and decodes them as UTF-8; an IOException is
   * rethrown unchecked.
   */
  private static String toXmlString(Object o) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        writeXml(baos, o);
        return new String(baos.toByteArray(), utf8);
      }
      finally {
        baos.close();
      }
    }
    catch (IOException ioE) {
      throw new RuntimeException(ioE);
    }
  }

  @SneakyThrows
  public static void writeToFile(File f, Object o) {
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
    try {
      writeXml(out, o);
    }
    finally {
      out.close();
    }
  }

  /**
   * The declaration plus newline is 40 characters and the marker is 40 more, so the marker ends
   * exactly at character 80, the limit readHeader reads; lengthening the declaration would push
   * the marker out of view and make files read back through XMLDecoder.
   */
  private static void writeXml(OutputStream o, Object obj) throws IOException {
    Writer out = new OutputStreamWriter(o, utf8);

    out.write("<?xml version='1.0' encoding='UTF-8' ?>\n");
    out.write(ConfigurationFiles.header);
    out.write("\n");
    xstream.toXML(obj, out);

    // The writer buffers encoded bytes, so without this flush the tail of the XML could be lost;
    // it is not closed, leaving the caller's stream open for the caller to close.
    out.flush();
  }

  /**
   * Going through readObject means a string in either format is accepted; IOException is rethrown
   * unchecked.
   */
  private static Object deserializeString(String xml) {
    try {
      return readObject(new ByteArrayInputStream(xml.getBytes(utf8)));
    }
    catch (IOException ioE) {
      throw new RuntimeException(ioE);
    }
  }

  /**
   * The file stream is closed in every case; unchecked errors from XStream or XMLDecoder pass
   * through to the caller.
   */
  public static Object readFromFile(File f) throws IOException {
    InputStream in = new BufferedInputStream(new FileInputStream(f));
    try {
      return readObject(in);
    }
    finally {
      in.close();
    }
  }

  /**
   * The mark limit is Integer.MAX_VALUE because InputStreamReader reads ahead into its own buffer,
   * well past the 80 characters needed; reset then rewinds to the first byte so the chosen reader
   * sees the whole document, declaration included.
   */
  private static Object readObject(InputStream in) throws IOException {
    // reset needs mark support, which BufferedInputStream provides.
    final InputStream buffered = in.markSupported() ? in : new BufferedInputStream(in);
    buffered.mark(Integer.MAX_VALUE);

    String header = readHeader(buffered);

    buffered.reset();

    // The marker may sit anywhere in the first 80 characters; an empty or short stream without it
    // goes to XMLDecoder.
    if (header.contains(ConfigurationFiles.header)) {
      return readXStream(buffered);
    }
    else {
      return readJavaBeans(buffered);
    }
  }

  /**
   * Loops because a single read may return fewer characters than asked; end of stream stops early
   * and yields a shorter string, down to "" for an empty input. The reader is not closed, since
   * that would close the underlying stream.
   */
  private static String readHeader(InputStream in) throws IOException {
    InputStreamReader reader = new InputStreamReader(in, utf8);
    char[] buf = new char[80];

    int off = 0;
    int r;

    // off < 80 is tested first, so no read is ever asked for zero characters.
    while (off < 80 && (r = reader.read(buf, off, buf.length - off)) >= 0) {
      off += r;
    }

    String header = new String(buf, 0, off);
    return header;
  }

  private static Object readXStream(InputStream in) {
    // The stream is decoded as UTF-8 text whatever encoding the XML declaration names.
    return xstream.fromXML(new InputStreamReader(in, utf8));
  }

  /**
   * Maps an already parsed DOM subtree to an object using the same aliases, converters and allowed
   * types as file reads.
   */
  public static Object fromElement(Element e) {
    return xstream.unmarshal(new DomReader(e));
  }

  /**
   * Only the first object in the stream is returned; closing the decoder also closes the input
   * stream.
   */
  private static Object readJavaBeans(InputStream in) {
    XMLDecoder dec = new XMLDecoder(in);
    try {
      return dec.readObject();
    }
    finally {
      dec.close();
    }
  }

  /**
   * Shared by all callers; newDocumentBuilder runs under its lock because the factory is not
   * guaranteed to be thread-safe, while each parse runs unlocked on its own builder.
   */
  private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

  static {
    // Keep parsed documents from pulling in external entities or DTDs
    try {
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException pcE) {
      // the parser does not support these features; go on with its defaults
    }
  }

  /**
   * A builder configuration failure is rethrown as IOException and SAXException passes through;
   * the stream is not closed here.
   */
  public static Document parseDocument(InputStream in) throws IOException, SAXException {
    try {
      DocumentBuilder builder;
      synchronized (documentBuilderFactory) {
        builder = documentBuilderFactory.newDocumentBuilder();
      }
      return builder.parse(in);
    }
    catch (ParserConfigurationException pcE) {
      throw new IOException(pcE);
    }
  }
}

/*
 * Builds the viewer and editor lists for transaction panels, with one method for each mix of
 * request or response, headers or body, and viewing or editing. Each call creates a new ArrayList
 * of new instances, so lists from separate calls share no objects. Insertion order is the order
 * callers receive. Header lists are short, while body lists hold one entry per content format and
 * end with RawBodyViewer or RawBodyEditor.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.editors.CookieEditor;
import com.xk72.charles.gui.transaction.editors.HeadersEditor;
import com.xk72.charles.gui.transaction.editors.HexBodyEditor;
import com.xk72.charles.gui.transaction.editors.ImageBodyEditor;
import com.xk72.charles.gui.transaction.editors.RawBodyEditor;
import com.xk72.charles.gui.transaction.editors.RawHeadersEditor;
import com.xk72.charles.gui.transaction.editors.RequestLineEditor;
import com.xk72.charles.gui.transaction.editors.ResponseCookieEditor;
import com.xk72.charles.gui.transaction.editors.TextBodyEditor;
import com.xk72.charles.gui.transaction.editors.XmlTextEditor;
import com.xk72.charles.gui.transaction.editors.XmlTreeEditor;
import com.xk72.charles.gui.transaction.editors.amf.AmfBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonTextEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonTreeEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtobufTextEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtobufTreeEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.FormBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AmfBodyViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AmfResponseViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.DocumentBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FontBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HtmlBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.MediaBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawHeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ResponseCookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ScriptBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.StyleSheetBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonHeadersViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonMessageViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonTextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonTreeViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.FormBodyViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.QueryStringViewer;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XmlMessageViewer;
import com.xk72.charles.gui.transaction.editors.XmlTextViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XmlTreeViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static factory methods and no state.
 */
public final class ViewerLists
{

    /**
     * Five request header viewers. QueryStringViewer appears only in this list, and CookieViewer
     * covers the request side where responses use ResponseCookieViewer.
     */
    public static List<TransactionViewer> createRequestHeaderViewers()
    {
        List list;
        list = new ArrayList();
        list.add(new HeadersViewer());
        list.add(new QueryStringViewer());
        list.add(new CookieViewer());
        list.add(new RawHeadersViewer());
        list.add(new JsonHeadersViewer());
        return list;
    }

    /**
     * Four entries: the request header list without QueryStringViewer and with
     * ResponseCookieViewer in place of CookieViewer, in the same relative order.
     */
    public static List<TransactionViewer> createResponseHeaderViewers() {
        List list;
        list = new ArrayList();
        list.add(new HeadersViewer());
        list.add(new ResponseCookieViewer());
        list.add(new RawHeadersViewer());
        list.add(new JsonHeadersViewer());
        return list;
    }

    /**
     * Nineteen body viewers, running from text and hex through HTML, images, style sheets and
     * scripts to XML, AMF, form, multipart, JSON, Protobuf and WebSocket views, with RawBodyViewer
     * last.
     */
    public static List<TransactionViewer> createRequestBodyViewers()
    {
        List list;
        list = new ArrayList();
        list.add(new TextBodyViewer());
        list.add(new HexBodyViewer());
        list.add(new HtmlBodyViewer());
        list.add(new ImageBodyViewer());
        list.add(new StyleSheetBodyViewer());
        list.add(new ScriptBodyViewer());
        list.add(new XmlTextViewer());
        list.add(new XmlTreeViewer());
        // Request bodies get only AmfBodyViewer, while the response list puts AmfResponseViewer in
        // front of it.
        list.add(new AmfBodyViewer());
        list.add(new FormBodyViewer());
        list.add(new MultipartBodyViewer());
        list.add(new JsonTextViewer());
        list.add(new JsonTreeViewer());
        list.add(new JsonMessageViewer());
        list.add(new XmlMessageViewer());
        list.add(new ProtobufTextViewer());
        list.add(new ProtobufTreeViewer());
        list.add(new WebSocketBodyViewer());
        list.add(new RawBodyViewer());
        return list;
    }

    /**
     * Twenty-three body viewers: the nineteen from the request list in the same relative order,
     * plus MediaBodyViewer, AmfResponseViewer, FontBodyViewer and DocumentBodyViewer, which appear
     * only for responses.
     */
    public static List<TransactionViewer> createResponseBodyViewers()
    {
        List list;
        list = new ArrayList();
        list.add(new TextBodyViewer());
        list.add(new HexBodyViewer());
        list.add(new HtmlBodyViewer());
        list.add(new ImageBodyViewer());
        list.add(new StyleSheetBodyViewer());
        list.add(new ScriptBodyViewer());
        list.add(new MediaBodyViewer());
        list.add(new XmlTextViewer());
        list.add(new XmlTreeViewer());
        list.add(new AmfResponseViewer());
        list.add(new AmfBodyViewer());
        list.add(new FormBodyViewer());
        list.add(new MultipartBodyViewer());
        // FontBodyViewer and DocumentBodyViewer sit between the multipart and JSON viewers.
        list.add(new FontBodyViewer());
        list.add(new DocumentBodyViewer());
        list.add(new JsonTextViewer());
        list.add(new JsonTreeViewer());
        list.add(new JsonMessageViewer());
        list.add(new XmlMessageViewer());
        list.add(new ProtobufTextViewer());
        list.add(new ProtobufTreeViewer());
        list.add(new WebSocketBodyViewer());
        list.add(new RawBodyViewer());
        return list;
    }

    /**
     * Four request header editors. RequestLineEditor comes first and has no counterpart in the
     * response header editor list.
     */
    public static List<TransactionViewer> createRequestHeaderEditors()
    {
        List list;
        list = new ArrayList();
        list.add(new RequestLineEditor());
        list.add(new HeadersEditor());
        list.add(new CookieEditor());
        list.add(new RawHeadersEditor());
        return list;
    }

    /**
     * Thirteen body editors, fewer than the viewers: there are no HTML, style sheet, script,
     * media, message or WebSocket editors, and RawBodyEditor comes last.
     */
    public static List<TransactionViewer> createRequestBodyEditors()
    {
        List list;
        list = new ArrayList();
        // The form and multipart editors follow the text editor directly, whereas in the viewer
        // lists they come after the XML and AMF entries.
        list.add(new TextBodyEditor());
        list.add(new FormBodyEditor());
        list.add(new MultipartBodyEditor());
        list.add(new HexBodyEditor());
        list.add(new ImageBodyEditor());
        list.add(new XmlTextEditor());
        list.add(new XmlTreeEditor());
        list.add(new AmfBodyEditor());
        list.add(new JsonTextEditor());
        list.add(new JsonTreeEditor());
        list.add(new ProtobufTextEditor());
        list.add(new ProtobufTreeEditor());
        list.add(new RawBodyEditor());
        return list;
    }

    /**
     * Three entries: the request header editor list without RequestLineEditor and with
     * ResponseCookieEditor in place of CookieEditor.
     */
    public static List<TransactionViewer> createResponseHeaderEditors()
    {
        List list;
        list = new ArrayList();
        list.add(new HeadersEditor());
        list.add(new ResponseCookieEditor());
        list.add(new RawHeadersEditor());
        return list;
    }

    /**
     * The same thirteen editors in the same order as the request body list, each a new instance,
     * so request and response panels get separate objects.
     */
    public static List<TransactionViewer> createResponseBodyEditors()
    {
        List list;
        list = new ArrayList();
        list.add(new TextBodyEditor());
        list.add(new FormBodyEditor());
        list.add(new MultipartBodyEditor());
        list.add(new HexBodyEditor());
        list.add(new ImageBodyEditor());
        list.add(new XmlTextEditor());
        list.add(new XmlTreeEditor());
        list.add(new AmfBodyEditor());
        list.add(new JsonTextEditor());
        list.add(new JsonTreeEditor());
        list.add(new ProtobufTextEditor());
        list.add(new ProtobufTreeEditor());
        list.add(new RawBodyEditor());
        return list;
    }
}

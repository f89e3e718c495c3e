/*
 * Static helpers for hashing, building signed API URLs, reading JSON replies, converting units,
 * logging out and rewriting SVG markup for display. createQueryUrl depends on md5 and on the key
 * and URLs in Constants, while checkLoggedin and logout read and reset the login statics there.
 * SVG text goes through parseXML, which edits the DOM and serializes it through returnXML, and
 * createHTML then wraps the result in a page.
 */
package nl.ixvovel.toonti.me.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.ixvovel.toonti.me.LoginActivity;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Functions {

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform charset (32 characters),
     * or null if MD5 is unavailable.
     */
    public static String md5(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(string.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps two with a
                // leading zero. Byte 0x0A gives "10a", kept as "0a"; byte -1 masks to 0xFF, gives
                // "1ff", and is kept as "ff".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Boolean checkLoggedin(){
        Boolean loggedin = false;
        // The user counts as logged out only when both fields are empty; one non-empty value
        // counts as logged in.
        if(Constants.email.equals("") && Constants.password.equals("")){
            loggedin = false;
        }else{
            loggedin = true;
        }
        return loggedin;
    }

    public static void sendToLogin(Context context){
        Intent i = new Intent(context, LoginActivity.class);
        context.startActivity(i);
    }

    public static boolean validateEmail (String email){
        return  Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Signs each request. With timestamp t in milliseconds and key K, the token is md5(md5(t + K)
     * + t), and the result is API_URL/domain/token/t.
     */
    public static String createQueryUrl(String domain){
        Date date = new Date();

        String timestamp = String.valueOf(date.getTime());
        //First create md5 hash
        String apiKey = timestamp + Constants.API_KEY;
        apiKey = md5(apiKey);
        apiKey = md5(apiKey + timestamp);

        String queryUrl = Constants.API_URL + "/" + domain + "/" + apiKey + "/" + timestamp;

        return queryUrl;
    }


    /**
     * Returns the first element's "response" value, plus the second element's error code when that
     * value is "401". A missing key throws JSONException, and an empty list, or a 401 list with
     * one element, throws IndexOutOfBoundsException.
     */
    public static ArrayList<String> getResponseCode(ArrayList<JSONObject> response) throws JSONException {
        ArrayList<String> result = new ArrayList<String>();
        String responseCode = response.get(0).getString("response");
        result.add(responseCode);
        if(responseCode.equals("401")){
            String error = response.get(1).getJSONObject("error").getString("code");
            result.add(error);
        }
        return result;
    }

    public static JSONObject createJSON(HttpResponse response) {
        // Try-with-resources closes the reader. Any read, encoding or parse failure is printed and
        // null is returned.
        try (Reader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[1000];
            // The loop starts with read = 0, so the first append adds nothing; it then reads
            // chunks of up to 1000 chars until read returns -1.
            for (int read = 0; read >= 0; read = in.read(buf)) {
                builder.append(buf, 0, read);
            }

            JSONTokener tokener = new JSONTokener( builder.toString() );
            return new JSONObject( tokener );

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The scale is density over 160 dpi: at 320 dpi, 10 dp becomes 20 px, and
        // convertPixelsToDp reverses this.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    public static String image(String url){
        // This is plain concatenation, and BASE_URL has no trailing slash, so url must carry its
        // own leading slash.
        return Constants.BASE_URL + url;
    }

    public static void logout(Context context){
        // We need an Editor object to make preference changes.
        SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // These empty values match the restore defaults in Constants.onCreate, so the next launch
        // starts logged out. commit writes synchronously before the statics are cleared.
        editor.putString("email", "");
        editor.putString("password", "");

        // Commit the edits!
        editor.commit();

        Constants.email = "";
        Constants.password = "";

        Constants.subscribedDomains = null;

        // The login screen opens only after all state is cleared.
        sendToLogin(context);
    }
    /**
     * Parses SVG text, forces the root size attributes and ensures the XLink namespace is
     * declared, then makes the image links of the root's direct children absolute.
     */
    public static String parseXML(String xml) throws UnsupportedEncodingException, SAXException, IOException, ParserConfigurationException, TransformerException{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The string is encoded as UTF-8. The default factory is not namespace-aware, so attribute
        // names like xlink:href are matched exactly as written.
        Document doc = db.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));

        Node root =  doc.getDocumentElement();
        Node attrType = doc.createAttribute("viewBox");
        attrType.setNodeValue("0 0 573 382");
        NodeList nodeList = root.getChildNodes();

        NamedNodeMap rootAttributes = root.getAttributes();
        // setNamedItem replaces any existing viewBox, so the root always ends up with this one.
        rootAttributes.setNamedItem(attrType);

        Boolean xlinkNode = false;
        for(int y =0; y<rootAttributes.getLength(); y++){
            Node rootAttribute = rootAttributes.item(y);
            if(rootAttribute.getNodeName().equals("xmlns:xlink")){
                xlinkNode = true;
            }
            // width and height are overwritten only if present; missing ones are not added.
            if(rootAttribute.getNodeName().equals("width")){
                rootAttribute.setNodeValue("275");
            }
            if(rootAttribute.getNodeName().equals("height")){
                rootAttribute.setNodeValue("180");
            }
        }

        //Create xmlns:xlink if not exists
        if(!xlinkNode){
            // Without this declaration, the xlink prefix on href attributes would be unbound in
            // the serialized output.
            attrType = doc.createAttribute("xmlns:xlink");
            attrType.setNodeValue("http://www.w3.org/1999/xlink");
            rootAttributes.setNamedItem(attrType);
        }

        // Only the root's direct children are visited, so images nested inside groups keep their
        // hrefs unchanged.
        for(int j=0; j<nodeList.getLength(); j++){
            Node subNode =  nodeList.item(j);
            String nodeName = subNode.getNodeName();
            NamedNodeMap attributes =  subNode.getAttributes();
            // text nodes have no attributes
            if(attributes == null){
                continue;
            }

            //Format image urls
            for(int k = 0; k<attributes.getLength(); k++){
                Node attribute = attributes.item(k);
                if(nodeName.equals("image") && attribute.getNodeName().equals("xlink:href")){
                    // A relative href such as /img/a.png becomes BASE_URL followed by /img/a.png.
                    attribute.setNodeValue(Constants.BASE_URL+attribute.getNodeValue());
                }
            }

            //If g type then also check children
            if(nodeName.equals("g")){
                NodeList props =  subNode.getChildNodes();
                for(int x = 0; x<props.getLength(); x++){
                    Node prop = props.item(x);
                    String propName = prop.getNodeName();
                }
            }
        }

        return returnXML(doc);
    }

    public static String returnXML(Document doc) throws TransformerException
    {
        //Output the XML

        //set up a transformer
        Source source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        // Dropping the XML declaration lets the string sit inside an HTML body.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        //create string from xml tree
        transformer.transform(source, result);
        String showableData = stringWriter.getBuffer().toString();

        return showableData;
    }

    /**
     * Wraps the SVG in a page that loads a web font and sets margins and padding to zero, so the
     * drawing starts at the page corner.
     */
    public static String createHTML(String svg){
        String html = "<html><head><title>local webview</title><style type=\"text/css\">"+
                "  @font-face{ font-family: \"MarkerFeltThin-Plain\"; src: url('http://fonts.example/maft-webfont.ttf'); } "+
                "*{ margin: 0; padding: 0; } "+
                "</style></head> " +
                "<body >" +
                svg +
                "</body></html>";
        return html;
    }

}

/*
 * Downloads an XML document from a URL on a background thread and keeps the text of its urlfarmaci
 * and urlesami elements for the getters. fetchXML starts the thread, which opens the connection,
 * builds a pull parser with namespaces off and passes it to parseXMLAndStoreIt. A caller can poll
 * parsingComplete until it turns false, then check parsingFailed before reading the URLs.
 */
package it.fensario.tsmed;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleXML
{
    private String country = "county";
    /**
     * This and pressure are overwritten by the value attribute read at the temperature and version
     * end tags.
     */
    private String temperature = "temperature";
    private String humidity = "humidity";
    private String pressure = "pressure";
    /**
     * urlEsami starts null while urlFarmaci starts empty, so the two getters differ when their
     * element is absent.
     */
    private String urlEsami=null;
    private String EsamiDataversione=null;
    private String urlFarmaci="";
    private String FarmaciDataversione="";
    private String urlString = null;
    /**
     * Starts true and becomes false when the fetch ends, at END_DOCUMENT or on an exception;
     * parsingFailed, set before it, tells the failure. Both are volatile because the worker
     * thread writes them while other threads read them.
     */
    public volatile boolean parsingComplete = true;
    public volatile boolean parsingFailed = false;
    /**
     * This is assigned on the worker thread each time fetchXML runs.
     */
    private XmlPullParserFactory xmlFactoryObject;
    private static final String TAG = "Handlexml";

    public HandleXML(String url)
    {
        this.urlString = url;
    }

    public String getUrlFarmaci() {
        return urlFarmaci;
    }

    public String getFarmaciDataversione() {
        return FarmaciDataversione;
    }

    public String geturlEsami() {
        return urlEsami;
    }
    public String geturlEsamiDataversione() {
        return EsamiDataversione;
    }

    /**
     * Walks every event until END_DOCUMENT; the END_TAG names are matched exactly, so the case
     * must match.
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text=null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // getName is null for TEXT events, but those never reach the name comparisons.
                String name=myParser.getName();
                switch (event){
                    case XmlPullParser.START_TAG:
                        // Resetting here makes an empty element store an empty string; for
                        // example, START_TAG urlesami, TEXT x and END_TAG urlesami leave urlEsami
                        // as x.
                        text = "";
                        Log.i(TAG, "HandleXML  START_TAG:"+ name);
                        break;
                    case XmlPullParser.TEXT:
                        // text keeps the last TEXT seen since the last START_TAG, the element's
                        // text at its END_TAG.
                        text = myParser.getText();
                        Log.i(TAG, "HandleXML  TEXT:"+ text);
                        break;

                    case XmlPullParser.END_TAG:
                        if(name.equals("urlfarmaci")){
                            urlFarmaci = text;
                            Log.i(TAG, "HandleXML  getAttributeValue urlFarmaci:"+urlFarmaci);
                        }
                        else if(name.equals("urlesami")){
                            urlEsami=text;
                            Log.i(TAG, "HandleXML  getAttributeValue urlEsami:"+ urlEsami);
                        }
                        else if(name.equals("version")){
                            pressure = myParser.getAttributeValue(null,"value");
                        }

                        else if(name.equals("temperature")){
                            temperature = myParser.getAttributeValue(null,"value");
                        }

                        else{
                            Log.i(TAG, "HandleXML  else :"+ myParser.getText());
                        }
                        break;
                }
                event = myParser.next();
            }
            // This is reached only when the loop ends normally, leaving parsingFailed false.
            parsingComplete = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "HandleXML  parsing Exception:"+ e.getMessage());
            parsingFailed = true;
            parsingComplete = false;
        }
        Log.i(TAG, "HandleXML  parsingComplete:"+ text);
    }

    /**
     * Returns at once; the values are ready only after the thread clears parsingComplete.
     */
    public void fetchXML()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null or malformed urlString throws here, and the catch below sets both
                    // flags.
                    URL url = new URL(urlString);
                    InputStream stream = url.openConnection().getInputStream();

                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();

                    // With namespaces off, getName returns the raw tag name including any prefix,
                    // which the comparisons then match.
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(stream, null);

                    parseXMLAndStoreIt(myparser);
                    // parseXMLAndStoreIt catches its own exceptions, so the stream is still closed
                    // after a parse failure.
                    stream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.i(TAG, "HandleXML  Exception:"+ e.getMessage());
                    parsingFailed = true;
                    parsingComplete = false;
                }
            }
        });

        thread.start();
    }
}

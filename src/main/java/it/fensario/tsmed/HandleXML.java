package it.fensario.tsmed;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Downloads an XML document from the given URL on a worker thread. It keeps the text of the
 * urlfarmaci and urlesami elements for the getters.
 */
public class HandleXML
{
    private String country = "county";
    private String temperature = "temperature";
    private String humidity = "humidity";
    private String pressure = "pressure";
    private String urlEsami=null;
    private String EsamiDataversione=null;
    private String urlFarmaci="";
    private String FarmaciDataversione="";
    private String urlString = null;
    /**
     * Starts true and becomes false only when parsing reaches END_DOCUMENT without an exception.
     * It is volatile because the worker thread writes it while other threads read it.
     */
    public volatile boolean parsingComplete = true;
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

    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text=null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // getName is null for TEXT events, so name is used only in the END_TAG branch.
                String name=myParser.getName();
                switch (event){
                    case XmlPullParser.START_TAG:
                        Log.i(TAG, "HandleXML  START_TAG:"+ name);
                        break;
                    case XmlPullParser.TEXT:
                        // text keeps the last TEXT seen and is used only by the final log line.
                        text = myParser.getText();
                        Log.i(TAG, "HandleXML  TEXT:"+ text);
                        break;

                    case XmlPullParser.END_TAG:
                        if(name.equals("urlfarmaci")){
                            urlFarmaci = myParser.getText();
                            Log.i(TAG, "HandleXML  getAttributeValue urlFarmaci:"+urlFarmaci);
                        }
                        else if(name.equals("urlesami")){
                            urlEsami=myParser.getText();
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
            // This is not reached when an exception is thrown, so the flag stays true after a
            // failed download or parse.
            parsingComplete = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "HandleXML  parsing Exception:"+ e.getMessage());
        }
        Log.i(TAG, "HandleXML  parsingComplete:"+ text);
    }

    public void fetchXML()
    {
        // Network I/O runs off the main thread, since Android rejects it on the UI thread.
        // fetchXML returns before any result is available.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(urlString);
                    InputStream stream = url.openConnection().getInputStream();

                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();

                    // With namespace processing off, element names are matched exactly as written,
                    // including any prefix.
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser detect the charset from the document.
                    myparser.setInput(stream, null);

                    parseXMLAndStoreIt(myparser);
                    stream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.i(TAG, "HandleXML  Exception:"+ e.getMessage());
                }
            }
        });

        thread.start();
    }
}

/*
 * Reads a raw Android resource through the application context and returns its text as one string.
 */
package edu.columbia.ciesin.hazpop.util;

import edu.columbia.ciesin.hazpop.HazpopApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {

    private static final String LOG_PREFIX = "HP: FileUtil";

    /* Read a file from the Android 'raw' folder into a string and return it. */
    public static String getRawFileAsString( int nResourceId ){

        StringBuilder builder = new StringBuilder();

        InputStream ins = HazpopApplication.getAppContext().getResources().openRawResource( nResourceId );

        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        String sLine;
        try {
            // readLine drops line terminators, so lines are joined with nothing between them;
            // "a\nb" comes back as "ab". A read error returns whatever was gathered before it.
            while ((sLine = reader.readLine()) != null) {
                builder.append(sLine);
            }
            ins.close();
        }
        catch (Exception ex) {

        }

        return( builder.toString() );
    }
}

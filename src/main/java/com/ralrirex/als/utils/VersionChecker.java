/*
 * Fetches the app's store page on the AsyncTask worker thread and pulls a dotted version number
 * out of its text.
 */
package com.ralrirex.als.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the newest version of the app from its store page; null when it can't tell.
 */
public class VersionChecker extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        StringBuilder page = new StringBuilder();
        // The page is joined without line breaks. Any failure to open or read it gives null.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL("https://play.google.com/store/apps/details?id=com.ralrirex.als&hl=en").openStream()))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                page.append(line);
            }
        } catch (Exception e) {
            return null;
        }
        // Takes the first quoted dotted number between three opening and two closing brackets,
        // e.g. [[["1.2.3"]] gives 1.2.3. No match gives null.
        Matcher m = Pattern.compile("\\[\\[\\[\"(\\d+(?:\\.\\d+)+)\"\\]\\]").matcher(page);
        return m.find() ? m.group(1) : null;
    }
}

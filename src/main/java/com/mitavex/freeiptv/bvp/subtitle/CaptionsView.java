package com.mitavex.freeiptv.bvp.subtitle;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a video's captions: loads an SRT or WebVTT file (from a URL, a content URI or a file path),
 * and shows the cue of the playback position it is given, shifted by an offset.
 */
public class CaptionsView extends TextView {

    public enum CMime {SUBRIP, WEBVTT}

    static class Cue {
        final long start;
        final long end;
        final String text;

        Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    private List<Cue> cues = new ArrayList<>();
    private long offset;
    private int loads;

    public CaptionsView(Context context) {
        this(context, null);
    }

    public CaptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the captions in the background; they show from the next position update on. */
    public void setCaptionsSource(final Uri source, CMime mime, final String encoding) {
        final int load = ++loads;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Cue> parsed = new ArrayList<>();
                try {
                    parsed = parse(new String(read(source), encoding == null || encoding.isEmpty() ? "UTF-8" : encoding));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<Cue> loaded = parsed;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == loads) cues = loaded;
                    }
                });
            }
        }).start();
    }

    private byte[] read(Uri source) throws Exception {
        String scheme = source.getScheme();
        InputStream in;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            in = ((HttpURLConnection) new URL(source.toString()).openConnection()).getInputStream();
        } else if ("content".equals(scheme)) {
            in = getContext().getContentResolver().openInputStream(source);
        } else {
            in = new FileInputStream(source.getPath());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** SRT and WebVTT alike: each cue is a "start --> end" line and the text lines under it. */
    static List<Cue> parse(String text) {
        List<Cue> parsed = new ArrayList<>();
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].contains("-->")) continue;
            String[] times = lines[i].split("-->");
            StringBuilder cue = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                cue.append(cue.length() > 0 ? "\n" : "").append(lines[++i].replaceAll("<[^>]*>", ""));
            }
            try {
                parsed.add(new Cue(time(times[0]), time(times[1].trim().split("\\s")[0]), cue.toString()));
            } catch (RuntimeException e) {
                // a malformed timing line: the cue is left out
            }
        }
        return parsed;
    }

    /** "01:02:03,456", "01:02:03.456" or "02:03.456" in milliseconds. */
    static long time(String value) {
        String[] parts = value.trim().replace(',', '.').split(":");
        long ms = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        for (int i = parts.length - 2, scale = 60000; i >= 0; i--, scale *= 60) {
            ms += Long.parseLong(parts[i]) * scale;
        }
        return ms;
    }

    /** Shifts the captions: a positive offset shows each cue that much later. */
    public void setOffset(long offsetMs) {
        offset = offsetMs;
    }

    public void update(long positionMs) {
        String shown = "";
        for (Cue cue : cues) {
            if (positionMs >= cue.start + offset && positionMs < cue.end + offset) {
                shown = cue.text;
                break;
            }
        }
        if (!shown.contentEquals(getText())) setText(shown);
    }

    public void clear() {
        loads++;
        cues = new ArrayList<>();
        setText("");
    }
}

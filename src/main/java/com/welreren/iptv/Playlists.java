/*
 * Loads M3U playlist text from a stream or an HTTP address and turns it into channel entries.
 * request fetches with fixed timeouts and passes the body to read, which caps its size and decodes
 * it as UTF-8. parse then walks the lines, carrying the title and group from #EXTINF and #EXTGRP
 * tags to the next address line. stream is the shared test for a playable address, used both by
 * parse and by checkHlsUrl while validateLocalHls checks local HLS text.
 */
package com.welreren.iptv;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Playlists {
    /**
     * TITLE skips the attribute list, letting quoted values hold commas, and captures everything
     * after the first unquoted comma; for #EXTINF:-1 tvg-name="A, B",News it yields "News".
     */
    private static final Pattern TITLE=Pattern.compile("^#EXTINF:(?:[^\",]|\"[^\"]*\")*,(.*)$"),
            GROUP=Pattern.compile("\\bgroup-title=\"([^\"]*)\"",Pattern.CASE_INSENSITIVE),
            HLS=Pattern.compile("(?m)^#EXT-X-"),
            HLS_URI=Pattern.compile("(?:[A-Z0-9-]+-)?URI=\"([^\"]*)\"");

    static String read(InputStream input,int maxBytes)throws IOException{
        if(input==null)throw new IOException("فایل باز نشد.");
        try(InputStream source=input;ByteArrayOutputStream output=new ByteArrayOutputStream()){
            byte[] buffer=new byte[8192];
            int read;
            while((read=source.read(buffer))!=-1){
                // The limit is checked before each write, so the bytes kept never exceed maxBytes,
                // and a stream of exactly maxBytes is accepted.
                if(output.size()+read>maxBytes)throw new IOException("حجم فایل بیشتر از حد مجاز است.");
                output.write(buffer,0,read);
            }
            String text=new String(output.toByteArray(),StandardCharsets.UTF_8);
            // Strip a leading UTF-8 byte order mark.
            return text.startsWith("\uFEFF")?text.substring(1):text;
        }
    }

    static String request(String source) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below instead of
        // loading another address.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("پاسخ سرور: " + connection.getResponseCode());
            // Bodies are capped at 10 * 1024 * 1024 = 10,485,760 bytes, and the finally block
            // disconnects whether reading succeeds or throws.
            return read(connection.getInputStream(), 10 * 1024 * 1024);
        } finally {
            connection.disconnect();
        }
    }

    static String server(String value){
        URI uri=URI.create(value.trim());
        if(!"https".equalsIgnoreCase(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null
                ||uri.getQuery()!=null||uri.getFragment()!=null)
            throw new IllegalArgumentException("نشانی پایهٔ HTTPS را وارد کنید.");
        return uri.toASCIIString().replaceAll("/+$","")+"/";
    }

    /**
     * Accepts http, https, rtsp, rtsps and rtmp in any letter case with no whitespace, and also
     * needs Android's Uri parser to find a host.
     */
    static boolean stream(String value){
        return value.matches("(?i)^(https?|rtsps?|rtmp)://[^\\s]+$") && Uri.parse(value).getHost()!=null;
    }

    static boolean hls(String text){return HLS.matcher(text).find();}

    /**
     * Needs the #EXTM3U header, then every non-comment line and every URI attribute in an #EXT-X-
     * tag must be an absolute http or https address; the first failing one throws.
     */
    static void validateLocalHls(String text)throws IOException{
        if(!text.trim().startsWith("#EXTM3U"))throw new IOException("سرآیند HLS معتبر نیست.");
        for(String line:text.split("\\r\\n|\\n|\\r")){
            String trimmed=line.trim();
            if(trimmed.isEmpty())continue;
            if(!trimmed.startsWith("#"))checkHlsUrl(trimmed);
            if(trimmed.startsWith("#EXT-X-")){
                Matcher attribute=HLS_URI.matcher(trimmed);
                while(attribute.find())checkHlsUrl(attribute.group(1));
            }
        }
    }

    /**
     * The first test narrows stream's schemes to http and https, while stream still adds the host
     * check.
     */
    private static void checkHlsUrl(String value)throws IOException{
        if(!value.matches("(?i)^https?://[^\\s]+$")||!stream(value))
            throw new IOException("در فایل HLS محلی، نشانی سگمنت‌ها، کلیدها و زیرلیست‌ها باید کامل و HTTP(S) باشد.");
    }

    static List<Channel> parse(String text,String sourceUrl)throws IOException{
        List<Channel> channels=new ArrayList<>();
        String title="", group="";
        for(String rawLine:text.split("\\r\\n|\\n|\\r")){
            String line=rawLine.trim();
            if(line.isEmpty())continue;
            if(line.startsWith("#EXTINF:")){
                Matcher titleMatcher=TITLE.matcher(line),groupMatcher=GROUP.matcher(line);
                // A tag with no unquoted comma gives an empty title, which later becomes a
                // numbered default name.
                title=titleMatcher.find()?titleMatcher.group(1).trim():"";
                group=groupMatcher.find()?groupMatcher.group(1).trim():"";
            } else if(line.startsWith("#EXTGRP:")){
                // substring(8) drops the eight-character "#EXTGRP:" prefix; this replaces the
                // group from an earlier #EXTINF, but a later #EXTINF line resets it again.
                group=line.substring(8).trim();
            } else if(!line.startsWith("#")){
                // Relative entries are resolved against the playlist's own address.
                if(sourceUrl!=null && !stream(line))
                    try{line=URI.create(sourceUrl).resolve(line).toString();}catch(IllegalArgumentException ignored){}
                // Entries that still fail after resolution, or that are relative when sourceUrl is
                // null, are skipped without error.
                if(stream(line)){
                    // An unnamed entry is numbered by its 1-based position among kept channels, so
                    // the third kept entry gets 3.
                    channels.add(new Channel(title.isEmpty()?"کانال "+(channels.size()+1):title,group,line));
                    // The check runs after adding, so 30,000 entries pass and the 30,001st throws.
                    if(channels.size()>30_000)throw new IOException("حداکثر ۳۰٬۰۰۰ کانال در هر فهرست.");
                }
                // Title and group reset after every address line, kept or skipped, so tags never
                // carry over to a later entry.
                title="";group="";
            }
        }
        // Input with no usable entry is an error rather than an empty list.
        if(channels.isEmpty())throw new IOException("هیچ نشانی پخش معتبری در فهرست پیدا نشد.");
        return channels;
    }

    /**
     * Immutable value holding the display name, a possibly empty group and the playback address.
     */
    record Channel(String name,String group,String url){}
}

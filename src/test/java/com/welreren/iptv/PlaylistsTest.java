/*
 * Unit tests that pin the static rules in Playlists: M3U parsing with tag carry-over and relative
 * resolution, a per-list channel cap, address and server-base checks, local HLS validation, and
 * capped stream reading. Each test calls Playlists directly and shares no state with the others.
 */
package com.welreren.iptv;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The playlist rules that imports and the server list rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    @Test public void parseKeepsTagsForTheNextAddressOnlyAndResolvesRelativeEntries() throws Exception {
        List<Playlists.Channel> channels = Playlists.parse("#EXTINF:-1,Lost\nnot a link\n#EXTINF:0,\n../b/two.ts\n"
                + "#EXTGRP:G\nrtsp://h.example/s\n", "https://h.example/a/list.m3u");
        assertEquals(new Playlists.Channel("کانال 1", "", "https://h.example/b/two.ts"), channels.get(0));
        assertEquals(new Playlists.Channel("کانال 2", "G", "rtsp://h.example/s"), channels.get(1));
        assertEquals(2, channels.size());
    }

    @Test public void parseRefusesMoreThanThirtyThousandChannels() {
        // 30,001 identical lines is one more than the 30,000 cap, so the failure comes from the
        // count alone and not from duplicates or content.
        String body = "http://h.example/x\n".repeat(30_001);
        IOException error = assertThrows(IOException.class, () -> Playlists.parse(body, null));
        assertEquals("حداکثر ۳۰٬۰۰۰ کانال در هر فهرست.", error.getMessage());
    }

    @Test public void addressChecks() {
        assertTrue(Playlists.stream("RTMP://h.example/live"));
        assertFalse(Playlists.stream("ftp://h.example/x"));
        assertFalse(Playlists.stream("http://"));
        assertFalse(Playlists.stream("http://h.example/a b"));
        assertEquals("https://h.example/p/", Playlists.server(" https://h.example/p// "));
        assertThrows(IllegalArgumentException.class, () -> Playlists.server("http://h.example/"));
        assertThrows(IllegalArgumentException.class, () -> Playlists.server("https://h.example/?a=1"));
        assertThrows(IllegalArgumentException.class, () -> Playlists.server("https://u@h.example/"));
    }

    @Test public void localHlsNeedsHeaderAndAbsoluteHttpAddresses() throws Exception {
        Playlists.validateLocalHls("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,URI=\"https://h.example/a.m3u8\"\nhttps://h.example/1.ts\n");
        assertThrows(IOException.class, () -> Playlists.validateLocalHls("https://h.example/1.ts\n"));
        assertThrows(IOException.class, () -> Playlists.validateLocalHls("#EXTM3U\nrtsp://h.example/1\n"));
        assertThrows(IOException.class, () -> Playlists.validateLocalHls("#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n"));
    }

    @Test public void readStripsByteOrderMarkAndKeepsItsCap() throws Exception {
        byte[] text = "\uFEFF#EXTM3U".getBytes(StandardCharsets.UTF_8);
        // The byte cap also counts the three UTF-8 bytes of the byte order mark. A cap of
        // text.length passes, and one byte less fails even though the returned text is shorter.
        assertEquals("#EXTM3U", Playlists.read(new ByteArrayInputStream(text), text.length));
        assertThrows(IOException.class, () -> Playlists.read(new ByteArrayInputStream(text), text.length - 1));
        assertThrows(IOException.class, () -> Playlists.read(null, 1));
    }
}

/*
 * Handles recordings end to end: the user picks a storage-access folder, its tree URI is kept in
 * private preferences, and finished temporary recording files are copied into that folder and
 * logged in a JSON history. show lists that history together with leftover temporary files,
 * opening saved items in a player and re-exporting leftovers. Disk and provider work runs on the
 * single IO thread, and toasts and dialogs are posted back to the main thread. confirmFolder must
 * receive the result Intent of the picker that choose starts.
 */
package com.welreren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Recordings {
    /**
     * Request code given to startActivityForResult in choose; the activity's result handling must
     * match it to route the picked folder into confirmFolder.
     */
    static final int PICK_FOLDER = 831;
    /**
     * One worker thread, so listings and exports queued here run one at a time in submission
     * order.
     */
    static final java.util.concurrent.ExecutorService IO = java.util.concurrent.Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("welreren", Context.MODE_PRIVATE);
    }

    /**
     * An empty string means no folder has been chosen yet; callers test isEmpty on it.
     */
    static String folder(Context c) {
        return prefs(c).getString("recording_tree", "");
    }

    static void toast(Context c, String m) {
        // Posting to the main looper lets this be called from the IO thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, m, Toast.LENGTH_LONG).show());
    }

    static File root(Context c) {
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // storage is used instead; show treats each subdirectory as one recording's temporary
        // files.
        File base = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) base = c.getFilesDir();
        File out = new File(base, "Welreren-recordings");
        if (!out.isDirectory() && !out.mkdirs())
            throw new IllegalStateException("فضای ضبط در دسترس نیست.");
        return out;
    }

    static void choose(Activity a) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // A device with no activity for ACTION_OPEN_DOCUMENT_TREE throws a RuntimeException here,
        // which becomes a toast.
        try { a.startActivityForResult(i,PICK_FOLDER); }
        catch(RuntimeException ex){ toast(a,"این دستگاه پوشه‌گزین فایل ندارد."); }
    }

    static void confirmFolder(Activity a,Intent result){
        Uri u=result.getData();
        if(u==null)return;
        // The result's flags say which grants the picker actually gave; without write access
        // nothing is stored.
        int granted=result.getFlags();
        int read=granted&Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if((granted&Intent.FLAG_GRANT_WRITE_URI_PERMISSION)==0) {
            toast(a,"اجازهٔ نوشتن در پوشه لازم است.");
            return;
        }
        // The persistable grant is taken before the dialog, so cancelling it keeps the previous
        // saved folder even though access to the new one is already held.
        try{ a.getContentResolver().takePersistableUriPermission(u,read|Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
        catch(RuntimeException ex){ toast(a,"اجازهٔ دائمی این پوشه دریافت نشد؛ پوشهٔ دیگری انتخاب کنید."); return; }
        new AlertDialog.Builder(a).setTitle("تأیید محل ذخیرهٔ ضبط")
          .setMessage(u.getPath()+"\n\nفایل بعد از توقف ضبط به این پوشه منتقل می‌شود.")
          .setNegativeButton("لغو",null)
          .setPositiveButton("تأیید و ذخیره",(d,w)->{prefs(a).edit().putString("recording_tree",u.toString()).apply();toast(a,"مسیر ذخیره شد.");}).show();
    }

    static void settings(Activity a) {
        String selected = folder(a);
        new AlertDialog.Builder(a).setTitle("ضبط کانال")
            .setMessage((selected.isEmpty() ? "پوشه‌ای انتخاب نشده است." : Uri.parse(selected).getPath()) +
                "\n\nضبط شامل تصویر و صدای خود کانال است؛ واترمارک پنل و رابط برنامه ذخیره نمی‌شوند. فضای موقت کافی روی دستگاه لازم است.")
            .setPositiveButton("انتخاب پوشه",(d,w)->choose(a)).setNeutralButton("فایل‌های ضبط‌شده",(d,w)->show(a))
            .setNegativeButton("بستن",null).show();
    }

    static String stamp(){
        // Locale.ROOT keeps ASCII digits, and the pattern uses only hyphens and underscores, so
        // the result is usable inside a file name.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.ROOT).format(new Date());
    }

    static String safeName(String s){
        // Control characters and file-system separators become underscores, for example "News:
        // Live/HD" becomes "News_ Live_HD".
        String out=s.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]","_").trim();
        // A title that is empty after cleaning falls back to "Welreren"; the base is cut to 64
        // characters, and the extension is added after that.
        return out.isEmpty()?"Welreren":out.substring(0,Math.min(64,out.length()));
    }

    static String mime(String n){
        // Matching is case-insensitive, so "clip.TS" gives video/mp2t; any unlisted extension
        // falls back to video/mpeg.
        String x=n.toLowerCase(Locale.ROOT);
        return x.endsWith(".mp4")?"video/mp4":x.endsWith(".mkv")?"video/x-matroska"
            :x.endsWith(".ts")?"video/mp2t":x.endsWith(".avi")?"video/x-msvideo":"video/mpeg";
    }

    /**
     * Copies one finished file into the chosen tree and records it; any exception leaves the
     * source file in place for later recovery.
     */
    static void export(Context c,File source,String title,String tree)throws Exception{
        // createDocument needs a parent document URI, so the tree URI is turned into the URI of
        // its root document.
        Uri root=DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree),DocumentsContract.getTreeDocumentId(Uri.parse(tree)));
        // The extension is taken from the last dot, so "a.part.mp4" keeps ".mp4", and a name with
        // no dot gets ".ts".
        String ext=source.getName().contains(".")?source.getName().substring(source.getName().lastIndexOf('.')):".ts";
        String name=safeName(title)+ext;
        Uri doc=DocumentsContract.createDocument(c.getContentResolver(),root,mime(name),name);
        if(doc==null)throw new IOException("ساخت فایل در پوشه انجام نشد.");
        // Any failure after the document was created removes the partial copy.
        try{
            try(FileInputStream in=new FileInputStream(source);
                OutputStream out=c.getContentResolver().openOutputStream(doc,"w")){
                if(out==null)throw new IOException("پوشه قابل نوشتن نیست.");
                // A 128 KiB buffer; the running total is compared to the source length to catch a
                // short copy.
                byte[] b=new byte[128*1024];int n;long total=0;
                while((n=in.read(b))!=-1){out.write(b,0,n);total+=n;}
                out.flush();if(total!=source.length())throw new IOException("فایل کامل منتقل نشد.");
            }
            // A second check uses the size the provider reports, and is skipped when the provider
            // returns no cursor or a null size.
            try(Cursor cur=c.getContentResolver().query(doc,new String[]{android.provider.OpenableColumns.SIZE},null,null,null)){
                if(cur!=null&&cur.moveToFirst()&&!cur.isNull(0)&&cur.getLong(0)!=source.length())
                    throw new IOException("اندازهٔ فایل منتقل‌شده درست نیست.");
            }
            // Locking on the class keeps two threads' read-modify-write of the history from losing
            // an entry.
            synchronized(Recordings.class){
                JSONArray old=new JSONArray(prefs(c).getString("recording_history","[]"));
                JSONArray keep=new JSONArray();
                keep.put(new JSONObject().put("uri",doc.toString()).put("name",name).put("mime",mime(name)).put("at",System.currentTimeMillis()));
                // The new entry goes first, followed by at most 199 older ones, so the list holds
                // at most 200; with 200 stored, the oldest is dropped.
                for(int i=0;i<old.length()&&i<199;i++)keep.put(old.get(i));
                // commit returns whether the write succeeded, so a failed save becomes an
                // exception that also deletes the copied document.
                if(!prefs(c).edit().putString("recording_history",keep.toString()).commit())
                    throw new IOException("ثبت فهرست ضبط‌ها انجام نشد.");
            }
        }catch(Exception ex){try{DocumentsContract.deleteDocument(c.getContentResolver(),doc);}catch(Exception ignored){}throw ex;}
        // Reached only after the copy, both size checks and the history update have succeeded.
        source.delete();
    }

    static void show(Activity a) {
        IO.execute(() -> {
            ArrayList<JSONObject> history = new ArrayList<>();
            try{
                // A parse error here goes to the catch below, and the entries gathered up to that
                // point are still shown.
                JSONArray stored = new JSONArray(prefs(a).getString("recording_history","[]"));
                for(int i=0;i<stored.length();i++) history.add(stored.getJSONObject(i));
                // Also list leftover temporary files from recordings that are no longer running.
                File[] dirs = root(a).listFiles();
                if(dirs != null) for(File dir : dirs) {
                    if(!dir.isDirectory() || RecordingService.owns(dir)) continue;
                    File[] parts = dir.listFiles();
                    if(parts == null) continue;
                    // Empty files and the title.txt file are not offered for recovery.
                    for(File part : parts) if(part.isFile() && part.length()>0 && !part.getName().equals("title.txt"))
                        history.add(new JSONObject().put("name","بازیابی: "+part.getName()).put("local",part.getAbsolutePath()));
                }
            }catch(Exception ex){ toast(a,"خواندن فهرست ضبط‌ها کامل نشد."); }
            a.runOnUiThread(() -> {
                // The activity may have closed while the IO thread was reading.
                if(a.isFinishing() || a.isDestroyed()) return;
                if(history.isEmpty()){ toast(a,"هنوز فایل ضبط‌شده‌ای نیست."); return; }
                String[] names = new String[history.size()];
                for(int i=0;i<history.size();i++) names[i]=history.get(i).optString("name");
                new AlertDialog.Builder(a).setTitle("ضبط‌ها و فایل‌های قابل بازیابی").setItems(names,(d,i)->{
                    JSONObject item=history.get(i);
                    if(item.has("local")){
                        // With no folder chosen yet, the picker opens instead of exporting.
                        if(folder(a).isEmpty()){ choose(a); return; }
                        new AlertDialog.Builder(a).setTitle("انتقال فایل بازیابی‌شده")
                            .setMessage("فایل موقت به پوشهٔ انتخاب‌شده منتقل شود؟")
                            .setPositiveButton("انتقال",(dd,ww)->IO.execute(()->{
                                try{
                                    // export deletes the temporary file only when it succeeds, so
                                    // after a failure the item is still listed next time.
                                    export(a.getApplicationContext(),new File(item.optString("local")),
                                        "Welreren-recovered-"+stamp(),folder(a));
                                    toast(a,"فایل بازیابی شد.");
                                }catch(Exception ex){ toast(a,"انتقال انجام نشد؛ فایل موقت محفوظ است."); }
                            })).setNegativeButton("بستن",null).show();
                        return;
                    }
                    Intent v=new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.optString("uri")),item.optString("mime","video/*"))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also put in the ClipData so the read-permission flag reaches the
                    // receiving player.
                    v.setClipData(ClipData.newRawUri("Welreren",Uri.parse(item.optString("uri"))));
                    try { a.startActivity(v); } catch(RuntimeException ex){ toast(a,"پخش‌کنندهٔ سازگار یا دسترسی به فایل موجود نیست."); }
                }).setNegativeButton("بستن",null).show();
            });
        });
    }
}

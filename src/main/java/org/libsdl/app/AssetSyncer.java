package org.libsdl.app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Syncs the files listed in the apk's bombsquad_files/payload_info into the app's files dir, then
 * reports success or failure to the target on the UI thread.
 */
public class AssetSyncer implements Runnable {

    static int counter = 0;

    public interface AssetSyncTarget {
        void assetSyncTargetOnFailure();

        void assetSyncTargetOnSuccess();

        Activity assetSyncTargetGetActivity();

        void assetSyncTargetShowInstallDialog();

        void assetSyncTargetDismissInstallDialog();
    }

    /**
     * Reads until end of stream into one array and closes the stream, also when a read fails;
     * an empty stream gives a zero-length array.
     */
    protected static byte[] readAll(InputStream inStream) throws IOException {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x4000];
        try {
            while (true) {
                int r = inStream.read(buffer, 0, buffer.length);
                if (r == -1) break;
                bo.write(buffer, 0, r);
            }
        } finally {
            inStream.close();
        }
        bo.flush();

        return bo.toByteArray();
    }

    /**
     * Depth-first and recursive; only plain files are added, directories are descended into but
     * not listed.
     */
    protected static void collectFiles(File dir, List<File> files) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collectFiles(file, files);
            } else {
                files.add(file);
            }
        }
    }

    /**
     * Returns false if any step throws; the install dialog is still dismissed whenever it was
     * shown.
     */
    private boolean syncAssets() {
        boolean success = true;
        boolean installPerformed = false;
        boolean installDialogShown = false;

        assert (target != null);
        AssetManager assets = target.assetSyncTargetGetActivity().getAssets();

        try {
            // See if we've got a packed-up file to unpack.
            boolean packed_data_exists = true;
            // Only whether the asset opens matters, so the stream is closed straight away.
            try {
                // If payload_info is present we've got a packed up asset file that we need to unpack.
                InputStream info_stream = assets.open("bombsquad_files/payload_info");
                info_stream.close();
            } catch (Exception e) {
                packed_data_exists = false;
            }
            if (packed_data_exists) {
                // Ok we've got the packed data, lets unpack/install it if need be.
                File dstdir = target.assetSyncTargetGetActivity().getApplicationContext().getFilesDir();

                File files_dir = new File(dstdir, "bombsquad_files");
                files_dir.mkdirs();

                // Read the installed payload_info if present and compare with the
                // apk's version.
                boolean payload_match = false;
                // Any failure here, such as no installed copy yet or a read error, leaves
                // payload_match false, so a compare-and-install follows.
                try {
                    byte[] check_data =
                            readAll(new FileInputStream(new File(files_dir, "payload_info")));
                    byte[] actual_data = readAll(assets.open("bombsquad_files/payload_info"));
                    payload_match = Arrays.equals(check_data, actual_data);
                } catch (Exception e) {
                }

                // Ok if the payload doesn't exist or differs, install the new stuff.
                if (!payload_match) {

                    target.assetSyncTargetGetActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            target.assetSyncTargetShowInstallDialog();
                        }
                    });
                    installDialogShown = true;


                    // Read in new file listing.
                    Map<String, String> newFiles = new HashMap<String, String>();
                    // Listing format: file count, a full-install flag (nonzero means full), then
                    // that many whitespace-separated path/hash pairs, so neither a path nor a hash
                    // may contain whitespace.
                    Scanner scanner = new Scanner(assets.open("bombsquad_files/payload_info"));
                    int fileCount = scanner.nextInt();
                    boolean newInstall = (scanner.nextInt() != 0);
                    for (int i = 0; i < fileCount; i++) {
                        String path = scanner.next();
                        String hash = scanner.next();
                        newFiles.put(path, hash);
                    }
                    scanner.close();

                    // Read in old file listing if possible.
                    Map<String, String> oldFiles;
                    try {
                        scanner = new Scanner(new FileInputStream(new File(files_dir, "payload_info")));
                        oldFiles = new HashMap<>();
                        fileCount = scanner.nextInt();
                        if (scanner.nextInt() != 0) {
                            // hmm this was a full install. we can perhaps do something with that.
                            // currently not doing anything though.
                        }
                        for (int i = 0; i < fileCount; i++) {
                            String path = scanner.next();
                            String hash = scanner.next();
                            oldFiles.put(path, hash);
                        }
                        scanner.close();

                    } catch (Exception e) {
                        // Missing or unreadable listing; treat it as empty.
                        oldFiles = new HashMap<>();
                    }

                    // For now remove any existing payload-info to be safe.  If something
                    // goes wrong we want it to look as un-updated as possible.
                    new File(files_dir, "payload_info").delete();

                    // Next go through our new files and install any where the path is not in
                    // the old listing or where its hashes differ.
                    for (Map.Entry<String, String> file : newFiles.entrySet()) {
                        String fpath = file.getKey();
                        String fhash = file.getValue();
                        String ohash = oldFiles.get(fpath);
                        // A file is copied only when its path is new or its hash changed, e.g. old
                        // a.png=h1 and new a.png=h1 is skipped, new a.png=h2 is copied.
                        if (ohash != null && ohash.equals(fhash)) continue; // Hash matches; no need to update.

                        // ok; our file either doesnt exist in old or has been updated; lets install it.
                        InputStream istream = assets.open("bombsquad_files/" + fpath);

                        // Listed paths may include subdirectories, hence the parent mkdirs below.
                        File outFile = new File(files_dir.getPath() + "/" + fpath);
                        outFile.getParentFile().mkdirs(); // Make sure there's a dir to install into.
                        FileOutputStream ostream;
                        try {
                            ostream = new FileOutputStream(outFile);
                        } catch (IOException e) {
                            istream.close();
                            throw e;
                        }

                        if (!newInstall) {
                            Log.v("BS", "PARTIAL-INSTALLING " + outFile.getName());
                        }

                        // Now read contents of the file and write to output.
                        byte[] buffer = new byte[8192];
                        try {
                            while (true) {
                                int amt = istream.read(buffer);
                                if (amt == -1) break;
                                ostream.write(buffer, 0, amt);
                            }
                        } finally {
                            istream.close();
                            ostream.close();
                        }

                    }

                    // Ok new files are all installed and in place.
                    // Now if this is a FULL install, delete any old files that
                    // are not in our new file list.
                    // A PARTIAL install leaves other files be.
                    if (newInstall) {

                        List<File> installedFiles = new LinkedList<>();
                        collectFiles(files_dir, installedFiles);
                        // The +1 drops the separator so relative paths match the listing keys,
                        // e.g. ".../bombsquad_files/ui/x.png" becomes "ui/x.png". payload_info was
                        // deleted above, so it is not collected here.
                        int pathPrefixLen = files_dir.getAbsolutePath().length() + 1;

                        for (File file : installedFiles) {
                            if (newFiles.get(file.getAbsolutePath().substring(pathPrefixLen)) == null) {
                                file.delete();
                            }
                        }
                    }

                    // Ok.  New files are in place.  Now write the new payload info file
                    // which effectively marks the installation as complete.
                    byte[] newPayloadInfo = readAll(assets.open("bombsquad_files/payload_info"));
                    // Written last, so an interrupted install leaves no matching payload_info and
                    // the next run installs again.
                    FileOutputStream ostream = new FileOutputStream(new File(files_dir, "payload_info"));
                    try {
                        ostream.write(newPayloadInfo);
                    } finally {
                        ostream.close();
                    }

                    installPerformed = true;
                }
            }
        } catch (Exception e) {
            ErrorReporter.logError("Problem syncing data from apk", e);
            // The install dialog still has to be dismissed if it went up.
            installPerformed = installDialogShown;
            success = false;
        }

        if (installPerformed) {
            Activity activity = target.assetSyncTargetGetActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        target.assetSyncTargetDismissInstallDialog();
                    }
                });
            }
        }
        return success;
    }

    public AssetSyncer(AssetSyncTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        // Callbacks are posted to the UI thread and skipped if the activity is null.
        if (!syncAssets()) {
            Activity activity = target.assetSyncTargetGetActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        target.assetSyncTargetOnFailure();
                    }
                });
            }
        } else {
            Activity activity = target.assetSyncTargetGetActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        target.assetSyncTargetOnSuccess();
                    }
                });
            }
        }
    }

    private AssetSyncTarget target;

}

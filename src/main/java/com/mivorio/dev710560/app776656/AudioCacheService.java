/*
 * Runs an Android service that holds an in-memory audio cache map and serves it through the
 * CacheHandle methods, each of which forwards to the map when one exists and otherwise returns an
 * empty default. Downloading, saving and loading are handed to other services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader) by intent. Their result broadcasts come back through three
 * inner receivers registered in onCreate, which update item state and send the outcome again under
 * this service's own actions. The fields loadedFile, loadingFile, savingFile and pendingLoad chain
 * a load behind a save: requestLoad saves the current cache file first, and the saver receiver
 * starts the pending load when that save ends. State changes on the map are sent out both as
 * STATUS_CHANGE broadcasts and to the optional listener.
 */
package com.mivorio.dev710560.app776656;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHandle {
   /**
    * Each receiver field is set in onCreate and cleared in onDestroy, so a non-null value means
    * that receiver is registered; this guards against registering or unregistering it twice.
    */
   private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   /**
    * The map behind every CacheHandle call. A finished load replaces it whole, and onDestroy sets
    * it to null, which is why every delegating method checks it for null.
    */
   private CacheHandle cache;
   /**
    * Outside listener that gets each state change after its STATUS_CHANGE broadcast; may be null.
    */
   private CacheHandle.CacheListener listener;
   /**
    * File name to load once the running save ends; empty means none. requestLoad sets it, and
    * startLoad or the saver receiver clears it.
    */
   private String pendingLoad;
   /**
    * File the current map came from; empty until a load succeeds. requestLoad compares against it,
    * and onDestroy saves the map back to it.
    */
   private String loadedFile;
   /**
    * File whose load is in flight; empty when none. Loader results naming any other file are
    * ignored, and startLoad won't start the same file twice.
    */
   private String loadingFile;
   /**
    * File whose save is in flight; empty when none. Saver results naming any other file are
    * ignored, and startSave won't start the same file twice.
    */
   private String savingFile;
   private boolean loading;
   private boolean saving;
   private final Handler handler;

   /**
    * Starts with an empty map so queries work before any load, and with an empty loadedFile so the
    * first requestLoad loads at once instead of saving first.
    */
   public AudioCacheService() {
      this.loadedFile = "";
      this.pendingLoad = "";
      this.cache = new AudioCacheMap();
      this.handler = new Handler();
   }

   /**
    * From Android 13 (TIRAMISU) on, registration takes an export flag; RECEIVER_NOT_EXPORTED keeps
    * other apps from sending to these receivers. Older versions have no such flag, so the
    * two-argument form is used there.
    */
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         this.registerReceiver(receiver, filter);
      }
   }

   /**
    * Sends the whole map and the target file name to AudioCacheSaver and records the file in
    * savingFile. A null or empty name, a null map, or the name of the save already in flight does
    * nothing, so repeated requests for one file start one save until the saver's result clears
    * savingFile.
    */
   private void startSave(String fileName) {
      if (fileName != null && fileName.length() > 0) {
         if (this.cache != null) {
            if (!fileName.equals(this.savingFile)) {
               // The cast holds for the map made in the constructor or onCreate and for the one
               // taken from a load result.
               this.startService((new Intent(this, AudioCacheSaver.class)).putExtra("com.mivorio.dev710560.app776656.extra.AUDIO_CACHE", (AudioCacheMap)this.cache).putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", fileName));
               this.saving = true;
               this.savingFile = fileName;
            }
         }
      }
   }

   /**
    * This and the CacheHandle methods below forward to the map; when it is null, after onDestroy,
    * they return a neutral value (an empty item, an empty string, false or NONE) and setters do
    * nothing.
    */
   @Override
   public final CacheItem getItem(String uri) {
      CacheItem item = CacheItem.empty();
      if(this.cache != null) {
         item = this.cache.getItem(uri);
      }

      return item;
   }

   @Override
   public final String getCacheDirectory() {
      String directory = "";
      if(this.cache != null) {
         directory = this.cache.getCacheDirectory();
      }

      return directory;
   }

   @Override
   public final void setListener(CacheHandle.CacheListener listener) {
      // Only stored here; it is called from the map listener installed in onCreate and again after
      // each load.
      this.listener = listener;
   }

   @Override
   public final void setProgress(String uri, int progress) {
      if(this.cache != null) {
         this.cache.setProgress(uri, progress);
      }

   }

   @Override
   public final void setProgress(String uri, int progress, CacheItem.CacheState state) {
      if(this.cache != null) {
         this.cache.setProgress(uri, progress, state);
      }

   }

   @Override
   public final void setState(String uri, CacheItem.CacheState state) {
      if(this.cache != null) {
         this.cache.setState(uri, state);
      }

   }

   @Override
   public final void setPath(String uri, String path) {
      if(this.cache != null) {
         this.cache.setPath(uri, path);
      }

   }

   @Override
   public final void setCached(String uri, boolean cached) {
      if(this.cache != null) {
         this.cache.setCached(uri, cached);
      }

   }

   @Override
   public final boolean hasItem(final String uri) {
      boolean found = false;
      if(this.cache != null) {
         found = this.cache.hasItem(uri);
      }

      return found;
   }

   @Override
   public final boolean isCached(final String uri) {
      boolean cached = false;
      if(this.cache != null) {
         cached = this.cache.isCached(uri);
      }

      return cached;
   }

   @Override
   public final CacheItem.CacheState getState(final String uri) {
      CacheItem.CacheState state = CacheItem.CacheState.NONE;
      if(this.cache != null) {
         state = this.cache.getState(uri);
      }

      return state;
   }

   /**
    * Every broadcast this service sends carries the DEFAULT category, so a receiving filter must
    * list that category to match.
    */
   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", fileName);
      this.sendBroadcast(intent);
   }

   /**
    * This form sends an empty FILE extra and no ERROR_MESSAGE, so listeners can't tell which item
    * failed; it is used for failed saves and loads and for download errors without a message.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FILE", "");
      this.sendBroadcast(intent);
   }

   final void broadcastError(String file, String message) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FILE", file);
      this.sendBroadcast(intent);
   }

   /**
    * The state goes out as its enum name, e.g. DOWNLOADING, so a receiver can rebuild it with
    * CacheState.valueOf.
    */
   final void broadcastStatus(String file, CacheItem.CacheState state) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.STATUS", state.name());
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FILE", file);
      this.sendBroadcast(intent);
   }

   public final void cancelDownload(final String uri) {
      // A null map or an empty URI does nothing.
      if(this.cache != null && uri != null && uri.length() > 0) {
         CacheItem.CacheState state = this.cache.getState(uri);
         if(state != CacheItem.CacheState.QUEUED) {
            // only a running download can be cancelled
            if(state == CacheItem.CacheState.DOWNLOADING) {
               // The state stays DOWNLOADING here; it becomes CANCELLED only when FileDownloader's
               // CANCELLED broadcast reaches FileDownloaderReceiver.
               Intent intent = new Intent("com.mivorio.dev710560.app776656.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
               intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", uri);
               this.startService(intent);
            }
         }
      }

   }

   @Override
   public final String getPath(String uri) {
      String path = "";
      if(this.cache != null) {
         path = this.cache.getPath(uri);
      }

      return path;
   }

   @Override
   public final String getFileName(String uri) {
      String fileName = "";
      if(this.cache != null) {
         fileName = this.cache.getFileName(uri);
      }

      return fileName;
   }

   @Override
   public final String buildPath(String uri) {
      String path = "";
      if(this.cache != null) {
         path = this.cache.buildPath(uri);
      }

      return path;
   }

   public final boolean deleteCachedFile(final String uri) {
      // Returns false only when the request can't be taken at all: no map, empty URI, storage
      // unavailable, or the item not marked cached. Otherwise it returns true at once, before any
      // deletion finishes, and the outcome comes later as a DELETED or ERROR broadcast. An empty
      // stored path also returns true, with nothing done.
      boolean handled = true;
      if(this.cache != null && uri != null && uri.length() > 0 && CacheSettings.isStorageAvailable() && this.cache.isCached(uri)) {
         final String path = this.cache.getPath(uri);
         if(path != null && path.length() > 0) {
            if((new File(path)).exists()) {
               // When the task reports back, success resets the item to not cached and READY and
               // broadcasts DELETED; failure leaves the item cached and broadcasts an error naming
               // the path.
               FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onDeleted(boolean deleted) {
                     if(deleted) {
                        AudioCacheService.this.cache.setCached(uri, false);
                        AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(uri, path);
                     } else {
                        // The string resource is formatted with the path, so the message names the
                        // file that could not be deleted.
                        String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path});
                        AudioCacheService.this.broadcastError(uri, message);
                     }

                  }
               });
               task.execute(new String[] {path});
            } else {
               // The file is already gone, so the item is reset directly, with no task and no
               // DELETED broadcast.
               this.cache.setCached(uri, false);
               this.cache.setState(uri, CacheItem.CacheState.READY);
            }
         }
      } else {
         handled = false;
      }

      return handled;
   }

   final void broadcastDeleted(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.DELETED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", uri);
      intent.putExtra("com.mivorio.dev710560.app776656.extra.TO_PATH", path);
      this.sendBroadcast(intent);
   }

   final void broadcastDownloading(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", uri);
      intent.putExtra("com.mivorio.dev710560.app776656.extra.TO_PATH", path);
      this.sendBroadcast(intent);
   }

   /**
    * The autoplay flag comes back from the downloader's DOWNLOADED broadcast, so it is the value
    * passed to startDownload for this URI.
    */
   final void broadcastDownloaded(String uri, String path, boolean autoplay) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", uri);
      intent.putExtra("com.mivorio.dev710560.app776656.extra.TO_PATH", path);
      intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", autoplay);
      this.sendBroadcast(intent);
   }

   final void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", fileName);
      this.sendBroadcast(intent);
   }

   final void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", fileName);
      this.sendBroadcast(intent);
   }

   public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay) {
      // Returns true when the file is already on disk, after an ALREADY_IN_CACHE broadcast, or
      // when a download was handed to FileDownloader; false for a null map, an empty URI or
      // unavailable storage.
      boolean queued = false;
      if(this.cache != null && uri != null && uri.length() > 0) {
         // With overwrite false, a cached item whose file still exists skips the download; if the
         // file has gone missing, control falls through and it is downloaded again.
         if(!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getPath(uri);
            if((new File(path)).exists()) {
               this.cache.setState(uri, CacheItem.CacheState.READY);
               Intent intent = new Intent();
               intent.setAction("com.mivorio.dev710560.app776656.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", uri);
               intent.putExtra("com.mivorio.dev710560.app776656.extra.TO_PATH", path);
               intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", autoplay);
               this.sendBroadcast(intent);
               return true;
            }
         }

         if(CacheSettings.isStorageAvailable()) {
            // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves it to
            // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and cancelDownload ignores items still
            // QUEUED.
            this.cache.setState(uri, CacheItem.CacheState.QUEUED);
            File directory = new File(this.cache.getCacheDirectory());
            // That folder is the app's external cache folder, which only the system may make
            // from Android 10 on; asking for it makes it.
            this.getExternalCacheDir();
            directory.mkdirs();
            // The target path is built from the URI again and stored on the item before the intent
            // reads it back, so a fresh download is written to the built path rather than any
            // older one.
            this.cache.setPath(uri, this.cache.buildPath(uri));
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.TO_PATH", this.cache.getPath(uri));
            // Asks the server for an audio type of any subtype.
            intent.putExtra("com.mivorio.dev710560.app776656.extra.ACCEPT_HEADER", "audio/*");
            // AUTOPLAY travels with the download and returns in the DOWNLOADED broadcast, where
            // FileDownloaderReceiver passes it on.
            intent.putExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.mivorio.dev710560.app776656.extra.OVERWRITE", overwrite);
            // reject HTML pages served instead of audio
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev710560.app776656.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            this.startService(intent);
            queued = true;
         }
      }

      return queued;
   }

   final void startLoad(String fileName) {
      // A null or empty name, or a null map, does nothing.
      if(fileName != null && fileName.length() > 0) {
         if(this.cache != null) {
            // Starting a different file while another loads replaces loadingFile, so the earlier
            // load's result is then ignored by AudioCacheLoaderReceiver.
            if(!fileName.equals(this.loadingFile)) {
               Intent intent = new Intent(this, AudioCacheLoader.class);
               intent.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", fileName);
               this.loading = true;
               this.loadingFile = fileName;
               this.startService(intent);
               // Clearing pendingLoad here keeps the saver receiver from starting this same load a
               // second time.
               if(fileName.equals(this.pendingLoad)) {
                  this.pendingLoad = "";
               }
            }
         }
      }

   }

   // saves the currently loaded cache first; the requested one is loaded once saving ends
   public final void requestLoad(String fileName) {
      // An empty name does nothing.
      if(fileName.length() > 0) {
         // For example, with loadedFile a.dat and a request for b.dat, pendingLoad becomes b.dat
         // and a.dat is saved; the SAVED, CANCELLED or ERROR result for a.dat then starts the load
         // of b.dat. A request for a.dat itself only clears pendingLoad. With nothing loaded yet,
         // the file loads at once.
         if(this.loadedFile != null) {
            if(this.loadedFile.length() != 0) {
               if(!fileName.equals(this.loadedFile)) {
                  this.pendingLoad = fileName;
                  // If a save of loadedFile is already running, startSave does nothing, and that
                  // running save's result still starts the pending load.
                  this.startSave(this.loadedFile);
               } else {
                  this.pendingLoad = "";
               }
               return;
            }
         }

         this.startLoad(fileName);
      }

   }

   @Override
   public IBinder onBind(Intent intent) {
      // Bound clients get a binder built from this service, through which they can call the
      // CacheHandle methods and the public download, delete and load methods directly.
      return new ServiceBinder<>(this);
   }

   @Override
   public void onCreate() {
      // A null map or the shared EMPTY instance is replaced with a fresh map, so the listener set
      // next goes on a map owned by this service.
      if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
         this.cache = new AudioCacheMap();
      }

      // Map state changes become STATUS_CHANGE broadcasts first and then reach the outside
      // listener; AudioCacheLoaderReceiver installs the same wiring on each map a load brings in.
      this.cache.setListener(new CacheHandle.CacheListener() {
         @Override
         public final void onStateChanged(String file, CacheItem.CacheState state) {
            AudioCacheService.this.broadcastStatus(file, state);
            if(AudioCacheService.this.listener != null) {
               AudioCacheService.this.listener.onStateChanged(file, state);
            }

         }
      });
      // Each receiver is created and registered only when its field is null; each filter lists
      // exactly the actions its receiver handles, plus the DEFAULT category the senders add.
      if(this.downloaderReceiver == null) {
         IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev710560.app776656.FileDownloader.broadcast.DOWNLOADED");
         downloaderFilter.addAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.DOWNLOADING");
         downloaderFilter.addAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.CANCELLED");
         downloaderFilter.addAction("com.mivorio.dev710560.app776656.FileDownloader.broadcast.ERROR");
         downloaderFilter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver();
         if(this.downloaderReceiver != null) {
            this.registerAppReceiver(this.downloaderReceiver, downloaderFilter);
         }
      }

      if(this.saverReceiver == null) {
         IntentFilter saverFilter = new IntentFilter("com.mivorio.dev710560.app776656.AudioCacheSaver.broadcast.SAVED");
         saverFilter.addAction("com.mivorio.dev710560.app776656.AudioCacheSaver.broadcast.CANCELLED");
         saverFilter.addAction("com.mivorio.dev710560.app776656.AudioCacheSaver.broadcast.ERROR");
         saverFilter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheSaverReceiver();
         if(this.saverReceiver != null) {
            this.registerAppReceiver(this.saverReceiver, saverFilter);
            // Save tracking is reset as its receiver comes up, so no stale savingFile makes
            // startSave skip a save.
            this.saving = false;
            this.savingFile = "";
         }
      }

      if(this.loaderReceiver == null) {
         IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev710560.app776656.AudioCacheLoader.broadcast.LOADED");
         loaderFilter.addAction("com.mivorio.dev710560.app776656.AudioCacheLoader.broadcast.CANCELLED");
         loaderFilter.addAction("com.mivorio.dev710560.app776656.AudioCacheLoader.broadcast.ERROR");
         loaderFilter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if(this.loaderReceiver != null) {
            this.registerAppReceiver(this.loaderReceiver, loaderFilter);
            // Load tracking is reset the same way, so startLoad will accept any file.
            this.loading = false;
            this.loadingFile = "";
         }
      }

   }

   @Override
   public void onDestroy() {
      // Receivers are unregistered before the final save below, so that save's result is not
      // handled by this instance.
      if(this.downloaderReceiver != null) {
         this.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.saverReceiver != null) {
         this.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.saving = false;
         this.savingFile = "";
      }

      if(this.loaderReceiver != null) {
         this.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loading = false;
         this.loadingFile = "";
      }

      // The map is saved back to the file it came from; startSave skips an empty name, so a cache
      // that was never loaded is not written. savingFile was just cleared, so this save is never
      // skipped as a duplicate.
      this.startSave(this.loadedFile);
      // The map is detached from its listener and dropped, after which the delegating methods
      // return their neutral values.
      if(this.cache != null) {
         this.cache.setListener(null);
      }

      this.cache = null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // START and SET_ITEM only make sure the service is running; the other actions delegate to
      // the methods above, whose results reach callers as broadcasts.
      String action = intent.getAction();
      if(action.equals("com.mivorio.dev710560.app776656.AudioCache.action.START")) {
         // nothing to do
      } else if(action.equals("com.mivorio.dev710560.app776656.AudioCache.action.SAVE_CACHE")) {
         // A missing or empty FILENAME falls back to the default cache file name.
         String fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
         if(fileName != null) {
            if(fileName.length() != 0) {
               this.startSave(fileName);
            } else {
               this.startSave("com.mivorio.dev710560.app776656_cache.dat");
            }
         } else {
            this.startSave("com.mivorio.dev710560.app776656_cache.dat");
         }
      } else if(action.equals("com.mivorio.dev710560.app776656.AudioCache.action.LOAD_CACHE")) {
         // Same fallback to the default cache file name as for saving.
         String fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
         if(fileName != null) {
            if(fileName.length() != 0) {
               this.startLoad(fileName);
            } else {
               this.startLoad("com.mivorio.dev710560.app776656_cache.dat");
            }
         } else {
            this.startLoad("com.mivorio.dev710560.app776656_cache.dat");
         }
      } else if(action.equals("com.mivorio.dev710560.app776656.AudioCache.action.SET_ITEM")) {
         // nothing to do
      } else if(action.equals("com.mivorio.dev710560.app776656.AudioCache.action.DOWNLOAD")) {
         // A missing FROM_URI reaches startDownload as null, which it ignores.
         String uri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app776656.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
         this.startDownload(uri, overwrite, autoplay);
      } else if(action.equals("com.mivorio.dev710560.app776656.AudioCache.action.DELETE")) {
         // A missing FROM_URI is likewise ignored by deleteCachedFile.
         String uri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
         this.deleteCachedFile(uri);
      }

      // The system does not restart the service after killing it.
      return START_NOT_STICKY;
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true makes the system call onRebind when clients bind again after all have
      // unbound.
      return true;
   }

   /**
    * Turns FileDownloader's broadcasts into item state changes and this service's own broadcasts;
    * a URI the current map doesn't hold is ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         String fromUri;
         // DOWNLOADING is tested in its own if, apart from the else-if chain below; an action
         // still matches at most one branch.
         if("com.mivorio.dev710560.app776656.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
            if(fromUri != null) {
               if(fromUri.length() > 0) {
                  if(AudioCacheService.this.cache.hasItem(fromUri)) {
                     String toPath = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.TO_PATH");
                     AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                     AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                  }
               }
            }
         }

         if("com.mivorio.dev710560.app776656.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
            if(fromUri != null) {
               if(fromUri.length() > 0) {
                  if(AudioCacheService.this.cache.hasItem(fromUri)) {
                     String toPath = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.TO_PATH");
                     // Cached is set before the state, so the item already counts as cached by the
                     // time its state reads DOWNLOADED.
                     AudioCacheService.this.cache.setCached(fromUri, true);
                     AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                     boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app776656.extra.AUTOPLAY", false);
                     AudioCacheService.this.broadcastDownloaded(fromUri, toPath, autoplay);
                  }
               }
            }
         } else if("com.mivorio.dev710560.app776656.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
            if(fromUri != null) {
               if(fromUri.length() > 0) {
                  if(AudioCacheService.this.cache.hasItem(fromUri)) {
                     // Only the state changes; this service sends no CANCELLED broadcast for a
                     // download.
                     AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                  }
               }
            }
         } else if("com.mivorio.dev710560.app776656.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FROM_URI");
            if(fromUri != null) {
               if(fromUri.length() > 0) {
                  if(AudioCacheService.this.cache.hasItem(fromUri)) {
                     AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.ERROR);
                     String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.ERROR_MESSAGE");
                     // Without a message, the error goes out with an empty FILE extra, so
                     // listeners can't tell which URI failed.
                     if(errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastError(fromUri, errorMessage);
                     } else {
                        AudioCacheService.this.broadcastError();
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Each of the three outcomes clears save tracking and then starts any pending load, so a load
    * queued by requestLoad runs even when the save fails or is cancelled. A result for a file
    * other than savingFile is dropped, e.g. from an earlier save whose savingFile a later
    * startSave replaced.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         String fileName;
         if("com.mivorio.dev710560.app776656.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
            if(fileName != null) {
               if(fileName.equals(AudioCacheService.this.savingFile)) {
                  AudioCacheService.this.broadcastSaved(fileName);
                  AudioCacheService.this.saving = false;
                  AudioCacheService.this.savingFile = "";
                  if(AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                     // startLoad clears pendingLoad when it starts; if it skips because that file
                     // is already loading, the next line still clears it.
                     AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoad);
                     AudioCacheService.this.pendingLoad = "";
                  }
               }
            }
         } else if("com.mivorio.dev710560.app776656.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
            if(fileName != null) {
               if(fileName.equals(AudioCacheService.this.savingFile)) {
                  AudioCacheService.this.broadcastCancelled(fileName);
                  AudioCacheService.this.saving = false;
                  AudioCacheService.this.savingFile = "";
                  if(AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                     AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoad);
                     AudioCacheService.this.pendingLoad = "";
                  }
               }
            }
         } else if("com.mivorio.dev710560.app776656.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
            if(fileName != null) {
               if(fileName.equals(AudioCacheService.this.savingFile)) {
                  AudioCacheService.this.broadcastError();
                  AudioCacheService.this.saving = false;
                  AudioCacheService.this.savingFile = "";
                  if(AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                     AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoad);
                     AudioCacheService.this.pendingLoad = "";
                  }
               }
            }
         }

      }
   }

   /**
    * On LOADED, the map carried in the broadcast replaces the current one; a cancelled or failed
    * load keeps the old map and loadedFile.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         String fileName;
         if("com.mivorio.dev710560.app776656.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
            if(fileName != null) {
               if(fileName.equals(AudioCacheService.this.loadingFile)) {
                  AudioCacheService.this.loadedFile = fileName;
                  // Nothing is merged from the old map, so later queries see only what the loaded
                  // file held.
                  AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev710560.app776656.extra.AUDIO_CACHE");
                  if(fileName.equals(AudioCacheService.this.pendingLoad)) {
                     AudioCacheService.this.pendingLoad = "";
                  }

                  // The listener from onCreate was set on the replaced map, so the new map is
                  // given the same wiring for broadcasts and the outside listener.
                  AudioCacheService.this.cache.setListener(new CacheHandle.CacheListener() {
                     @Override
                     public final void onStateChanged(String file, CacheItem.CacheState state) {
                        AudioCacheService.this.broadcastStatus(file, state);
                        if(AudioCacheService.this.listener != null) {
                           AudioCacheService.this.listener.onStateChanged(file, state);
                        }

                     }
                  });
                  AudioCacheService.this.broadcastLoaded(fileName);
                  AudioCacheService.this.loading = false;
                  AudioCacheService.this.loadingFile = "";
               }
            }
         } else if("com.mivorio.dev710560.app776656.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
            if(fileName != null) {
               if(fileName.equals(AudioCacheService.this.loadingFile)) {
                  AudioCacheService.this.broadcastCancelled(fileName);
                  AudioCacheService.this.loading = false;
                  AudioCacheService.this.loadingFile = "";
               }
            }
         } else if("com.mivorio.dev710560.app776656.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
            if(fileName != null) {
               if(fileName.equals(AudioCacheService.this.loadingFile)) {
                  // This error broadcast carries an empty FILE extra and no message.
                  AudioCacheService.this.broadcastError();
                  AudioCacheService.this.loading = false;
                  AudioCacheService.this.loadingFile = "";
               }
            }
         }

      }
   }
}

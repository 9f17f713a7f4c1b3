/*
 * Hosts the Compose UI and binds to PromptlineService while started. It feeds shares, notification
 * extras, pickers and keyboard shortcuts into the service or into its own Compose state. The
 * prompt, attachments and pending picker targets are kept in Compose state and written to the
 * saved-instance bundle, so they survive recreation. On bind it gives the service its
 * captureWindow function and clears it in onStop, so captures can only reach a started activity.
 * File work from picker results runs as coroutines through OperationRunner.
 */
package com.weldanex.promptline

import android.Manifest
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent
import android.view.PixelCopy
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.weldanex.promptline.automation.Runner
import com.weldanex.promptline.data.Repository
import com.weldanex.promptline.data.Shortcuts
import com.weldanex.promptline.service.PromptlineService
import com.weldanex.promptline.ui.AppStrings
import com.weldanex.promptline.ui.language
import com.weldanex.promptline.ui.languageContext
import com.weldanex.promptline.ui.PromptlineApp
import java.io.File
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MainActivity : ComponentActivity() {
    /**
     * service is Compose state, so the UI recomposes on bind and unbind; bound records whether
     * bindService succeeded, so connect and onStop never bind or unbind twice.
     */
    private var service by mutableStateOf<PromptlineService?>(null); private var bound = false
    private var prompt by mutableStateOf("Turn this photo into a clean black-and-white coloring page. Generate the image."); private var files by mutableStateOf(listOf<File>())
    internal var error by mutableStateOf(""); internal var importedSettings by mutableStateOf<String?>(null)
    private var shared by mutableStateOf(false)
    /**
     * Incremented on every share, so a second share still changes a value the UI reads even when
     * shared is already true.
     */
    private var shareVersion by mutableIntStateOf(0)
    /**
     * Id of the browser file request waiting on webFiles; it is saved as "webPicker", and on
     * restore -1 means none.
     */
    var webPickerId: Int? = null
        internal set

    /**
     * openJob comes from a "jobId" extra; busyImporting is true only while addImages copies
     * attachments.
     */
    private var openJob by mutableStateOf<String?>(null); private var busyImporting by mutableStateOf(false)
    /**
     * The cast to LocalBinder expects the in-process binder; on connect the service also gets this
     * activity's window capture function.
     */
    private val connection=object:ServiceConnection{override fun onServiceConnected(name:ComponentName,binder:IBinder){service=(binder as PromptlineService.LocalBinder).service; service?.setCaptureWindow(this@MainActivity::captureWindow)}; override fun onServiceDisconnected(name:ComponentName){service=null}}
    private val images=registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()){addImages(it)}
    /**
     * Uris go to the browser under the stored id, and the id is then cleared, so a later result
     * with no new request is not delivered; if the service is unbound, the uris are dropped.
     */
    internal val webFiles=registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()){uris->webPickerId?.let{service?.browser?.supplyFiles(it,uris)};webPickerId=null}
    /**
     * A cancelled picker gives a null uri, and nothing runs.
     */
    private val importSettings=registerForActivityResult(ActivityResultContracts.OpenDocument()){uri->uri?.let{operation{importSettingsJob(this,it)}}}
    /**
     * pendingExport holds the JSON to write; it is kept in the bundle because the activity can be
     * recreated while the picker is open.
     */
    var pendingExport=""; private val exportReport=registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")){uri->uri?.let{operation{exportReportJob(this,it)}}}
    private var pendingSave:File?=null
    /**
     * Runs only when both a pending file and a chosen uri exist.
     */
    private val saveDocument=registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")){uri->pendingSave?.let{file->uri?.let{operation{saveDocumentJob(this,it,file)}}}}

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        // On restore, attachment paths whose files no longer exist are dropped. Only a fresh start
        // treats the launch intent as a share; receiveJobIntent runs in both cases.
        if(savedInstanceState!=null){prompt=savedInstanceState.getString("prompt",prompt);files=savedInstanceState.getStringArrayList("files").orEmpty().map(::File).filter{it.exists()};shared=savedInstanceState.getBoolean("shared");pendingExport=savedInstanceState.getString("export","");pendingSave=savedInstanceState.getString("save")?.let{File(it)};webPickerId=savedInstanceState.getInt("webPicker",-1).takeIf{it>=0}}
        else receiveShare(intent); receiveJobIntent(intent)
        // Notifications (queue, completion, Save image) show from Android 13 on only with this permission.
        if(savedInstanceState==null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),1)
        setContent{
            // Null while the service is unbound, and then no picker request is handled.
            val request=service?.browser?.filePicker?.collectAsState()?.value
            // Keyed by the request id, so the sync restarts only when a new request appears.
            LaunchedEffect(request?.id){
                FilePickerSync(request,this@MainActivity).run()
            }
            val closeRequested=service?.closeWindow?.collectAsState()?.value?:false
            // The flag is reset before finish, so it will not close the next activity that binds.
            LaunchedEffect(closeRequested){if(closeRequested){service?.closeWindow?.value=false;finish()}}
            // Export file name: JSON containing a "providers" key is saved as settings, anything
            // else as a step0 report.
            PromptlineApp(service,prompt,files,error,importedSettings,shared,busyImporting,{prompt=it},{images.launch(arrayOf("*/*"))},{files=files-it},{error=""},{importSettings.launch(arrayOf("application/json","text/plain","application/octet-stream"))},{importedSettings=null},{pendingExport=it;exportReport.launch(if(it.contains("\"providers\""))"promptline-settings.json" else "promptline-step0-report.json")},::shareImage,::saveImage,::connect,openJob,shareVersion,::shareLog,{pendingSave=it;saveDocument.launch(it.name)})
        }
    }
    /**
     * Each start reconnects, paired with the unbind in onStop.
     */
    override fun onStart(){super.onStart(); connect()}
    /**
     * Only the first key-down of a press counts. The Left, Right and other named keys map to
     * Android key codes, and other keys are upper-cased, so "A" becomes KEYCODE_A. All four
     * modifiers must match exactly. Example: tabs [a,b,c] with a focused and Alt+Left gives index
     * -1, coerced to 0. With no focused tab, focus goes to index 0 whatever the direction. A match
     * consumes the event.
     */
    override fun dispatchKeyEvent(event:KeyEvent):Boolean{val service=service; if(service!=null&&event.action==KeyEvent.ACTION_DOWN&&event.repeatCount==0){val raw=service.settings.value.raw["ui"] as? JsonObject; listOf(Triple("prevTabKey",-1,"Alt+Left"),Triple("nextTabKey",1,"Alt+Right")).forEach{(key,delta,default)->val shortcut=Shortcuts.parse((raw?.get(key) as? JsonPrimitive)?.content ?: default) ?: return@forEach; val name="KEYCODE_"+(mapOf("Left" to "DPAD_LEFT","Right" to "DPAD_RIGHT","Up" to "DPAD_UP","Down" to "DPAD_DOWN","Escape" to "ESCAPE","Backspace" to "DEL","Delete" to "FORWARD_DEL","Space" to "SPACE","PageUp" to "PAGE_UP","PageDown" to "PAGE_DOWN","Home" to "MOVE_HOME","End" to "MOVE_END")[shortcut.key] ?: shortcut.key.uppercase()); if(KeyEvent.keyCodeFromString(name)==event.keyCode&&event.isCtrlPressed==shortcut.ctrl&&event.isAltPressed==shortcut.alt&&event.isShiftPressed==shortcut.shift&&event.isMetaPressed==shortcut.meta){val tabs=service.browser.tabs.value; if(tabs.isNotEmpty()){val current=tabs.indexOfFirst{it.id==service.focusedTabId.value}; service.focusTab(tabs[(if(current<0)0 else current+delta).coerceIn(0,tabs.lastIndex)].id)}; return true}}}
        return super.dispatchKeyEvent(event)}
    /**
     * Starts the service as a foreground service first, then binds with no flags so the bind does
     * not create it. A failure is shown in error.
     */
    internal fun connect(){if(bound)return;try{ContextCompat.startForegroundService(this,Intent(this,PromptlineService::class.java));bound=bindService(Intent(this,PromptlineService::class.java),connection,0)}catch(e:Exception){error="Could not start browser service: ${e.message}"}}
    /**
     * pendingSave and webPickerId are written only when set, which is why restore treats their
     * absence as null.
     */
    override fun onSaveInstanceState(outState:Bundle){outState.putString("prompt",prompt);outState.putStringArrayList("files",ArrayList(files.map{it.path}));outState.putBoolean("shared",shared);outState.putString("export",pendingExport);pendingSave?.path?.let{outState.putString("save",it)};webPickerId?.let{outState.putInt("webPicker",it)};super.onSaveInstanceState(outState)}
    /**
     * setIntent makes getIntent return the newest intent.
     */
    override fun onNewIntent(intent:Intent){super.onNewIntent(intent);setIntent(intent);receiveShare(intent);receiveJobIntent(intent)}
    /**
     * Capture is cleared before unbinding, so the service cannot capture a stopped window.
     */
    override fun onStop(){service?.setCaptureWindow(null);if(bound){unbindService(connection);bound=false};super.onStop()}
    private fun receiveJobIntent(intent:Intent){intent.getStringExtra("jobId")?.let{openJob=it};intent.getStringExtra("saveImage")?.let{operation{saveImage(Repository(applicationContext).resultFile(it))}}}
    /**
     * Text replaces the prompt only if it is non-blank; SEND reads one stream uri, and
     * SEND_MULTIPLE reads a list.
     */
    private fun receiveShare(intent:Intent){if(intent.action!=Intent.ACTION_SEND&&intent.action!=Intent.ACTION_SEND_MULTIPLE)return;shared=true;shareVersion++;intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf{it.isNotBlank()}?.let{prompt=it};val uris=if(intent.action==Intent.ACTION_SEND_MULTIPLE)intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty() else listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM));addImages(uris)}
    /**
     * The limit counts existing plus new attachments. If any copy fails, the copies from this
     * batch are deleted and the error is rethrown. The files list changes only when every copy
     * succeeds.
     */
    private fun addImages(uris:List<Uri>){if(uris.isEmpty())return;operation{busyImporting=true;val next=mutableListOf<File>();try{require(files.size+uris.size<=Runner.MAX_FILES){"Choose up to twenty attachments"};val repository=Repository(applicationContext);uris.forEach{next+=repository.copyAttachment(it)};files=files+next}catch(e:Exception){next.forEach(File::delete);throw e}finally{busyImporting=false}}}
    /**
     * Runs in lifecycleScope, so the work is cancelled when the activity is destroyed.
     */
    private fun operation(block:suspend ()->Unit){lifecycleScope.launch{OperationRunner(block,this@MainActivity).run()}}
    /**
     * The read grant plus clipData let the receiving app open the content uri. The chooser title
     * uses the configured language, or "system" when unbound.
     */
    internal fun shareImage(file:File){val uri=Repository(applicationContext).uri(file);startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(mime(file)).putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply{clipData=ClipData.newRawUri("Generated image",uri)},AppStrings.text(languageContext(this,service?.settings?.value?.language()?:"system"),"Share image")))}
    internal fun shareLog(file:File){val uri=Repository(applicationContext).uri(file);startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply{clipData=ClipData.newRawUri("Diagnostic log",uri)},AppStrings.text(languageContext(this,service?.settings?.value?.language()?:"system"),"Share log")))}
    /**
     * On Android 10 and later, an image is written directly on the IO dispatcher and the save is
     * logged. Any other file, or an older device, goes through the save-document picker.
     */
    internal fun saveImage(file:File){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&mime(file).startsWith("image/"))operation{withContext(Dispatchers.IO){saveImageFile(this@MainActivity,file)};service?.log("Image saved to Pictures/Promptline")}else{pendingSave=file;saveDocument.launch(file.name)}}
    /**
     * The extension is lower-cased before lookup, and an unknown type falls back to octet-stream.
     */
    internal fun mime(file:File):String=MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())?:"application/octet-stream"
    /**
     * Fails unless the decor view is attached and has a size; the bitmap matches that size. On
     * success the bitmap is returned, and it is recycled if the coroutine was cancelled before it
     * was delivered. On any failure it is recycled before the error is raised.
     */
    internal suspend fun captureWindow():Bitmap{val view=window.decorView;check(view.isAttachedToWindow&&view.width>0&&view.height>0){"Open Promptline before capturing its window"};val bitmap=Bitmap.createBitmap(view.width,view.height,Bitmap.Config.ARGB_8888);return suspendCancellableCoroutine{continuation->PixelCopy.request(window,bitmap,{result->if(result!=PixelCopy.SUCCESS)bitmap.recycle();when(result){PixelCopy.SUCCESS->continuation.resume(bitmap,{cause,value,_->value.recycle()})
        // Each PixelCopy error code maps to its own exception; the callback runs on the main
        // looper.
        PixelCopy.ERROR_TIMEOUT->continuation.resumeWithException(IOException("Window capture timed out"));PixelCopy.ERROR_DESTINATION_INVALID->continuation.resumeWithException(IllegalStateException("Promptline's capture buffer is invalid"));PixelCopy.ERROR_SOURCE_INVALID->continuation.resumeWithException(IllegalStateException("Promptline's window is not visible"));PixelCopy.ERROR_SOURCE_NO_DATA->continuation.resumeWithException(IllegalStateException("Promptline has no captured pixels"));else->continuation.resumeWithException(IllegalStateException("Window capture failed ($result)"))}},Handler(Looper.getMainLooper()))}}
}

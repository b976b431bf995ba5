/*
 * Hosts the app's Compose UI and bridges it to platform features the view model can't reach on its
 * own: shared text, QR scanning, opening links and microphone capture. Each composition picks a
 * screen from the view model's state, and a loop keyed on the auth token calls sync every 45
 * seconds while a token exists. Audio capture lives in the activity's recorder fields: a start
 * posts a 15-second timeout on the main handler, and every stop path removes that timeout and
 * clears both fields. Only a non-empty file is handed to the view model.
 */
package br.com.telvedor.recepcao

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import br.com.telvedor.recepcao.ui.screens.AssociationScreen
import br.com.telvedor.recepcao.ui.screens.HomeScreen
import br.com.telvedor.recepcao.ui.screens.LoginScreen
import br.com.telvedor.recepcao.ui.theme.RecepcaoTheme
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.delay
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes while the
     * recorder fields below do not.
     */
    val viewModel: MainViewModel by viewModels()
    /**
     * Set together with audioFile only after start() succeeds; a null recorder means no capture is
     * running.
     */
    private var audioRecorder: MediaRecorder? = null
    private var audioFile: File? = null
    /**
     * Bound to the main looper so the timeout runs on the UI thread, alongside the other recorder
     * calls.
     */
    private val recordingHandler = Handler(Looper.getMainLooper())
    private val recordingTimeoutRunnable = Runnable { cancelAiRecordingTimeout() }
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback resumes the flow begun by requestAiRecording.
     */
    private val audioPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startAiRecording() else viewModel.showError("Permita acesso ao microfone para usar a captura por IA.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handleShareIntent(intent)
        prepareScannerModule()
        setContent {
            val ui by viewModel.uiState.collectAsState()
            // Periodic sync while the user is logged in
            LaunchedEffect(ui.authToken) {
                // Reading ui through the state delegate sees the current token, so the loop ends
                // after logout; the first sync comes only after a full 45-second wait.
                while (ui.authToken != null) {
                    delay(45_000)
                    viewModel.sync()
                }
            }
            RecepcaoTheme(ui.themeMode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    if (ui.authToken == null) {
                        LoginScreen(ui, viewModel::toggleTheme, viewModel::switchAuthMode, viewModel::updateDisplayName, viewModel::updateEmail, viewModel::updatePassword, viewModel::updatePasswordConfirm, viewModel::submitAuth)
                    } else if (ui.session?.access?.status != "approved") {
                        AssociationScreen(ui, viewModel::toggleTheme, viewModel::updateOperationCode, ::startOperationScanner, viewModel::submitOperationRequest, viewModel::sync, viewModel::logout, viewModel::unlinkOperation, ::openUpdateUrl, viewModel::dismissUpdate, viewModel::clearMessages)
                    } else {
                        HomeScreen(ui, viewModel::sync, viewModel::logout, viewModel::unlinkOperation, viewModel::toggleTheme, viewModel::openChecklist, viewModel::closeChecklist, viewModel::selectTab, viewModel::updateChurchName, viewModel::updateGroupName, viewModel::updatePastor, viewModel::addPastorField, viewModel::updateLeader, viewModel::addLeaderField, viewModel::submitGroup, viewModel::updateSongUrl, viewModel::updateSongTitle, viewModel::selectGroup, viewModel::startEditGroup, viewModel::cancelEditGroup, viewModel::removeSong, viewModel::submitSongAssociation, ::openUpdateUrl, viewModel::dismissUpdate, viewModel::toggleChecklist, viewModel::confirmChecklistUncheck, viewModel::cancelChecklistUncheck, ::requestAiRecording, ::stopAiRecording, viewModel::dismissAiDraft, viewModel::applyAiDraft, viewModel::clearMessages)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // A recording can't outlive its activity: it is discarded, and the view model, which a
        // rotation keeps, leaves the recording state.
        if (audioRecorder != null) {
            audioFile?.delete()
            stopRecorderOnly()
            viewModel.setAiRecording(false)
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    /**
     * Only plain-text shares are forwarded; a missing EXTRA_TEXT reaches the view model as null.
     */
    private fun handleShareIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            viewModel.handleSharedText(intent.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    /**
     * Restricts scanning to QR codes and waits for the scanner module request to complete first;
     * the complete listener fires on install failure too, so the scan is still attempted. A
     * cancelled scan is ignored, and a null rawValue is passed through as is.
     */
    fun startOperationScanner() {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        val scanner = GmsBarcodeScanning.getClient(this, options)
        prepareScannerModule(scanner) {
            scanner.startScan()
                .addOnSuccessListener { barcode -> viewModel.handleScannedOperationCode(barcode.rawValue) }
                .addOnFailureListener {
                    viewModel.showError("Nao foi possivel abrir a camera do QR. Verifique o Google Play Services e tente novamente.")
                }
                .addOnCanceledListener { }
        }
    }

    /**
     * The update prompt is dismissed right after the browser intent is started.
     */
    fun openUpdateUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        viewModel.dismissUpdate()
    }

    /**
     * If permission is missing, recording starts later from the launcher callback, or an error is
     * shown when denied.
     */
    fun requestAiRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startAiRecording()
        } else {
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Setters follow MediaRecorder's required order (source, then format, then encoder and output
     * file, then prepare and start). Each capture gets its own cache file named by the current
     * millisecond time. The fields are assigned only after start succeeds.
     */
    private fun startAiRecording() {
        var createdRecorder: MediaRecorder? = null
        runCatching {
            // Releases any recorder still held from an earlier capture before a new one is
            // created.
            stopRecorderOnly()
            val file = File(cacheDir, "grupo_ia_${System.currentTimeMillis()}.m4a")
            // From Android 12 (API 31) the context-taking constructor is used.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
            createdRecorder = recorder
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(44_100)
            recorder.setAudioEncodingBitRate(96_000)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            audioRecorder = recorder
            audioFile = file
            viewModel.setAiRecording(true)
            // Recording is cancelled automatically after 15 seconds
            recordingHandler.removeCallbacks(recordingTimeoutRunnable)
            recordingHandler.postDelayed(recordingTimeoutRunnable, 15_000)
        }.onFailure {
            stopRecorderOnly()
            // The fields are still empty when prepare or start threw, so the new recorder is
            // released here.
            createdRecorder?.release()
            viewModel.showError("Nao foi possivel iniciar a gravacao de audio.")
        }
    }

    fun stopAiRecording() {
        // Captured before the fields are cleared below, so the file can still be deleted or
        // processed.
        val file = audioFile
        runCatching {
            recordingHandler.removeCallbacks(recordingTimeoutRunnable)
            // stop() throws if the recorder captured no usable data, for example when stopped
            // right after starting; the failure branch then deletes the file.
            audioRecorder?.stop()
        }.onFailure {
            file?.delete()
            viewModel.setAiRecording(false)
            viewModel.showError("Nao foi possivel finalizar a gravacao.")
        }
        // Release and clearing happen whether or not stop() failed.
        audioRecorder?.release()
        audioRecorder = null
        audioFile = null
        // Only an existing, non-empty file is handed on. Example: after a failed stop the file was
        // deleted, so exists() is false and nothing is sent for processing.
        if (file != null && file.exists() && file.length() > 0L) {
            viewModel.processAiAudio(file)
        }
    }

    /**
     * Runs 15 seconds after a successful start unless a stop removed it first. The file is
     * captured before stopRecorderOnly clears the field, so the partial recording can be deleted.
     */
    private fun cancelAiRecordingTimeout() {
        val file = audioFile
        stopRecorderOnly()
        file?.delete()
        viewModel.cancelAiRecordingByTimeout()
    }

    /**
     * Shared teardown that leaves deleting the file and updating the view model to each caller.
     * Errors from stop() are swallowed because it can throw on a recorder that never started or
     * has no data.
     */
    private fun stopRecorderOnly() {
        recordingHandler.removeCallbacks(recordingTimeoutRunnable)
        runCatching { audioRecorder?.stop() }
        audioRecorder?.release()
        audioRecorder = null
        audioFile = null
    }

    /**
     * Called from onCreate with a default client to request the scanner module ahead of time.
     * startOperationScanner passes its configured client and the scan as onReady, which runs on
     * completion whatever the outcome.
     */
    private fun prepareScannerModule(scanner: GmsBarcodeScanner = GmsBarcodeScanning.getClient(this), onReady: () -> Unit = {}) {
        val options = ModuleInstallRequest.newBuilder()
            .addApi(scanner)
            .build()
        ModuleInstall.getClient(this)
            .installModules(options)
            .addOnCompleteListener { onReady() }
    }
}

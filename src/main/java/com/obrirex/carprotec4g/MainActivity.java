package com.obrirex.carprotec4g;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes in this class must differ from each other and stay within 0 to 65535, because
     * AppCompatActivity only accepts codes that fit the lower 16 bits. Public, so other classes
     * can match this code in permission results.
     */
    public static final int PERMISSION_REQUEST_CODE = 11;

    private static final int IGNORE_BATTERY_OPTIMIZATION_REQUEST = 1002;
    private SharedPreferences prefs;



    private WebView webView;
    private MyWebViewClient myWebClient;
    // Add UI elements
    private CoordinatorLayout mainContainer;
    private LinearLayoutCompat mainView;
    private RelativeLayout MyToastView;
    private RelativeLayout offlineView;

    private ImageButton logoutButton;
    private TextView MyToastText;
    private Menu mainMenu;

    private String appLang = "";

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * held only in a local variable could be garbage-collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private Vibrator vib;
    private NotificationManager manager;

    /**
     * Each Handler is paired with its own Runnable field, because removeCallbacks only cancels a
     * pending post when given the same Runnable instance that was posted.
     */
    private Handler MyToastHandler;
    private Runnable MyToastRunnable;
    private Handler MyToastDelayHandler;
    private Runnable MyToastDelayRunnable;
    private Handler typingHandler;
    private Runnable typingRunnable;
    private Handler sendGetDelayHandler;
    private Runnable sendGetDelayRunnable;
    private Handler readCarproDelayHandler;
    private Runnable readCarproDelayRunnable;
    private Handler logoutHandler;
    private Runnable logoutRunnable;

    private JsonCheckEmailExistTask checkEmailExistTask;
    /**
     * Package-private, unlike most task fields, so other classes in this package can reach it.
     */
    writeTaskToken writeTokenTask;
    private JsonReadUserTask readUserTask;
    private JsonReadTrackerTask readTrackerTask;
    writeTaskUpdate writeUpdateTask;
    private writeTaskCameraName writeCameraNameTask;
    private writeTaskChangePassword writePasswordTask;
    private writeTaskChangeUserdata writeUserdataTask;
    private writeTaskTrackerName writeTrackerNameTask;
    private writeTaskTrackerMarker writeTrackerMarkerTask;
    private writeTaskNote writeNoteTask;
    private writeTaskAddTracker addTrackerTask;
    private writeTaskRemoveTracker removeTrackerTask;
    private writeTaskRemoveTrackerHistory removeTrackerHistoryTask;

    private boolean progressShown = false;
    private AlertDialog UserEmailAlert;
    private AlertDialog trackerDialog = null;
    private AlertDialog markerDialog = null;
    private AlertDialog cameraDialog = null;

    private String sendPrenameInput = "";
    private String sendSurnameInput = "";
    private String sendEmailInput = "";
    private String oldPasswordInput = "";
    private String newPasswordInput = "";
    private String updateCameraIMEI = "";
    private String updateCameraLabel = "";
    private String updateIMEI = "";
    private String updateTrackerLabel = "";
    private String updateMarker = "";
    private String updateNoteID = "";
    private boolean updateNoteHistory = false;
    private String updateNote = "";
    private int updateNoteMarkerPos = 0;
    private String addTrackerIMEI = "";
    private String removeTrackerIMEI = "";
    private String removeTrackerHistoryIMEI = "";
    private boolean updateNoteDelete = false;
    private boolean userDataChanged = false;
    private boolean trackerDataFound = false;
    private boolean emailExist = false;

    long lastVibTime = 0;
    /**
     * Posting again with the same ID through NotificationManager replaces the earlier notification
     * instead of adding a second one.
     */
    int notificationID = 201101;

    public Handler alertHandler;
    public Runnable alertRunnable;
    public Handler progressHandler;
    public Runnable progressRunnable;
    public Handler progressCancelHandler;
    public Runnable progressCancelRunnable;
    ProgressDialog progressDialog;

    private String AppMode = "easytracking";
    private String jsonResult;

    private int appSDK;
    public Handler snackHandler;
    public Runnable snackRunnable;
    public Handler snackHandler2;
    public Runnable snackRunnable2;
    public Handler snackHandler3;
    public Runnable snackRunnable3;
    public Handler snackHandler4;
    public Runnable snackRunnable4;

    /**
     * Must not equal PERMISSION_REQUEST_CODE or IGNORE_BATTERY_OPTIMIZATION_REQUEST, or the
     * results could not be told apart.
     */
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    private writeTaskSensor writeSensorTask;

    private deleteTaskDevices2 deleteDevicesTask;

    private sendTaskGetMessageCarprotec sendGetMessageTask;

    private String updateSensorID = "";
    private String updateSensorName = "";
    private String updateSensorType = "";

    private BluetoothManager bluetoothManager;

    private Intent mServiceIntent;

    private getPairedTaskDevices getPairedDevicesTask;

    private BluetoothAdapter mBtAdapter;

    private boolean DeleteDevicesSuccess = false;

    private readDeleteDevicesTaskSuccess readDeleteDevicesSuccessTask;

    private readDataTaskCarprotec readDataCarprotecTask;

    private String updateVersion = "";

    private readTaskOTAVersion readOTAVersionTask;

    private installTaskOTA installOTATask;

    private String OTAVersion = "";

    private boolean isNewVersion = false;

    private boolean OTAUpdateSuccess = false;

    private int OTAUpdateTries = 0;

    private enableTaskSiren enableSirenTask;

    private readEnableSirenTaskSuccess readEnableSirenSuccessTask;

    private boolean EnableSirenSuccess = false;

}

package com.obrirex.carprotec4g;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.snackbar.Snackbar;

// This file holds one part of the MainActivity class. It covers battery optimisation checks,
// saved URL and refresh-time handling, and the dialogs for editing trackers, cameras, the user
// profile, user data and passwords. The members below are declared in other parts of the class
// and are used by the code in this file:
//   public boolean checkOnline()
//   private void startProgressSensorEdit()
//   public void showAskLogout()
//   public void showEditDataValue(String type, int typePos, String currValue)
//   public void showEditTrackerNameDialog(String imei, String s1)
//   public void showEditCameraNameDialog(String imei, String s1)
//   private void updateTrackerMarker()
//   private void checkEmailExist(String s)
//   public void vibrate()
//   public void showAskTrackerHistoryDelete(String tracker)
//   public void showAskTrackerDelete(String tracker)
//   private class writeTaskChangeUserdata extends AsyncTask<Void, Void, Integer>
//   private class writeTaskChangePassword extends AsyncTask<Void, Void, Integer>
public class MainActivity extends AppCompatActivity {

    private ImageButton logoutButton;
    private SharedPreferences prefs;
    private AlertDialog markerDialog = null;
    private String sendPrenameInput = "";
    private String sendSurnameInput = "";
    private String sendEmailInput = "";
    private String oldPasswordInput = "";
    private String newPasswordInput = "";
    private String updateIMEI = "";
    private String updateMarker = "";
    private Handler typingHandler;
    private Runnable typingRunnable;
    private boolean emailExist = false;
    private WebView webView;
    private LinearLayoutCompat mainView;
    private writeTaskChangePassword writePasswordTask;
    private writeTaskChangeUserdata writeUserdataTask;

    private boolean checkBatteryOptimized(){
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 28) {
            if(!checkBatteryOptimization2()) {
                checkBatteryOptimization();
            }

            result = true;

        } else {
            result = checkBatteryOptimization();
        }

        Log.e("isBattOptimized", "_" + result);

        return result;
    }
    private void askIgnoreOptimization () {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        startActivityForResult(intent, 1002);
    }
    private boolean checkBatteryOptimization () {
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        boolean result = true;

        if (pm != null) {
            try {
                if (!pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
                    result = false;
                    try {
                        askIgnoreOptimization();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    private boolean checkBatteryOptimization2() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            boolean isBackgroundRestricted = activityManager.isBackgroundRestricted();

            if (isBackgroundRestricted) {
                // App is background restricted, let the user change the battery settings.
                openBatterySettings();
                result = true;
            }
        }

        Log.e("isBGRestricted", "" + result);

        return result;
    }
    private void openBatterySettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }
    private void setLoadRefresh() {
        long timeNow = System.currentTimeMillis();
        prefs.edit().putLong("LastLoadRefresh", timeNow).commit();
    }
    private boolean checkLastLoadRefresh(long deltaTime) {
        boolean result = false;
        long timeNow = System.currentTimeMillis();
        long lastTime = prefs.getLong("LastLoadRefresh", 0);
        if(timeNow - lastTime > deltaTime) {
            result = true;
        }

        return result;
    }
    private void reloadLastURL() {
        String lastURL = prefs.getString("LastLoadURL", "");
        if(!lastURL.equals("")) {
            webView.loadUrl(lastURL);
        }
    }
    private void saveLastURL(String URL) {
        prefs.edit().putString("LastLoadURL", URL).commit();
    }
    public void showEditTrackerDialog(String IMEI, String Name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_tracker_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.tracker_edit_dialog, null);
        TextView changeNameButton = (TextView) dialogView.findViewById(R.id.changeNameButton);
        TextView changeMarkerButton = (TextView) dialogView.findViewById(R.id.changeMarkerButton);
        TextView deleteTrackerButton = (TextView) dialogView.findViewById(R.id.deleteTrackerButton);
        TextView deleteTrackerHistoryButton = (TextView) dialogView.findViewById(R.id.deleteTrackerHistoryButton);

        if(GeneralFunctions.trackerArray.size() <= 1) {
            deleteTrackerButton.setVisibility(View.GONE);
        }

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showEditTrackerNameDialog(IMEI, Name);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        changeMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMarkerSelectDialog(IMEI);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        deleteTrackerHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAskTrackerHistoryDelete(IMEI);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        deleteTrackerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAskTrackerDelete(IMEI);
                    }
                }, 50);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }
    public void showEditCameraDialog(String IMEI, String Name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_camera_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.camera_edit_dialog, null);
        TextView changeNameButton = (TextView) dialogView.findViewById(R.id.changeNameButton);
        TextView deleteCameraButton = (TextView) dialogView.findViewById(R.id.deleteCameraButton);

        if(GeneralFunctions.cameraArray.size() <= 1) {
            deleteCameraButton.setVisibility(View.GONE);
        }

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showEditCameraNameDialog(IMEI, Name);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        deleteCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 50);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }
    private void showMarkerSelectDialog(String IMEI) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.marker_select_title));
        View dialogView = inflater.inflate(R.layout.marker_layout, null);
        LinearLayout markerContainer = (LinearLayout) dialogView.findViewById(R.id.markerContainer);
        String markerName = "";
        int count = 6;

        for(int i = 0; i < count; i++) {
            View item = (View) inflater.inflate(R.layout.marker_item, null);
            LinearLayout line = (LinearLayout) item.findViewById(R.id.line);
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            TextView markerTV = (TextView) item.findViewById(R.id.marker);
            View vertLine = (View) item.findViewById(R.id.vertLine);
            View vertLine2 = (View) item.findViewById(R.id.vertLine2);

            if(i < count - 1) {
                vertLine2.setVisibility(View.GONE);
            } else {
                vertLine2.setVisibility(View.VISIBLE);
            }

            switch(i) {
                case 1:
                    markerTV.setText(R.string.marker_auto_title);
                    icon.setImageResource(R.drawable.marker_auto_large);
                    markerName = "car";
                break;
                case 2:
                    markerTV.setText(R.string.marker_van_title);
                    icon.setImageResource(R.drawable.marker_van_large);
                    markerName = "van";
                break;
                case 3:
                    markerTV.setText(R.string.marker_caravan_title);
                    icon.setImageResource(R.drawable.marker_caravan_large);
                    markerName = "caravan";
                break;
                case 4:
                    markerTV.setText(R.string.marker_bus_title);
                    icon.setImageResource(R.drawable.marker_bus_large);
                    markerName = "bus";
                break;
                case 5:
                    markerTV.setText(R.string.marker_truck_title);
                    icon.setImageResource(R.drawable.marker_truck_large);
                    markerName = "truck";
                break;
                default:
                    markerTV.setText(R.string.marker_camper_title);
                    icon.setImageResource(R.drawable.marker_camper_large);
                    markerName = "camper";
            }

            String markerName2 = markerName;
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    markerDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateIMEI = IMEI;
                            updateMarker = markerName2;
                            updateTrackerMarker();
                            startProgressSensorEdit();
                        }
                    }, 50);
                }
            });

            markerContainer.addView(item);
        }


        builder.setView(dialogView);
        builder.setPositiveButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        markerDialog = builder.create();
        markerDialog.setCancelable(true);
        markerDialog.show();
    }
    public void showUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.user_profile));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.user_dialog, null);
        TextView usernameTitle = (TextView) dialogView.findViewById(R.id.username_title);
        TextView usernameText = (TextView) dialogView.findViewById(R.id.username_text);
        TextView nameTitle = (TextView) dialogView.findViewById(R.id.name_title);
        TextView nameText = (TextView) dialogView.findViewById(R.id.name_text);
        TextView emailTitle = (TextView) dialogView.findViewById(R.id.email_title);
        TextView emailText = (TextView) dialogView.findViewById(R.id.email_text);
        TextView changeUserdataButton = (TextView) dialogView.findViewById(R.id.changeUserdataButton);
        TextView changePasswordButton = (TextView) dialogView.findViewById(R.id.changePasswordButton);
        TextView logoutButton = (TextView) dialogView.findViewById(R.id.logoutButton);
        String username = prefs.getString("Username", "");
        String UserID = prefs.getString("UserID", "");
        String email = prefs.getString("Email", "");
        String name = prefs.getString("Name", "");
        String prename = prefs.getString("Prename", "");

        usernameTitle.setText(getString(R.string.user_username) + ":");
        usernameText.setText(username);
        nameTitle.setText(getString(R.string.user_name) + ":");
        nameText.setText(prename + " " + name);
        emailTitle.setText(getString(R.string.user_email) + ":");
        emailText.setText(email);

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        changeUserdataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeUserdataDialog();
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changePasswordDialog();
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAskLogout();
                    }
                }, 50);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }
    public void showInfo(final String title, String text) {
        final String message = text + "\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                if (title.equals(getString(R.string.sms_second_info_headline))) {
                    prefs.edit().putBoolean("SMS2InfoConfirmed", true).commit();
                    String value = prefs.getString("notificationValueInputValue", "");
                    showEditDataValue("sms", 2, value);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    public void changeUserdataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_userdata_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.change_userdata, null);
        TextView prenameTitle = (TextView) dialogView.findViewById(R.id.prenameTitle);
        TextView surnameTitle = (TextView) dialogView.findViewById(R.id.surnameTitle);
        TextView emailTitle = (TextView) dialogView.findViewById(R.id.emailTitle);
        final EditText prenameInput = (EditText) dialogView.findViewById(R.id.prenameInput);
        final EditText surnameInput = (EditText) dialogView.findViewById(R.id.surnameInput);
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.emailInput);

        String email = prefs.getString("Email", "");
        String name = prefs.getString("Name", "");
        String prename = prefs.getString("Prename", "");

        prenameInput.setText(prename);
        surnameInput.setText(name);
        emailInput.setText(email);
        prenameInput.setSelection(prename.length());
        surnameInput.setSelection(name.length());
        emailInput.setSelection(email.length());

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();

                if(typingHandler != null) {
                    typingHandler.removeCallbacks(typingRunnable);
                    typingHandler = null;
                }
                typingHandler = new Handler();
                typingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        checkEmailExist(value);
                    }
                };
                typingHandler.postDelayed(typingRunnable, 1000);
            }
        });

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        android.app.AlertDialog alert = builder.create();

        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() { //Overwrite Listener for Dialog, prevents the dialog from closing when button is clicked
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String prename = prenameInput.getText().toString();
                        String surname = surnameInput.getText().toString();
                        String email = emailInput.getText().toString();

                        if(email.equals("")) {
                            Snackbar.make(view, getString(R.string.input_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else {
                            if(email.contains("@") && email.contains(".") && email.length() >= 6) {
                                if(emailExist) {
                                    Snackbar.make(view, getString(R.string.input_error3), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                } else {
                                    sendPrenameInput = prename;
                                    sendSurnameInput = surname;
                                    sendEmailInput = email;
                                    updateUserdata();
                                    alert.dismiss();
                                }
                            } else {
                                Snackbar.make(view, getString(R.string.input_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        }
                    }
                });
            }
        });
        alert.show();
    }

    public void changePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_password_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.change_password, null);
        TextView oldPasswordTitle = (TextView) dialogView.findViewById(R.id.oldPasswordTitle);
        TextView newPasswordTitle = (TextView) dialogView.findViewById(R.id.newPasswordTitle);
        TextView retypePasswordTitle = (TextView) dialogView.findViewById(R.id.retypePasswordTitle);
        final EditText oldPasswordEdit = (EditText) dialogView.findViewById(R.id.oldPasswordInput);
        final EditText newPasswordEdit = (EditText) dialogView.findViewById(R.id.newPasswordInput);
        final EditText retypePasswordEdit = (EditText) dialogView.findViewById(R.id.retypePasswordInput);

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        android.app.AlertDialog alert = builder.create();

        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String oldPassword = oldPasswordEdit.getText().toString();
                        String newPassword = newPasswordEdit.getText().toString();
                        String retypePassword = retypePasswordEdit.getText().toString();
                        String password = prefs.getString("Password", "");

                        oldPassword = oldPassword.replaceAll("#", "?");

                        if(oldPassword.equals("") || newPassword.equals("") || retypePassword.equals("")) {
                            Snackbar.make(view, getString(R.string.password_error1), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else {
                            if(!oldPassword.equals(password)) {
                                Snackbar.make(view, getString(R.string.password_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            } else {
                                if(!password.equals("") && !newPassword.equals(retypePassword)) {
                                    Snackbar.make(view, getString(R.string.password_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                } else {
                                    if(newPassword.length() < 8) {
                                        Snackbar.make(view, getString(R.string.password_error3), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    } else {
                                        newPassword = newPassword.replaceAll("#", "?");
                                        oldPasswordInput = oldPassword;
                                        newPasswordInput = newPassword;
                                        updatePassword();
                                        alert.dismiss();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        alert.show();
    }
    private void updateUserdata() {
        if(checkOnline()) {
            Log.e("UpdateUserdata", "true");
            if (writeUserdataTask != null) {
                writeUserdataTask.cancel(true);
                writeUserdataTask = null;
            }
            writeUserdataTask = new writeTaskChangeUserdata();
            Utils.executeAsyncTask(writeUserdataTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    private void updatePassword() {
        if(checkOnline()) {
            Log.e("UpdatePassword", "true");
            if (writePasswordTask != null) {
                writePasswordTask.cancel(true);
                writePasswordTask = null;
            }
            writePasswordTask = new writeTaskChangePassword();
            Utils.executeAsyncTask(writePasswordTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
}

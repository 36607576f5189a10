/*
 * Builds and shows AlertDialogs on the Activity given to init; init must come first, and each call
 * replaces the instance. The plain message dialog closes with OK and can be cancelled. Every other
 * dialog is non-cancelable, so back or outside taps do nothing, and each of its buttons finishes
 * the Activity. The update dialog opens the store page before finishing, and the maintenance
 * dialog can open the URL that certification stored.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorreto.R;

public class DialogManager {
    private static DialogManager sInstance;
    private Activity mActivity;

    /**
     * Holds the Activity until the next init; every dialog and every finish call here targets it.
     */
    private DialogManager(Activity activity) {
        mActivity = activity;
    }

    public static void init(Activity activity) {
        // A new instance per call, so after an Activity is recreated init must run again or
        // dialogs go to the old one.
        sInstance = new DialogManager(activity);
    }

    public static DialogManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("call init() before getInstance.");
        }
        return sInstance;
    }

    public void showDialog(String title, String message) {
        // Each call builds a new dialog and nothing tracks open ones, so repeated calls stack
        // dialogs.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(R.drawable.ob);
        // A null listener makes OK only dismiss; this dialog stays cancelable by back or outside
        // tap.
        alertDialogBuilder.setPositiveButton("OK", null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * ネットワークエラー発生時のダイアログによるユーザー操作(OK)の選択を制御
     * OK on clickでactivityを終了する
     * @param message ダイアログに表示するエラーメッセージ
     */
    public void showNetworkErrorDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(com.renvirio.wolnew.R.string.error_title);
        // Title and button come from string resources; the message is the caller's text, shown as
        // given.
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(R.drawable.ob);
        alertDialogBuilder.setPositiveButton(com.renvirio.wolnew.R.string.initialize_error_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });
        // Not cancelable, so the button is the only way out, and it always finishes the Activity.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * サーバと端末時間の差異が認められたときのダイログ
     * OK on clickでactivityを終了する
     */
    public void showInvalidLocalTimeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(com.renvirio.wolnew.R.string.error_title);
        // Fixed message from resources; shown after the clock check in CertifyManager fails.
        alertDialogBuilder.setMessage(com.renvirio.wolnew.R.string.initialize_error_time);
        alertDialogBuilder.setIcon(R.drawable.ob);
        alertDialogBuilder.setPositiveButton(com.renvirio.wolnew.R.string.initialize_error_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     *  アップデートに必要なダイアログを表示
     */
    public void showRequireUpdateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(com.renvirio.wolnew.R.string.error_title);
        alertDialogBuilder.setMessage(com.renvirio.wolnew.R.string.initialize_error_require_update);
        alertDialogBuilder.setIcon(R.drawable.ob);
        alertDialogBuilder.setPositiveButton(com.renvirio.wolnew.R.string.initialize_error_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page for this package through the market scheme, then
                        // finishes, also where no app handles that scheme.
                        String marketUrl = "market://details?id=" + mActivity.getPackageName();
                        Uri uri = Uri.parse(marketUrl);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            mActivity.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // No store app: the game still ends.
                        }
                        mActivity.finish();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     *  アプリの強制的な終了ダイアログを表示する
     */
    public void showTerminationDialog(int messageId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(com.renvirio.wolnew.R.string.error_title);
        // messageId is a string resource id and uses the int overload of setMessage, so passing a
        // literal number that is no resource fails.
        alertDialogBuilder.setMessage(messageId);
        alertDialogBuilder.setIcon(R.drawable.ob);
        // The close button finishes the Activity; with the dialog not cancelable there is no other
        // exit.
        alertDialogBuilder.setPositiveButton(com.renvirio.wolnew.R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     *  メンテナンスのダイアログを表示
     */
    public void showMaintenanceDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(com.renvirio.wolnew.R.string.error_title);
        alertDialogBuilder.setMessage(com.renvirio.wolnew.R.string.error_maintenance);
        alertDialogBuilder.setIcon(R.drawable.ob);

        // The maintenance URL is read here and again on click; null gives one close button,
        // otherwise an open-URL button plus close.
        if (CertifyManager.getMaintenanceUrl() == null) {
            alertDialogBuilder.setPositiveButton(com.renvirio.wolnew.R.string.button_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.finish();
                }
            });
        } else {
            // Opens the stored URL with ACTION_VIEW and then finishes; the negative button only
            // finishes.
            alertDialogBuilder.setPositiveButton(com.renvirio.wolnew.R.string.button_maintenance, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse(CertifyManager.getMaintenanceUrl());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(i);
                    mActivity.finish();
                }
            });
            alertDialogBuilder.setNegativeButton(com.renvirio.wolnew.R.string.button_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.finish();
                }
            });
        }
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}

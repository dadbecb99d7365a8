/*
 * One callback class for several activity results. It routes each result to a static MainActivity
 * handler by kind and casts the result to the type that handler expects.
 */
package net.calnenia.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

import results.ResultHandler;

public final class MainActivityCallback implements ActivityResultCallback, ResultHandler {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object object) {
        // Kinds 0, 3 and 4 receive a Boolean, kind 2 a Map and kind 1 an ActivityResult. Any other
        // kind goes to the save-document handler as an ActivityResult. A kind paired with the
        // wrong result type throws ClassCastException.
        switch(this.kind) {
            default: {
                MainActivity.onSaveDocumentResult(this.activity, (ActivityResult)object);
                return;
            }
            case 4: {
                MainActivity.onNotifPermissionResult(this.activity, (Boolean)object);
                return;
            }
            case 3: {
                MainActivity.onCameraPermissionResult(this.activity, (Boolean)object);
                return;
            }
            case 2: {
                MainActivity.onGeoPermissionResult(this.activity, (Map)object);
                return;
            }
            case 1: {
                MainActivity.onFileChooserResult(this.activity, (ActivityResult)object);
                return;
            }
            case 0: {
                MainActivity.onStoragePermissionResult(this.activity, (Boolean)object);
                return;
            }
        }
    }
}

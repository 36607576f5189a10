/*
 * Shows an AlertDialog whose whole setup is read from the fragment arguments, and reports button,
 * list and cancel events to a listener. The nested Builder collects settings in fields. Its
 * create() turns each setting that was given into an argument entry, and onCreateDialog reads
 * those entries back by the same keys, so both sides must agree on key names and precedence.
 * Keeping the setup in the arguments lets the dialog be rebuilt the same way when the framework
 * recreates the fragment.
 */
package jp.co.evbelio.wol.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class CommonDialogFragment extends DialogFragment {
    
    /**
     * Receives every event. It is assigned in onCreateDialog before any listener or onCancel can
     * fire, and a do-nothing implementation fills in when no host implements Callbacks, so it is
     * never null there.
     */
    private Callbacks mCallbacks;
    
    /**
     * Contract for the host. tag is the fragment tag, so one host can tell several dialogs apart,
     * and params is the bundle given to Builder.setParams, or null if none was given. For buttons,
     * which is the DialogInterface button constant (BUTTON_POSITIVE is -1); for list rows it is
     * the row index. isChecked is false except for multi-choice rows.
     */
    public interface Callbacks {
        public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked);
        public void onDialogCancelled(String tag, Bundle params);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The listener is looked up again on each creation, so after recreation the new target
        // fragment or activity gets the events.
        if (getTargetFragment() != null && getTargetFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks)getTargetFragment();
        } else if (getActivity() instanceof Callbacks) {
            mCallbacks = (Callbacks)getActivity();
        } else {
            mCallbacks = new Callbacks() {
                public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {
                    // do nothing.
                }
                public void onDialogCancelled(String tag, Bundle params) {
                    // do nothing.
                }
            };
        }
        
        // Only the multi-choice list uses this listener, which passes the row's new checked state;
        // buttons and the other list kinds report isChecked as false.
        DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which, isChecked);
            }
        };
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which, false);
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        Bundle args = getArguments();
        if (args.containsKey("icon")) {
            builder.setIcon(args.getInt("icon"));
        }
        
        // Each text arrives either as a resource id or as a string, and the id key wins when both
        // are present, in the same order Builder.create uses.
        if (args.containsKey("title_id")) {
            builder.setTitle(args.getInt("title_id"));
        } else if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }
        
        if (args.containsKey("message_id")) {
            builder.setMessage(args.getInt("message_id"));
        } else if (args.containsKey("message")) {
            builder.setMessage(args.getString("message"));
        }
        
        // A button appears only when one of its keys is present; all three buttons share one
        // listener and are told apart by which.
        if (args.containsKey("positive_text_id")) {
            builder.setPositiveButton(args.getInt("positive_text_id"), listener);
        } else if (args.containsKey("positive_text")) {
            builder.setPositiveButton(args.getString("positive_text"), listener);
        }
        
        if (args.containsKey("negative_text_id")) {
            builder.setNegativeButton(args.getInt("negative_text_id"), listener);
        } else if (args.containsKey("negative_text")) {
            builder.setNegativeButton(args.getString("negative_text"), listener);
        }
        
        if (args.containsKey("neutral_text_id")) {
            builder.setNeutralButton(args.getInt("neutral_text_id"), listener);
        } else if (args.containsKey("neutral_text")) {
            builder.setNeutralButton(args.getString("neutral_text"), listener);
        }
        
        // Both choice setters also store their rows under "items", so testing "items" first would
        // build a plain list and lose the check state. Multi-choice wins when both checked keys
        // exist, and both choice modes take their rows only from the string array key.
        if (args.containsKey("checked_items")) {    // MUST BE BEFORE items or checked_item
            builder.setMultiChoiceItems(
                    args.getStringArray("items"),
                    args.getBooleanArray("checked_items"),
                    multiChoiceListener
            );
        } else if (args.containsKey("checked_item")) {
            builder.setSingleChoiceItems(args.getStringArray("items"), args.getInt("checked_item"), listener);
        } else if (args.containsKey("items_id")) {
            builder.setItems(args.getInt("items_id"), listener);
        } else if (args.containsKey("items")) {
            builder.setItems(args.getStringArray("items"), listener);
        }
        
        return builder.create();
        
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Fires when the dialog is cancelled, for example by back or an outside touch while it is
        // cancellable; a button press reports through onDialogClicked instead.
        mCallbacks.onDialogCancelled(getTag(), getArguments().getBundle("params"));
    }
    
    /**
     * Fluent builder whose setters return this for chaining. Fields hold -1 or null to mean not
     * set, so -1 cannot be passed as a real resource id or checked index.
     */
    public static class Builder {
        
        private int mIcon               = -1;
        private String mTitle           = null;
        /**
         * -1 means no single-choice list. Any other value makes the dialog a single-choice list
         * with that row preselected.
         */
        private int mCheckedItem        = -1;
        private boolean[] mCheckedItems = null;
        
        private int
            mTitleId            =-1,
            mMessageId          =-1,
            mPositiveTextId     =-1,
            mNegativeTextId     =-1,
            mNeutralTextId      =-1,
            mItemsId            =-1
        ;
        
        private String
            mMessage            =null,
            mPositiveText       =null,
            mNegativeText       =null,
            mNeutralText        =null
        ;
        
        private String[] mItems = null;
        
        private boolean mCancelable             = true;
        private Bundle mParams                  = null;
        private Fragment mTargetFragment        = null;
        private int mRequestCode                = 0;
        
        public Builder setIcon(int icon) { mIcon = icon; return this; }
        
        public Builder setTitle(String title) { mTitle = title; return this; }
        public Builder setTitle(int titleId) { mTitleId = titleId; return this; }
        
        public Builder setMessage(String message) { mMessage = message; return this; }
        public Builder setMessage(int messageId) { mMessageId = messageId; return this; }
        
        public Builder setPositiveText(String positiveText) { mPositiveText = positiveText; return this; }
        public Builder setPositiveText(int positiveTextId) { mPositiveTextId = positiveTextId; return this; }
        
        public Builder setNegativeText(String negativeText) { mNegativeText = negativeText; return this; }
        public Builder setNegativeText(int negativeTextId) { mNegativeTextId = negativeTextId; return this; }
        
        public Builder setNeutralText(String neutralText) { mNeutralText = neutralText; return this; }
        public Builder setNeutralText(int neutralTextId) { mNeutralTextId = neutralTextId; return this; }
        
        /**
         * setItems and both choice setters all write mItems, so the last call decides the rows,
         * while a checked index or array from an earlier call stays set.
         */
        public Builder setItems(String[] items) { mItems = items; return this; }
        public Builder setItems(int itemsId) { mItemsId = itemsId; return this; }
        
        public Builder setSingleChoiceItems(String[] items, int checkedItem) {
            mItems = items;
            mCheckedItem = checkedItem;
            return this;
        }
        
        public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
            mItems = items;
            mCheckedItems = checkedItems;
            return this;
        }
        
        public Builder setCancelable(boolean cancelable) { mCancelable = cancelable; return this; }
        /**
         * Stores a new Bundle built from params, so later puts on the caller's bundle don't change
         * what the dialog reports.
         */
        public Builder setParams(Bundle params) { mParams = new Bundle(params); return this; }
        
        /**
         * When the dialog is created, the target fragment is checked for Callbacks before the
         * activity; requestCode is only passed on to the fragment.
         */
        public Builder setTargetFragment(Fragment targetFragment, int requestCode) {
            mTargetFragment = targetFragment;
            mRequestCode = requestCode;
            return this;
        }
        
        public CommonDialogFragment create() {
            
            CommonDialogFragment f = new CommonDialogFragment();
            
            if (mTargetFragment != null)
                f.setTargetFragment(mTargetFragment, mRequestCode);
            
            Bundle args = new Bundle();
            
            if (mIcon != -1)
                args.putInt("icon", mIcon);
            
            // Title and message are kept whenever they are non-null, but button texts below must
            // be non-empty: setPositiveText("") gives no positive button, while setTitle("") still
            // gives an empty title.
            if (mTitleId != -1)
                args.putInt("title_id", mTitleId);
            else if (mTitle != null)
                args.putString("title", mTitle);
            
            if (mMessageId != -1)
                args.putInt("message_id", mMessageId);
            else if (mMessage != null)
                args.putString("message", mMessage);
            
            if (mPositiveTextId != -1)
                args.putInt("positive_text_id", mPositiveTextId);
            else if (!TextUtils.isEmpty(mPositiveText))
                args.putString("positive_text", mPositiveText);
            
            if (mNegativeTextId != -1)
                args.putInt("negative_text_id", mNegativeTextId);
            else if (!TextUtils.isEmpty(mNegativeText))
                args.putString("negative_text", mNegativeText);
            
            if (mNeutralTextId != -1)
                args.putInt("neutral_text_id", mNeutralTextId);
            else if (!TextUtils.isEmpty(mNeutralText))
                args.putString("neutral_text", mNeutralText);
            
            if (mItemsId != -1)
                args.putInt("items_id", mItemsId);
            else if (mItems != null)
                args.putStringArray("items", mItems);
            
            if (mCheckedItem != -1)
                args.putInt("checked_item", mCheckedItem);
            
            if (mCheckedItems != null)
                args.putBooleanArray("checked_items", mCheckedItems);
            
            if (mParams != null)
                args.putBundle("params", mParams);
            
            // With false, back and outside touches don't dismiss the dialog, so onDialogCancelled
            // is not called for them.
            f.setCancelable(mCancelable);
            f.setArguments(args);
            
            return f;
            
        }
        
    }
    
}
